/*
 * Builds a 120 dp dialog around one custom view that draws a track ring, a progress arc and the
 * number. setProgress stores the value in a volatile field and asks for a redraw with
 * postInvalidate, so any thread can update it while drawing stays on the UI thread. Show and
 * Dismiss go through onUi, which runs inline on the main thread and posts otherwise.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A borderless dialog showing a ring that fills clockwise with the progress (0-100) and the percentage inside.
 * Show(), Dismiss(), setProgress() and isShowing() may be called from any thread.
 */
public class CircleProgressDialog {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final View circle;
    /**
     * Stored as given; onDraw clamps it to 0..100 for the arc but prints the raw value.
     */
    private volatile int progress = 0;

    public CircleProgressDialog(Context context) {
        final float dp = context.getResources().getDisplayMetrics().density;
        circle = new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF oval = new RectF();

            @Override
            protected void onDraw(Canvas canvas) {
                // The radius is half the shorter side minus the stroke width: at density 2 the 120
                // dp view is 240 px, the stroke 16 px and r = 104 px.
                float stroke = 8 * dp, r = Math.min(getWidth(), getHeight()) / 2f - stroke;
                oval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(0x66FFFFFF);
                canvas.drawArc(oval, 0, 360, false, paint);
                paint.setColor(0xFF33B5E5);
                // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise; progress 25
                // sweeps 90 degrees, and 150 is clamped to a full circle.
                canvas.drawArc(oval, -90, 360f * Math.max(0, Math.min(progress, 100)) / 100, false, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                paint.setTextSize(24 * dp);
                paint.setTextAlign(Paint.Align.CENTER);
                // ascent is negative and descent positive, so subtracting their mean from the
                // centre puts the text's vertical middle on the centre.
                canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            }
        };
        dialog = new Dialog(context);
        // Must come before setContentView, since Android refuses window features once content is
        // set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(circle, new ViewGroup.LayoutParams((int) (120 * dp), (int) (120 * dp)));
        // A transparent window background leaves only the ring and the text visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        circle.postInvalidate();
    }

    /** The listener sees the dialog's keys as if they came to its ring view. */
    public void setKeyListener(final View.OnKeyListener listener) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return listener.onKey(circle, keyCode, event);
            }
        });
    }

    private void onUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else uiHandler.post(r);
    }

    public void Show() {
        onUi(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    public void Dismiss() {
        onUi(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
