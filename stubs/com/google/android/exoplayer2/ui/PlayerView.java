// Stand-in for exoplayer-ui 2.11's com.google.android.exoplayer2.ui.PlayerView: a FrameLayout holding the SurfaceView
// the player is bound to. It has no playback controls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;

    public PlayerView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** There are no controls to show or hide. */
    public void setUseController(boolean useController) {
    }

    public void setPlayer(Player player) {
        if (player instanceof SimpleExoPlayer) ((SimpleExoPlayer) player).setVideoSurfaceView(surfaceView);
    }
}
