/*
 * Stand-in for the app's Google Play billing library, which is not to be had here.
 * It owns nothing at start and answers every purchase as refused, to itself and to its
 * listener. Only a test's own call may add to paidList.
 */
package jp.fenvobex.skd.Billing3;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class SKDBilling implements OnBillingEventListener {
	protected Activity context;
	public final List<String> paidList = new ArrayList<String>();
	private OnBillingEventListener listener;

	public SKDBilling(Activity context) {
		this.context = context;
	}

	public void setOnBillingEventListener(OnBillingEventListener listener) {
		this.listener = listener;
	}

	public void requestPurchase(Activity activity, String productId) {
		onPurchaseRefused(productId);
		if (listener != null) {
			listener.onPurchaseRefused(productId);
		}
	}

	/** No purchase screen is started here, so no result is ever this stand-in's. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
