package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

/** A places list from the IoT shadow: the navigate value and its places. */
public class NovemberBean {
    private final String navigateValue;
    private final List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList;

    public NovemberBean(String navigateValue, List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList) {
        this.navigateValue = navigateValue;
        this.placeList = placeList;
    }

    public String getNavigateValue() {
        return navigateValue;
    }

    public List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> getPlaceList() {
        return placeList;
    }
}
