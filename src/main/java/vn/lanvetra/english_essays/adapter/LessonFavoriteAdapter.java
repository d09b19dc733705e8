/*
 * Shows the title of each LessonVO in a list row. getView inflates the row layout once, keeps its
 * views in a Holder set as the view tag, and reuses that Holder on later calls. getCount and
 * getView both read listData, which setData can replace.
 */
package vn.lanvetra.english_essays.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import vn.lanvetra.english_essays.R;
import vn.lanvetra.english_essays.dao.LessonVO;

public class LessonFavoriteAdapter extends ArrayAdapter<LessonVO> {

    private List<LessonVO> listData;
    private Context context;
    private int resource;
    private LayoutInflater layout;

    public LessonFavoriteAdapter(Context context, int resource,
                                     List<LessonVO> objects) {
        super(context, resource, objects);
        this.context = context;
        layout = LayoutInflater.from(context);
        listData = objects;
        this.resource = resource;
    }

    /**
     * Replaces only this class's list. The list passed to the ArrayAdapter constructor stays the
     * one that getItem and the superclass use.
     */
    public void setData(List<LessonVO> lessons) {
        listData = lessons;
    }

    @Override
    public int getCount() {
        // Counted from listData rather than the superclass list, so the row count follows whatever
        // list setData last set.
        return listData.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewItem = convertView;
        Holder holder = null;

        if (viewItem == null) {
            viewItem = layout.inflate(resource, parent,
                    false);
            holder = new Holder();
            holder.title_lesson_favorite = (TextView) viewItem
                    .findViewById(R.id.title_lesson_favorite);
            holder.img_lesson_favorite = (ImageView) viewItem
                    .findViewById(R.id.img_lesson_favorite);
            viewItem.setTag(holder);
        } else {
            holder = (Holder) viewItem.getTag();
        }
        LessonVO item = listData.get(position);
        holder.title_lesson_favorite.setText(item.title);
        return viewItem;
    }

    private static class Holder {
        public TextView title_lesson_favorite;
        public ImageView img_lesson_favorite;
    }
}
