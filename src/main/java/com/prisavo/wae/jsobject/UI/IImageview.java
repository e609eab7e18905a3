/*
 * Wraps an ImageView: _create initialises the shared ImageLoader and builds the view on the UI
 * thread, with clicks sending "Click". Images come from a local file decoded on the caller's
 * thread or from a URL passed to ImageLoader, and both paths send "Load" with the source string.
 * Each method that touches imageView does so in a posted UI-thread task and needs _create's task
 * to have run first.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.io.IOUtils;

public class IImageview extends IView {
    ImageView imageView = null;

    public void log(String msg) {
        // Logs only when debug mode is on in WaeSettings.
        if(!WaeSettings.s().isDebugMode)
            return;
        Log.d("IImageview",msg);
    }

    @Override
    public void _create() {
        new DisplayImageOptions.Builder().build();
        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(view.activity).build();
        // Sets up the process-wide ImageLoader singleton with this activity's default
        // configuration, which loadURL relies on.
        ImageLoader.getInstance().init(config);
        view.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        imageView = new ImageView(view.activity);
                        // FIT_XY stretches the image to the view's bounds without keeping its
                        // aspect ratio; setScaleTypeCenter switches to CENTER.
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MessageManager.sendMessage(view,objectId,"Click");
                            }
                        });
                        iview = imageView;
                    }
                }
        );
    }

    /**
     * Runs on the UI thread, after the part of _create that makes imageView.
     */
    public void setScaleTypeCenter()
    {
        view.activity.runOnUiThread(new Runnable() {
            public void run() { imageView.setScaleType(ImageView.ScaleType.CENTER); }
        });
    }

    /**
     * Decodes on the calling thread and sets the image on the UI thread. It returns false only
     * when the file cannot be opened. If decoding fails, BitmapFactory returns null, which clears
     * the image, and "Load" is still sent.
     */
    public boolean loadFile(String path) {
        log("LoadFile: " + path);
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            final Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
            // The stream is closed right after decoding, before the bitmap is passed to the UI
            // thread.
            IOUtils.closeQuietly(fileInputStream);
            view.activity.runOnUiThread(new Runnable() {
                public void run() { imageView.setImageBitmap(bitmap); }
            });
            // Sent from the calling thread, so off the UI thread it can go out before the posted
            // task has shown the bitmap.
            MessageManager.sendMessage(view,objectId,"Load",path);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            log("LoadFile meet ex: " + e.getLocalizedMessage());
            return false;
        }
    }

    public void loadURL(final String url) {
        log("loadURL: " + url);
        view.activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // displayImage starts an asynchronous load, so the "Load" sent next marks
                        // the request, not the finished image.
                        ImageLoader.getInstance().displayImage(url, imageView);
                        MessageManager.sendMessage(view,objectId,"Load",url);
                        log("loadURL ... " + url);
                    }
                });
    }
}
