/*
 * One forecast day as parsed data: an image, day and date labels, and high and low temperatures as
 * strings, all read through getters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

public class WeatherForecastBean {
    private ImageBean image;
    private String day;
    private String date;
    private String highTemperature;
    private String lowTemperature;

    public ImageBean getImage() {
        return image;
    }

    public String getDay() {
        return day;
    }

    public String getDate() {
        return date;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public static class ImageBean {
        private List<SourcesBeanXXX> sources;

        public List<SourcesBeanXXX> getSources() {
            return sources;
        }

        /**
         * Empty subclass, so forecast image sources carry the same four fields as current-weather
         * icon sources.
         */
        public static class SourcesBeanXXX extends CurrentWeatherIconBean.SourcesBeanX {
        }
    }
}
