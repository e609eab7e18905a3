/*
 * Exposes MusicPlayer1's behaviour unchanged under the MusicPlayer name.
 */
package com.prisavo.wae.jsobject.Media;

public class MusicPlayer extends MusicPlayer1 {

}
