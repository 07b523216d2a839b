/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.bratanor.socialreminder;

public  final class Manifest {
    public  static final class permission {
        public static final String C2D_MESSAGE="com.bratanor.socialreminder.permission.C2D_MESSAGE";
    }
}
