/*
 * Every bind gets the same RenderBinder; as an inner class its stop() ends this service instance
 * with stopSelf(), and the service keeps no other state.
 */
package com.prisavo.wae.uiAcceleration;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The UI-acceleration service that WaeActivity.initUiAcceleration starts and binds; stop() ends it. */
public class RenderService extends Service {
    public class RenderBinder extends Binder implements IRender {
        @Override
        public void stop() {
            stopSelf();
        }
    }

    private final RenderBinder binder = new RenderBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
