/*
 * Hooks around reporting a store purchase to the server, plus user cancel. The tests see prepare,
 * then post, then finished after any consume. Prepare and post return booleans to the caller.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.net.FWHttpResponse;

public interface ICallbackPaymentProduct {
	public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData purcharseData);
	public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData purcharseData, MobaFrameworkData result, FWHttpResponse responce);
	public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData purcharseData, MobaFrameworkData result, FWHttpResponse responce);
	public void onPaymentTransactionPurchasedFinished(FWPurchaseData purchaseData, MobaFrameworkData result);
	public void onPaymentTransactionCancel();
}
