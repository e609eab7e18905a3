// Stand-in for exoplayer-ui 2.11's com.google.android.exoplayer2.ui.PlayerView: an empty FrameLayout. The stand-in
// player draws nothing and the view has no playback controls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    public PlayerView(Context context) {
        super(context);
    }

    public void setUseController(boolean useController) {
    }

    /**
     * Nothing happens here, while ExoPlayer's view attaches the player to render video and
     * controls.
     */
    public void setPlayer(Player player) {
    }
}
