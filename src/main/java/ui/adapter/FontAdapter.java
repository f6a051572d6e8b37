/*
 * Adapts a list of fonts to a list view, building plain TextView rows in code instead of inflating
 * a layout.
 */
package ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import model.FontModel;

/**
 * The font list of the text dialog: one row per font, showing its display name. Row i is
 * fonts.get(i), so a click position indexes the same list.
 */
public class FontAdapter extends BaseAdapter {
    private final List<FontModel> fonts;

    public FontAdapter(List<FontModel> fonts) {
        this.fonts = fonts;
    }

    @Override
    public int getCount() {
        // The adapter keeps the caller's list, not a copy, so changes to that list show up only
        // after notifyDataSetChanged.
        return fonts.size();
    }

    @Override
    public Object getItem(int position) {
        return fonts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView; otherwise a new one is created.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        // setPadding takes raw pixels while setTextSize(18) takes scaled sp, so the text scales
        // with display density and the padding does not.
        row.setPadding(32, 24, 32, 24);
        row.setTextSize(18);
        row.setText(fonts.get(position).getShowName());
        return row;
    }
}
