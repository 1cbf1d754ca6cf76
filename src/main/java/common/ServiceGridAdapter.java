/*
 * Binds a list of ServiceItem to a grid. getView reuses the tile the grid recycles when there is
 * one, and otherwise inflates the layout id given to the constructor; either way it then fills the
 * icon and caption from the item at that position.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import in.mpo.mpokiosk.R;

/**
 * Shows each ServiceItem as a tile of the given layout, which holds the icon (grid_icon) and
 * the caption (grid_text).
 */
public class ServiceGridAdapter extends ArrayAdapter<ServiceItem> {

    /**
     * Kept here so getView can inflate the same layout the adapter was built with.
     */
    private final int tileLayoutId;

    public ServiceGridAdapter(Context context, int tileLayoutId, ArrayList<ServiceItem> items) {
        super(context, tileLayoutId, items);
        this.tileLayoutId = tileLayoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = convertView;
        // Inflating with attachToRoot false leaves the adding to the grid while the parent's
        // layout params still apply.
        if (tile == null)
            tile = LayoutInflater.from(getContext()).inflate(tileLayoutId, parent, false);
        // A recycled tile still shows the previous item, so both the icon and the caption are
        // always set again.
        ServiceItem item = getItem(position);
        ((ImageView) tile.findViewById(R.id.grid_icon)).setImageBitmap(item.getIcon());
        ((TextView) tile.findViewById(R.id.grid_text)).setText(item.getLabel());
        return tile;
    }
}
