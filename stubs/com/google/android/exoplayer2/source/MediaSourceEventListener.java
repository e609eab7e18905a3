// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.source.MediaSourceEventListener (a type only: the stand-in
// sources report no load events).
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
