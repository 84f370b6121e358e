/*
 * Describes the result of an over-the-air update check for a project: a status code, flags for an
 * update overall and for DSP and firmware, remote version strings, a release date, release notes
 * and a list of firmware URLs. Its one piece of logic, getDownloadUrl, picks a URL from that list.
 * It looks either for a combined pack file, recognized by a marker in the name, or for a plain
 * firmware file, recognized by its extension through isFirmwareFile.
 */
package com.zentalia.lpvr.lpvrbean;

import android.text.TextUtils;

import java.util.List;

public class OtaEntity
{
    private int status;
    private String project;
    /**
     * downloadSuccess, hasUpdate, hasDspUpdate and hasFWUpdate are independent flags; nothing here
     * derives hasUpdate from the other two or keeps them consistent.
     */
    private boolean downloadSuccess;
    private boolean hasUpdate;
    private boolean hasDspUpdate;
    private boolean hasFWUpdate;
    private String remoteMainVersion = "0.0";//支持MainVer，subVer,分别控制
    /**
     * All three remote version strings start as "0.0" rather than null, so a reader gets "0.0"
     * until a setter replaces it.
     */
    private String remoteSubVersion = "0.0";
    private String remoteDspVersion = "0.0";
    private String releaseDate;
    private ReleaseNoteBean releaseNote;
    /**
     * May be null, or may hold null or empty entries; getDownloadUrl tolerates all three cases.
     */
    private List<String> firmwareUrl;
    private int otaFileCount;//ota文件升级总数

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getProject()
    {
        return project;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    public boolean isDownloadSuccess()
    {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess)
    {
        this.downloadSuccess = downloadSuccess;
    }

    public boolean isHasUpdate()
    {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate)
    {
        this.hasUpdate = hasUpdate;
    }

    public void setRemoteDspVersion(String remoteDspVersion)
    {
        this.remoteDspVersion = remoteDspVersion;
    }

    public String getRemoteDspVersion()
    {
        return remoteDspVersion;
    }

    public void setHasDspUpdate(boolean hasDspUpdate)
    {
        this.hasDspUpdate = hasDspUpdate;
    }

    public boolean isHasDspUpdate()
    {
        return hasDspUpdate;
    }

    public void setHasFWUpdate(boolean hasFWUpdate)
    {
        this.hasFWUpdate = hasFWUpdate;
    }

    public boolean isHasFWUpdate()
    {
        return hasFWUpdate;
    }

    /**
     * Returns the first URL matching the requested kind, or "" when there is none, including for a
     * null or empty list. A pack URL contains "cxdish_pack" or "zentalia_sa3_pack", ignoring case,
     * and needs no suffix. A non-pack URL must also end in ".ota", ".bin", ".fw" or ".fwu".
     * Example: for ["x/CXDISH_PACK.bin", "y/fw.ota"], pack=true gives the first entry and
     * pack=false gives "y/fw.ota".
     */
    public String getDownloadUrl(boolean pack)
    {
        if (firmwareUrl == null || firmwareUrl.isEmpty())
            return "";
        boolean isPack;
        for (String url : firmwareUrl)
        {
            // Skipping blank entries here keeps the toLowerCase calls below from throwing on a
            // null URL.
            if (TextUtils.isEmpty(url))
                continue;
            isPack = url.toLowerCase().contains("cxdish_pack") || url.toLowerCase().contains("zentalia_sa3_pack");
            if (pack && isPack)
            {
                return url;
            } else if (!pack && !isPack)
            {
                // A non-pack URL without a firmware extension is passed over and the scan
                // continues. For ["a/readme.txt", "b/main.fw"] with pack=false, the first is
                // skipped and "b/main.fw" is returned.
                if (isFirmwareFile(url))
                    return url;
            }
        }
        return "";
    }

    /**
     * True for a main firmware file name: one ending in ".ota", ".bin", ".fw" or ".fwu", in any case.
     */
    public static boolean isFirmwareFile(String name)
    {
        // name must be non-null; an empty name matches none of the suffixes and yields false.
        String lowerCaseName = name.toLowerCase();
        return lowerCaseName.endsWith(".ota") || lowerCaseName.endsWith(".bin")
                || lowerCaseName.endsWith(".fw") || lowerCaseName.endsWith(".fwu");
    }

    public void setOtaFileCount(int otaFileCount)
    {
        this.otaFileCount = otaFileCount;
    }

    public int getOtaFileCount()
    {
        return otaFileCount;
    }


    public String getRemoteMainVersion()
    {
        return remoteMainVersion;
    }

    public void setRemoteMainVersion(String remoteMainVersion)
    {
        this.remoteMainVersion = remoteMainVersion;
    }

    public String getRemoteSubVersion()
    {
        return remoteSubVersion;
    }

    public void setRemoteSubVersion(String remoteSubVersion)
    {
        this.remoteSubVersion = remoteSubVersion;
    }

    public String getReleaseDate()
    {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate)
    {
        this.releaseDate = releaseDate;
    }

    public ReleaseNoteBean getReleaseNote()
    {
        return releaseNote;
    }

    public void setReleaseNote(ReleaseNoteBean releaseNote)
    {
        this.releaseNote = releaseNote;
    }

    public List<String> getFirmwareUrl()
    {
        return firmwareUrl;
    }

    public void setFirmwareUrl(List<String> firmwareUrl)
    {
        this.firmwareUrl = firmwareUrl;
    }

    /**
     * Holds two release-note strings, zhHans and en, with no logic beyond access and printing;
     * either may be null.
     */
    public static class ReleaseNoteBean
    {
        private String zhHans;
        private String en;

        public String getZhHans()
        {
            return zhHans;
        }

        public void setZhHans(String zhHans)
        {
            this.zhHans = zhHans;
        }

        public String getEn()
        {
            return en;
        }

        public void setEn(String en)
        {
            this.en = en;
        }

        @Override
        public String toString()
        {
            return "ReleaseNoteBean{" + "zhHans='" + zhHans + '\'' + ", en='" + en + '\'' + '}';
        }
    }

    @Override
    public String toString()
    {
        // releaseNote and firmwareUrl print through their own toString, so a null one appears as
        // null.
        return "OtaEntity{" + "status=" + status + ", otaFileCount=" + otaFileCount + ", project='" + project + '\'' + ", downloadSuccess=" + downloadSuccess + ", hasUpdate=" + hasUpdate + ", hasDspUpdate=" + hasDspUpdate + ", hasFWUpdate=" + hasFWUpdate + ", remoteMainVersion='" + remoteMainVersion + '\'' + ", remoteSubVersion='" + remoteSubVersion + '\'' + ", remoteDspVersion='" + remoteDspVersion + '\'' + ", releaseDate='" + releaseDate + '\'' + ", releaseNote=" + releaseNote + ", firmwareUrl=" + firmwareUrl + '}';
    }
}
