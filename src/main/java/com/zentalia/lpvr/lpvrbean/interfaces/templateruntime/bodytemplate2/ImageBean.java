/*
 * Image as a list of sources, each with one URL. getSources returns the held list itself, or null
 * when it was never filled.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2;

import java.util.List;

public class ImageBean {
    private List<SourcesBean> sources;

    public List<SourcesBean> getSources() {
        return sources;
    }

    public static class SourcesBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
