// Stand-in for the mobfox ad SDK (not served by any registry): only the members this app calls; shows no ads and fetches nothing.
package com.mobfox.sdk.interstitial;

import android.content.Context;

public class Interstitial {

    /** Neither argument is used: nothing is fetched. */
    public Interstitial(Context context, String inventoryHash) {
    }

    /** Loads no ad; the app sets no listener, so there is nobody to tell and its flow goes on. */
    public void load() {
    }
}
