// Stand-in for ExoPlayer 2.11's com.google.android.exoplayer2.DefaultRenderersFactory. The stand-in player decodes
// nothing, so there are no renderers to build.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /**
     * Both arguments are ignored here, while ExoPlayer keeps them to build its renderers.
     */
    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    }
}
