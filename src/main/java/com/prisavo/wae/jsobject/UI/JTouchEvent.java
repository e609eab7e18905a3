/*
 * Each set*Enable call puts this object into, or takes it out of, one of three single slots on the
 * activity (touch, gesture, wheel). The activity then calls the matching fire* method, which
 * forwards the event to the page through MessageManager. Only one object owns each slot: the last
 * to enable wins, and disabling clears a slot only while this object still holds it. destory
 * releases all three.
 */
package com.prisavo.wae.jsobject.UI;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

/**
 * Hands the activity's touch input to the page. The page picks what it hears: plain touches ("Touch"(action, x, y)),
 * gestures ("GestureDown", "Scroll"(dx, dy), "Fling"(dx, dy, vx, vy); with EmuKeyFlag a fling becomes a D-pad key
 * instead) and the mouse wheel ("Wheel"(delta, x, y)).
 */
public class JTouchEvent extends WaeAbstractJsObject {
    /**
     * Set on every setGestureEnable call, including one that disables gestures.
     */
    public boolean EmuKeyFlag = false;

    @Override
    protected void init() {
    }

    public void setTouchEnable(boolean enable) {
        WaeActivity a = view.activity;
        if (enable) a.jTouchEvent = this;
        else if (a.jTouchEvent == this) a.jTouchEvent = null;
    }

    public void setGestureEnable(boolean enable, boolean emuKey) {
        WaeActivity a = view.activity;
        EmuKeyFlag = emuKey;
        if (enable) a.jTouchEventGestureObj = this;
        else if (a.jTouchEventGestureObj == this) a.jTouchEventGestureObj = null;
    }

    public void setWheelEnable(boolean enable) {
        WaeActivity a = view.activity;
        if (enable) a.jTouchEventWheel = this;
        else if (a.jTouchEventWheel == this) a.jTouchEventWheel = null;
    }

    public void fireEvent(int action, int x, int y) {
        MessageManager.sendMessage(view, objectId, "Touch", action, x, y);
    }

    public void fireGestureDownEvent() {
        MessageManager.sendMessage(view, objectId, "GestureDown");
    }

    public void fireScrollEvent(float dx, float dy) {
        MessageManager.sendMessage(view, objectId, "Scroll", dx, dy);
    }

    public void fireFlingEvent(float dx, float dy, float vx, float vy) {
        MessageManager.sendMessage(view, objectId, "Fling", dx, dy, vx, vy);
    }

    public void fireWheelEvent(int delta, int x, int y) {
        MessageManager.sendMessage(view, objectId, "Wheel", delta, x, y);
    }

    @Override
    public void destory() {
        // Gives up every slot this object holds, so the activity no longer calls into a destroyed
        // object.
        setTouchEnable(false);
        setGestureEnable(false, false);
        setWheelEnable(false);
        super.destory();
    }
}
