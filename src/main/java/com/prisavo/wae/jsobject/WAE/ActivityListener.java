/*
 * On init the object takes both listener slots on the activity, which then calls sendPause and
 * sendResume; a newer ActivityListener replaces an older one.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeAbstractJsObject;

/**
 * Created by the page to hear about its activity: it becomes the activity's pause and resume listener and sends
 * "Pause" and "Resume" to the page.
 */
public class ActivityListener extends WaeAbstractJsObject {
    @Override
    protected void init() {
        view.activity.pauseListener = this;
        view.activity.resumeListener = this;
    }

    public void sendPause() {
        MessageManager.sendMessage(view, objectId, "Pause");
    }

    public void sendResume() {
        MessageManager.sendMessage(view, objectId, "Resume");
    }

    @Override
    public void destory() {
        // Clears each slot only if this object still holds it, so a newer listener keeps receiving
        // events.
        if (view.activity.pauseListener == this) view.activity.pauseListener = null;
        if (view.activity.resumeListener == this) view.activity.resumeListener = null;
        super.destory();
    }
}
