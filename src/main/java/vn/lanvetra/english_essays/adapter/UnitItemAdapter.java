/*
 * Shows each UnitVO as a row with its title and a pie-style ProgressIndicator of its completion.
 * The indicator's colours and pie style are set once when a row is inflated, since every row
 * shares them. On each getView call only the title and the indicator value change, with per_comp
 * passed as is.
 */
package vn.lanvetra.english_essays.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import vn.lanvetra.english_essays.R;
import vn.lanvetra.english_essays.dao.UnitVO;
import vn.lanvetra.english_essays.other.ProgressIndicator;

public class UnitItemAdapter extends ArrayAdapter<UnitVO> {

    private List<UnitVO> listData;
    private Context context;
    private int resource;
    private LayoutInflater layout;
    private ProgressIndicator mProgressIndicator;

    public UnitItemAdapter(Context context, int resource,
                               List<UnitVO> objects) {
        super(context, resource, objects);
        listData = objects;
        this.context = context;
        this.resource = resource;
        layout = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder = null;

        // Tests convertView, which equals view here. A new row gets a Holder stored as its tag, so
        // later reuse skips the findViewById lookups and the indicator setup.
        if (convertView == null) {
            view = layout.inflate(resource, parent,
                    false);
            holder = new Holder();
            holder.textViewName = (TextView) view.findViewById(R.id.title_unit);
            holder.mProgressIndicator = (ProgressIndicator)
                    view.findViewById(R.id.determinate_progress_indicator);
            holder.mProgressIndicator.setForegroundColor(
                    context.getResources().getColor(R.color.foreground_progress));
            holder.mProgressIndicator.setBackgroundColor(
                    context.getResources().getColor(R.color.background_progress));
            holder.mProgressIndicator.setPieStyle(true);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        UnitVO item = listData.get(position);
        holder.textViewName.setText(item.title);
        // per_comp is the fraction that DBAdapter.updateCompleteLesson stores as started lessons
        // over total; for example, 3 of 10 gives 0.3.
        holder.mProgressIndicator.setValue(item.per_comp);
        return view;
    }

    private static class Holder {
        public TextView textViewName;
        public ProgressIndicator mProgressIndicator;
    }

}
