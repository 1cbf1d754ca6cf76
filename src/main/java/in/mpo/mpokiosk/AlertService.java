/*
 * Declares an empty Application subclass that adds no behaviour of its own.
 */
package in.mpo.mpokiosk;

import android.app.Application;

public class AlertService extends Application {
}
