package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

/** WeatherTemplate's highTemperature / lowTemperature: {value, arrow}. */
public class TemperatureBean {
    private String value;

    public String getValue() {
        return value;
    }
}
