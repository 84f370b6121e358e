/*
 * Immutable snapshot of a now-playing screen. It holds text lines, a provider, a duration, cover
 * art, and the enabled and selected state of the previous, play/pause and next controls. Every
 * field is set once through the single fourteen-argument constructor and read back through its
 * matching getter.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSRenderPlayerInfo extends LPAVSMessage {
    private final String header;
    private final String title;
    private final String subTitle1;
    private final String subTitle2;
    private final String provider;
    private final String headerSubtext1;
    /**
     * Stored as a long with no conversion, so its unit is whatever the caller passed in.
     */
    private final long duration;
    private final LPAVSImage art;
    private final boolean previousEnabled;
    private final boolean playPauseEnabled;
    private final boolean nextEnabled;
    /**
     * Selected flags follow the enabled flags' order, but the middle one is named play rather than
     * playPause.
     */
    private final boolean previousSelected;
    private final boolean playSelected;
    private final boolean nextSelected;

    /**
     * Arguments are positional: six strings, then duration and art, then three enabled flags and
     * three selected flags, each in previous, play/pause, next order. Swapping two arguments of
     * the same type still compiles, so a mix-up goes unnoticed until the screen is wrong.
     */
    public LPAVSRenderPlayerInfo(String header, String title, String subTitle1, String subTitle2, String provider,
                                 String headerSubtext1, long duration, LPAVSImage art,
                                 boolean previousEnabled, boolean playPauseEnabled, boolean nextEnabled,
                                 boolean previousSelected, boolean playSelected, boolean nextSelected) {
        this.header = header;
        this.title = title;
        this.subTitle1 = subTitle1;
        this.subTitle2 = subTitle2;
        this.provider = provider;
        this.headerSubtext1 = headerSubtext1;
        this.duration = duration;
        this.art = art;
        this.previousEnabled = previousEnabled;
        this.playPauseEnabled = playPauseEnabled;
        this.nextEnabled = nextEnabled;
        this.previousSelected = previousSelected;
        this.playSelected = playSelected;
        this.nextSelected = nextSelected;
    }

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle1() {
        return subTitle1;
    }

    public String getSubTitle2() {
        return subTitle2;
    }

    public String getProvider() {
        return provider;
    }

    public String getHeaderSubtext1() {
        return headerSubtext1;
    }

    public long getDuration() {
        return duration;
    }

    public LPAVSImage getArt() {
        return art;
    }

    public boolean isPreviousEnabled() {
        return previousEnabled;
    }

    public boolean isPlayPauseEnabled() {
        return playPauseEnabled;
    }

    public boolean isNextEnabled() {
        return nextEnabled;
    }

    public boolean isPreviousSelected() {
        return previousSelected;
    }

    public boolean isPlaySelected() {
        return playSelected;
    }

    public boolean isNextSelected() {
        return nextSelected;
    }
}
