/*
 * Holds a navigation destination with no setters or constructor arguments. Its fields can only be
 * filled reflectively, as Gson does, and are read back through getters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/** Navigation.SetDestination's payload.destination. */
public class DestinationBean {
    private CoordinateBean coordinate;
    private String singleLineDisplayAddress;

    public CoordinateBean getCoordinate() {
        return coordinate;
    }

    public String getSingleLineDisplayAddress() {
        return singleLineDisplayAddress;
    }

    public static class CoordinateBean {
        /**
         * Left at 0.0 when absent from the JSON, since primitives can't be null.
         */
        private double latitudeInDegrees;
        private double longitudeInDegrees;

        public double getLatitudeInDegrees() {
            return latitudeInDegrees;
        }

        public double getLongitudeInDegrees() {
            return longitudeInDegrees;
        }
    }
}
