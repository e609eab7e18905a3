package com.prisavo.wae.app;

/** Told of a double key press (WaeActivity.setOnDoubleKeyDown). */
public interface IOccurDoubleEventListener {
}
