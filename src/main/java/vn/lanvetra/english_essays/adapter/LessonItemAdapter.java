/*
 * Binds LessonVO items to rows that show a title, a status icon and a favorite icon. getView
 * reuses rows through a Holder stored as the view tag. It then sets all three views from the
 * lesson's status on every call, so a recycled row does not keep the icons of the lesson it showed
 * before. Both the row count and the data come from listData, which setData replaces.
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
import vn.lanvetra.english_essays.dao.LessonStatus;
import vn.lanvetra.english_essays.dao.LessonVO;
import vn.lanvetra.english_essays.other.Util;

public class LessonItemAdapter extends ArrayAdapter<LessonVO> {

    private List<LessonVO> listData;
    private Context context;
    private int resource;
    private LayoutInflater layout;

    public LessonItemAdapter(Context context, int resource,
                               List<LessonVO> objects) {
        super(context, resource, objects);
        this.context = context;
        layout = LayoutInflater.from(context);
        listData = objects;
        this.resource = resource;
    }

    /**
     * From here on, getCount and getView read the new list. The list the superclass was built with
     * is not changed.
     */
    public void setData(List<LessonVO> lessons) {
        listData = lessons;
    }

    @Override
    public int getCount() {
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
            holder.textViewName = (TextView) viewItem
                    .findViewById(R.id.title_lesson);
            holder.img_lesson_status = (ImageView) viewItem
                    .findViewById(R.id.img_lesson_status);
            holder.img_lesson_favorite = (ImageView) viewItem
                    .findViewById(R.id.img_lesson_favorite);
            viewItem.setTag(holder);
        } else {
            holder = (Holder) viewItem.getTag();
        }
        LessonVO item = listData.get(position);
        // Only a lesson still at UN_START has its status icon made invisible; any other status,
        // READ and FAVORITE included, shows it.
        if (item.status == LessonStatus.UN_START) {
            Util.invisView(holder.img_lesson_status);
        } else {
            Util.showView(holder.img_lesson_status);
        }

        // The favorite icon is hidden first and shown again only for FAVORITE, so each row is
        // reset before the check.
        Util.hideView(holder.img_lesson_favorite);
        if (item.status == LessonStatus.FAVORITE) {
            Util.showView(holder.img_lesson_favorite);
        }
        holder.textViewName.setText(item.title);
        return viewItem;
    }

    private static class Holder {
        public TextView textViewName;
        public ImageView img_lesson_status;
        public ImageView img_lesson_favorite;
    }
}
