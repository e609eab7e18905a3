/*
 * Declares only the ScaleType choices the video views are set with; it has no methods.
 */
package com.prisavo.view;

/**
 * Playback-control vocabulary of the video views.
 */
public interface TalmefenMediaPlayerControl {
    /**
     * How the video fills its view: stretched to fill it, fitted at the video's own aspect ratio, fitted at a fixed
     * ratio, or as wide as the view at the video's ratio.
     */
    enum ScaleType {
        FILLSCREEN, AUTO, W16H10, W16H9, W4H3, WIDTH
    }
}
