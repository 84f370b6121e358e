/*
 * Main title and subtitle pair, filled reflectively because neither field has a setter.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class TitleBean {
    private String mainTitle;
    private String subTitle;

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
