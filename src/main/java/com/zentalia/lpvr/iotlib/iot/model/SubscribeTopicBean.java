/*
 * Nested Gson model of a desired-state MQTT message. Keys absent from the JSON stay null, and
 * LPAWSIOTManager uses those nulls to choose which single callback to fire.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

/** A message on the account's IoT topic: {"state": {"desired": {...}}}. */
public class SubscribeTopicBean {
    private StateBean state;

    public StateBean getState() {
        return state;
    }

    public static class StateBean {
        private DesiredBean desired;

        public DesiredBean getDesired() {
            return desired;
        }

        public static class DesiredBean {
            /**
             * Used only together with placeList when a NovemberBean is built.
             */
            private String navigateValue;
            private List<PlaceListBean> placeList;
            /**
             * Reported only when placeList is null.
             */
            private String selectValue;
            /**
             * Reported only when both placeList and selectValue are null.
             */
            private List<ContactBean> contactList;

            public String getNavigateValue() {
                return navigateValue;
            }

            public List<PlaceListBean> getPlaceList() {
                return placeList;
            }

            public String getSelectValue() {
                return selectValue;
            }

            public List<ContactBean> getContactList() {
                return contactList;
            }

            /**
             * Every place value, including location, duration and distance, is kept as a raw
             * string; nothing here parses numbers or units.
             */
            public static class PlaceListBean {
                private String placeName;
                private String placeAddress;
                private String placeId;
                private String placeLocation;
                private String duration;
                private String distance;

                public String getPlaceName() {
                    return placeName;
                }

                public String getPlaceAddress() {
                    return placeAddress;
                }

                public String getPlaceId() {
                    return placeId;
                }

                public String getPlaceLocation() {
                    return placeLocation;
                }

                public String getDuration() {
                    return duration;
                }

                public String getDistance() {
                    return distance;
                }
            }
        }
    }
}
