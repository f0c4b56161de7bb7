package com.symerex.minecraft.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.minecraft.R;
import com.symerex.minecraft.models.CtgItems;

import java.util.List;

/**
 * One layout_listview_item row per item of a tab: icon, title and description.
 */
public class CtgListAdapter extends BaseAdapter {

    private Context context;
    private List<CtgItems> itemsList;

    public CtgListAdapter(Context context, List<CtgItems> itemsList) {
        this.context = context;
        this.itemsList = itemsList;
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public CtgItems getItem(int position) {
        return itemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.layout_listview_item, parent, false);
        }
        CtgItems item = itemsList.get(position);

        ImageView iconView = (ImageView) rowView.findViewById(R.id.icon);
        // A zero identifier (no drawable of that name) clears the icon.
        iconView.setImageResource(context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName()));
        ((TextView) rowView.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) rowView.findViewById(R.id.description)).setText(item.getDescription());

        return rowView;
    }
}
