/*
 * Fills list rows with CategoryVO titles and highlights one chosen row. getView inflates a row
 * once and caches its TextView in a Holder kept as the view tag. On every call it then sets the
 * title and picks bold orange or normal white by comparing the position with mSelectedItem, which
 * setSelectedItem changes.
 */
package vn.lanvetra.english_essays.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import vn.lanvetra.english_essays.R;
import vn.lanvetra.english_essays.dao.CategoryVO;

public class DrawItemAdapter extends ArrayAdapter<CategoryVO> {

    private Context mContext;
    private int layoutResourceId;
    private List<CategoryVO> data = null;
    private LayoutInflater layout;
    /**
     * Position of the highlighted row. As an int field it starts at 0, so the first row is bold
     * until setSelectedItem is called.
     */
    private int mSelectedItem;

    public DrawItemAdapter(Context context, int resource,
                                  List<CategoryVO> objects) {
        super(context, resource, objects);
        layoutResourceId = resource;
        mContext = context;
        data = objects;
        layout = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;

        if (row == null) {
            row = layout.inflate(layoutResourceId, parent, false);
            holder = new Holder();
            holder.textViewName = (TextView) row
                    .findViewById(R.id.textViewName);
            row.setTag(holder);

        } else {
            holder = (Holder) row.getTag();
        }
        CategoryVO item = data.get(position);
        holder.textViewName.setText(item.title);
        // Both branches set typeface and colour because a recycled row may still carry the
        // highlight from the position it showed before.
        if (position == mSelectedItem) {
            holder.textViewName.setTypeface(null, Typeface.BOLD);
            holder.textViewName.setTextColor(mContext.getResources().getColor(R.color.orange));
        } else {
            holder.textViewName.setTypeface(null, Typeface.NORMAL);
            holder.textViewName.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        return row;
    }

    private static class Holder {
        public TextView textViewName;
    }

    public void setSelectedItem(int position) {
        mSelectedItem = position;
    }
}
