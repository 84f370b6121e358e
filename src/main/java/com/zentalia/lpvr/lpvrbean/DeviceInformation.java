/*
 * Mutable record of a device's name, project and version strings. Every field is a plain getter
 * and setter pair with no checks, so any of them may be null until set.
 */
package com.zentalia.lpvr.lpvrbean;

public class DeviceInformation {
    private String deviceName;
    private String project;
    private String mainVersion;
    private String subVersion;
    /**
     * dsp and fm are further version-like strings, stored as given without parsing.
     */
    private String dsp;
    private String fm;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public void setSubVersion(String subVersion) {
        this.subVersion = subVersion;
    }

    public String getDsp() {
        return dsp;
    }

    public void setDsp(String dsp) {
        this.dsp = dsp;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }
}
