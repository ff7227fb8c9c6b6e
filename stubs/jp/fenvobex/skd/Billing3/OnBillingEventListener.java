/*
 * Stand-in for the app's Google Play billing library, which is not to be had here.
 * Only the callbacks that the app's code overrides.
 */
package jp.fenvobex.skd.Billing3;

public interface OnBillingEventListener {
	void onPurchasePurchased(String productId);

	void onPurchaseCanceled(String productId);

	void onPurchaseRefused(String productId);

	void onRestore(String productId);

	void onError(String errorMessage);
}
