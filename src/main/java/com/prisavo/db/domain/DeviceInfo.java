/*
 * Plain mutable holder for one GlobalDeviceInfo row; GlobalDeviceInfoDAO.find fills it, and its
 * save methods take it back.
 */
package com.prisavo.db.domain;

/**
 * A row of GlobalDeviceInfo: an info key (infoStatus) and its detail.
 */
public class DeviceInfo {
    public String infoStatus;
    public String statusDetailInfo;

    public DeviceInfo(String infoStatus, String statusDetailInfo) {
        this.infoStatus = infoStatus;
        this.statusDetailInfo = statusDetailInfo;
    }
}
