/*
 * Weather icon as a list of sources. Each source gives a light URL, a dark-background URL and a
 * pixel width and height. WeatherForecastBean's image sources extend the nested source type, so
 * both share these four fields.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

public class CurrentWeatherIconBean {
    private List<SourcesBeanX> sources;

    public List<SourcesBeanX> getSources() {
        return sources;
    }

    public static class SourcesBeanX {
        private String url;
        private String darkBackgroundUrl;
        private int widthPixels;
        private int heightPixels;

        public String getUrl() {
            return url;
        }

        public String getDarkBackgroundUrl() {
            return darkBackgroundUrl;
        }

        public int getWidthPixels() {
            return widthPixels;
        }

        public int getHeightPixels() {
            return heightPixels;
        }
    }
}
