/*
 * Immutable pair of a bitmap icon and its caption, which ServiceGridAdapter shows as one tile.
 */
package common;

import android.graphics.Bitmap;

/**
 * A menu tile: an icon and its caption.
 */
public class ServiceItem {

    private final Bitmap icon;
    private final String label;

    public ServiceItem(Bitmap icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
