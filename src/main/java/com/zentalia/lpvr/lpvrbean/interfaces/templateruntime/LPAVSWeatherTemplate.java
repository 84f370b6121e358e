/*
 * Immutable weather render combining titles, current conditions, an icon, a description, high and
 * low temperature strings and a list of LPAVSWeatherForecast days. None of the eight fields has a
 * getter, so reflective serialization is the only reader.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSWeatherTemplate extends LPAVSMessage {
    private final String mainTitle;
    private final String subTitle;
    private final String currentWeather;
    private final LPAVSImage currentWeatherIcon;
    private final String description;
    private final String highTemperature;
    private final String lowTemperature;
    /**
     * Stored by reference, so this template shares the caller's list, with its entries and order.
     */
    private final List<LPAVSWeatherForecast> weatherForecast;

    public LPAVSWeatherTemplate(String mainTitle, String subTitle, String currentWeather, LPAVSImage currentWeatherIcon,
                                String description, String highTemperature, String lowTemperature,
                                List<LPAVSWeatherForecast> weatherForecast) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.currentWeather = currentWeather;
        this.currentWeatherIcon = currentWeatherIcon;
        this.description = description;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.weatherForecast = weatherForecast;
    }
}
