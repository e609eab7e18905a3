/*
 * Creates rounded, solid-colored backgrounds that also set the padding of the view using them.
 */
package com.prisavo.tools.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class WidgetBackgroundUtil {
    /**
     * A rounded rectangle filled with color, corner radius in px, that pads its view's content by padding px on
     * every side.
     */
    public static Drawable getRadiusBackground(final int padding, float radius, int color) {
        GradientDrawable drawable = new GradientDrawable() {
            @Override
            public boolean getPadding(Rect rect) {
                // A view adopts these values as its padding when this drawable becomes its
                // background.
                rect.set(padding, padding, padding, padding);
                // true tells the view that the drawable has padding.
                return true;
            }
        };
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }
}
