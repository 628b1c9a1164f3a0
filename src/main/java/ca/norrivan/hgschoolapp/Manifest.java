/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package ca.norrivan.hgschoolapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ca.norrivan.mowat.permission.C2D_MESSAGE";
    }
}
