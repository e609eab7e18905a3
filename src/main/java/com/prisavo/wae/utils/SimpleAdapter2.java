/*
 * Lets SimpleAdapter bind rows as usual and hooks two points: getView, which can force each item's
 * width, and setViewImage, which hands image loading to the shared ImageLoader instead of the
 * default binding.
 */
package com.prisavo.wae.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose ImageViews load their value (a URL, or a file path) through Universal Image Loader, cached in
 * memory and on disk. While isOnMeasure() says the grid is only measuring, images are not loaded.
 * setPerferWidth(w) gives every item view that width (0: the layout's own).
 */
public class SimpleAdapter2 extends SimpleAdapter {
    private static final DisplayImageOptions imageOptions =
            new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    private int perferWidth = 0;

    public SimpleAdapter2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // The loader is a process-wide singleton; locking on its class means only the first
        // adapter initializes it, with a default configuration built from its context.
        synchronized (ImageLoader.class) {
            if (!ImageLoader.getInstance().isInited())
                ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());
        }
    }

    /** Overridden by the grid: true while its getView calls come from measuring. */
    public boolean isOnMeasure() {
        return false;
    }

    public void setPerferWidth(int perferWidth) {
        this.perferWidth = perferWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Set on every call, since a recycled convertView is rebound through here too.
        if (perferWidth > 0) v.getLayoutParams().width = perferWidth;
        return v;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if (isOnMeasure()) return;
        String uri = value.startsWith("/") ? "file://" + value : value;
        ImageLoader.getInstance().displayImage(uri, v, imageOptions);
    }
}
