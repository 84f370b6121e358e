/*
 * Immutable image reference with a light URL, a dark-background URL and a pixel width and height.
 * darkBackgroundUrl has no getter, so other classes can read only url, width and height directly.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSImage {
    private final String url;
    private final String darkBackgroundUrl;
    private final int width;
    private final int height;

    public LPAVSImage(String url, String darkBackgroundUrl, int width, int height) {
        this.url = url;
        this.darkBackgroundUrl = darkBackgroundUrl;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
