/*
 * Keeps the EVideoPlayer name for EVideoPlayerNew, adding no members.
 */
package com.prisavo.wae.jsobject.Media;

public class EVideoPlayer extends EVideoPlayerNew {
}
