package com.veltevex.efatura;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.veltevex.efatura.utils.Log;
import com.veltevex.efatura.utils.Utilities;

import billing.BillingStandIn;

/**
 * Base of the screens that offer the PRO upgrade. The purchase goes to the billing stand-in, which
 * always answers unpaid, so PRO stays off and the user is told so.
 */
public abstract class BaseActivity extends AppCompatActivity {

	private static final String PRODUCT_PRO = "pro";

	protected void startPurchase() {
		Log.d(BaseActivity.class.getName(), "startPurchase");
		if (BillingStandIn.purchase(this, PRODUCT_PRO)) {
			Utilities.setPro(this, true);
		} else {
			Toast.makeText(this, R.string.compranaoconcluida, Toast.LENGTH_LONG).show();
		}
		updatePurchaseStatus();
	}

	/**
	 * Called after every purchase attempt, so the screen can redraw what depends on PRO.
	 */
	protected abstract void updatePurchaseStatus();
}
