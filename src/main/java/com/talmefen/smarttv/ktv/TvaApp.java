/*
 * Application class whose onCreate only runs TvaApplication's onCreate.
 */
package com.talmefen.smarttv.ktv;

import com.prisavo.wae.cloud.launcher.TvaApplication;

public class TvaApp extends TvaApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
