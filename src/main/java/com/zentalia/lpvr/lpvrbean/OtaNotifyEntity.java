/*
 * Mutable record of an OTA notice. It compares the current main, sub and DSP versions with the new
 * ones and carries release details, the download URLs and an optional OtaEntity. dspUrl,
 * firmwareUrl and otaEntity have setters but no getters; the two URLs can be seen only through
 * toString, and otaEntity not even there.
 */
package com.zentalia.lpvr.lpvrbean;

public class OtaNotifyEntity {
    private String type;
    private boolean reboot;
    private String mainVersion;
    private String subVersion;
    private String dspVersion;
    private String newMainVersion;
    private String newSubVersion;
    private String newDspVersion;
    private String releaseDate;
    /**
     * Reuses OtaEntity's nested release-note type, so both classes share one shape.
     */
    private OtaEntity.ReleaseNoteBean releaseNote;
    private String dspUrl;
    /**
     * A single URL string, unlike the URL collection download iterates on OtaEntity.
     */
    private String firmwareUrl;
    private OtaEntity otaEntity;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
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

    public String getDspVersion() {
        return dspVersion;
    }

    public void setDspVersion(String dspVersion) {
        this.dspVersion = dspVersion;
    }

    public String getNewMainVersion() {
        return newMainVersion;
    }

    public void setNewMainVersion(String newMainVersion) {
        this.newMainVersion = newMainVersion;
    }

    public String getNewSubVersion() {
        return newSubVersion;
    }

    public void setNewSubVersion(String newSubVersion) {
        this.newSubVersion = newSubVersion;
    }

    public String getNewDspVersion() {
        return newDspVersion;
    }

    public void setNewDspVersion(String newDspVersion) {
        this.newDspVersion = newDspVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public OtaEntity.ReleaseNoteBean getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(OtaEntity.ReleaseNoteBean releaseNote) {
        this.releaseNote = releaseNote;
    }

    public void setDspUrl(String dspUrl) {
        this.dspUrl = dspUrl;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    public void setOtaEntity(OtaEntity otaEntity) {
        this.otaEntity = otaEntity;
    }

    @Override
    public String toString() {
        // Prints every field except otaEntity; releaseNote appears through its own toString.
        return "OtaNotifyEntity{type='" + type + "', reboot=" + reboot + ", mainVersion='" + mainVersion
                + "', subVersion='" + subVersion + "', dspVersion='" + dspVersion + "', newMainVersion='"
                + newMainVersion + "', newSubVersion='" + newSubVersion + "', newDspVersion='" + newDspVersion
                + "', releaseDate='" + releaseDate + "', releaseNote=" + releaseNote + ", dspUrl='" + dspUrl
                + "', firmwareUrl='" + firmwareUrl + "'}";
    }
}
