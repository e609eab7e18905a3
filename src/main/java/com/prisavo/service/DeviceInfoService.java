/*
 * Bound service that hands every client the same IDeviceInfo binder; each getDeviceID call builds
 * a fresh DeviceIDUtil on the application context and returns its ID.
 */
package com.prisavo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.prisavo.tools.DeviceIDUtil;

public class DeviceInfoService extends Service {

    private final IDeviceInfo.Stub mBinder  = new IDeviceInfo.Stub() {

        @Override
        public String getDeviceID() throws RemoteException {
            DeviceIDUtil deviceIDUtil = new DeviceIDUtil(getApplicationContext());
            return  deviceIDUtil.getDeviceID();


        }


    };
    @Override
    public IBinder onBind(Intent aIntent) {
        return mBinder;
    }
}
