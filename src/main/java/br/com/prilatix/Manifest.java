/*
 * Holds the string name of the app's C2D_MESSAGE permission as a constant.
 */
package br.com.prilatix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "br.com.prilatix.permission.C2D_MESSAGE";
    }
}
