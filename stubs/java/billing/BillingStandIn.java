// Stand-in for an app-store billing service (not rebuilt): always answers unpaid.
package billing;

import android.app.Activity;

public class BillingStandIn {

    /** Charges nobody and shows nothing: the purchase is never paid. */
    public static boolean purchase(Activity activity, String product) {
        return false;
    }
}
