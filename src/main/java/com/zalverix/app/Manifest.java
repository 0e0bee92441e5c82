/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.zalverix.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalverix.app.permission.C2D_MESSAGE";
    }
}
