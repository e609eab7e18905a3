// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.upstream.DataSpec (a whole resource by URI).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
