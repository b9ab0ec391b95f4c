// Stand-in for an app-store billing service (not rebuilt): always answers unpaid.
package billing;

import android.app.Activity;

public class BillingStandIn {

    /** Only a test sets this; nothing in the app does. */
    private static boolean paid = false;

    /** For tests only: makes the next purchases answer paid (true) or unpaid (false). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Charges nobody and shows nothing: answers false (unpaid) unless a test set paid. */
    public static boolean purchase(Activity activity, String product) {
        return paid;
    }
}
