/*
 * Immutable one-day forecast entry: date and day labels, high and low temperatures as display
 * strings, and an icon. It has no getters, so only reflection reads it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSWeatherForecast {
    private final String date;
    private final String day;
    private final String highTemperature;
    private final String lowTemperature;
    private final LPAVSImage image;

    public LPAVSWeatherForecast(String date, String day, String highTemperature, String lowTemperature, LPAVSImage image) {
        this.date = date;
        this.day = day;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.image = image;
    }
}
