/*
 * Holds app and device details as a plain value object. Every setter except setLanguage returns
 * this, so calls chain as in new MetaInfo().setAppVersion(v).setDevice(d). Product and ProductV2
 * carry it under the JSON name "meta-info".
 */
package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;

/**
 * <p> Meta info of the V3 prepress GPS system.
 *
 * @see Product
 */
public class MetaInfo {
    @Expose
    String appVersion;
    @Expose
    String device;
    @Expose
    String OS;
    @Expose
    String OSVersion;
    @Expose
    String deviceToken;
    @Expose
    String language;

    public String getAppVersion() {
        return appVersion;
    }

    public MetaInfo setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getDevice() {
        return device;
    }

    public MetaInfo setDevice(String device) {
        this.device = device;
        return this;
    }

    public String getOS() {
        return OS;
    }

    public MetaInfo setOS(String OS) {
        this.OS = OS;
        return this;
    }

    public String getOSVersion() {
        return OSVersion;
    }

    public MetaInfo setOSVersion(String OSVersion) {
        this.OSVersion = OSVersion;
        return this;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public MetaInfo setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns void rather than this, so it must end a setter chain or be called on its own.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Quotes every field, deviceToken included; a null field prints as the text null inside the
     * quotes, e.g. OS='null'.
     */
    @Override
    public String toString() {
        return "MetaInfo{" +
                "appVersion='" + appVersion + '\'' +
                ", device='" + device + '\'' +
                ", OS='" + OS + '\'' +
                ", OSVersion='" + OSVersion + '\'' +
                ", deviceToken='" + deviceToken + '\'' +
                ", language='" + language + '\'' +
                '}';
    }
}
