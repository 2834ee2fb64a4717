/*
 * Adapts three parallel string-array resources (color codes, titles, descriptions) into list rows,
 * each showing a color swatch, a title and an optional description. Taps and long taps on a row
 * are forwarded to a single listener with the row's title, description, parsed color and position.
 * The description line can be hidden or shown for all rows at once.
 */
package com.weltenix.aurapainter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ColorsListAdapter extends BaseAdapter {
    private final Context mContext;
    private String[] mColors;
    private String[] mDescriptions;
    private String[] mTitles;
    private LayoutInflater mInflater;
    private boolean mDescriptionsVisible;

    public ColorsListAdapter(Context c) {
        // Indexed by position together with the next two arrays; getCount uses only this one, so
        // titles and descriptions need at least as many entries or getView throws.
        mColors = c.getResources().getStringArray(R.array.aura_colors);
        mTitles = c.getResources().getStringArray(R.array.aura_colors_titles);
        mDescriptions = c.getResources().getStringArray(R.array.aura_colors_desc);
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDescriptionsVisible = true;
        mContext = c;
    }

    @Override
    public int getCount() {
        return mColors.length;
    }

    @Override
    public Object getItem(int position) {
        return mColors[position];
    }

    public void setDescriptionsVisible(boolean visible) {
        mDescriptionsVisible = visible;
        // Invalidating makes the list discard and rebuild its rows, so every visible row picks up
        // the new visibility.
        notifyDataSetInvalidated();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null)
            view = mInflater.inflate(R.layout.color_list_item, parent, false);

        // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException
        // otherwise; for example "#FF8800" yields 0xFFFF8800, fully opaque.
        final int color = Color.parseColor(mColors[position]);
        final String description = mDescriptions[position];
        final String title = mTitles[position];
        final int id = position;
        view.setLongClickable(true);
        view.setClickable(true);
        view.setFocusable(true);

        // Listeners are replaced on every bind, so a recycled row reports its new position and not
        // the one it showed before.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onColorLongClicked(title, description, color, id);
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorClicked(title, description, color, id);
                }
            }
        });

        TextView titleText = view.findViewById(R.id.title);
        TextView descText = view.findViewById(R.id.description);
        View preview = view.findViewById(R.id.preview);
        preview.setBackgroundColor(color);

        titleText.setText(title);

        // GONE rather than INVISIBLE collapses the row height when descriptions are hidden; the
        // text is set only when it is shown.
        if (mDescriptionsVisible) {
            descText.setText(description);
            descText.setVisibility(View.VISIBLE);
        }else{
            descText.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * May be null; both row listeners check it before calling.
     */
    private onColorClickedListener mListener;

    public void setListener(onColorClickedListener listener) {
        mListener = listener;
    }

    public interface onColorClickedListener {
        void onColorClicked(String title, String description, int color, int id);
        void onColorLongClicked(String title, String description, int color, int id);
    }
}
