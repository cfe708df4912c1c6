/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package net.solrivo.alpsmarketnet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.solrivo.alpsmarketnet.permission.C2D_MESSAGE";
    }
}
