/*
 * Holds the app's custom permission names as string constants inside a nested permission class.
 */
package com.zalnomex.roadradar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalnomex.roadradar.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.zalnomex.roadradar.permission.MAPS_RECEIVE";
    }
}
