/*
 * Read-only mirror of a player-info payload's content: text lines, media length, art sources and a
 * provider name in nested types. Values come in only through reflective filling. The getters
 * return the nested objects and lists as held, without copies.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

import java.util.List;

/** RenderPlayerInfo's payload.content. */
public class ContentBean {
    private String title;
    private String titleSubtext1;
    private String titleSubtext2;
    private String header;
    private String headerSubtext1;
    /**
     * A missing value leaves 0, which can't be told apart from a zero-length track.
     */
    private long mediaLengthInMilliseconds;
    private ArtBean art;
    private ProviderBean provider;

    public String getTitle() {
        return title;
    }

    public String getTitleSubtext1() {
        return titleSubtext1;
    }

    public String getTitleSubtext2() {
        return titleSubtext2;
    }

    public String getHeader() {
        return header;
    }

    public String getHeaderSubtext1() {
        return headerSubtext1;
    }

    public long getMediaLengthInMilliseconds() {
        return mediaLengthInMilliseconds;
    }

    public ArtBean getArt() {
        return art;
    }

    public ProviderBean getProvider() {
        return provider;
    }

    public static class ArtBean {
        /**
         * Each source holds only a URL; choosing among several is left to callers, and the list is
         * null if absent.
         */
        private List<SourcesBeanX> sources;

        public List<SourcesBeanX> getSources() {
            return sources;
        }

        public static class SourcesBeanX {
            private String url;

            public String getUrl() {
                return url;
            }
        }
    }

    /**
     * Maps only the provider's name, read as a string.
     */
    public static class ProviderBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
