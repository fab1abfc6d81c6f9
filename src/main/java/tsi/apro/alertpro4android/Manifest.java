/*
 * Holds the app's maps-receive permission name as a string constant.
 */
package tsi.apro.alertpro4android;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE = "tsi.apro.alertpro4android.permission.MAPS_RECEIVE";
    }
}
