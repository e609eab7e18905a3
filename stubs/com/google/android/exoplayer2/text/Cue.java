// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.text.Cue.
package com.google.android.exoplayer2.text;

public final class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
