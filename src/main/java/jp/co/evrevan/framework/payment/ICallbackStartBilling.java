/*
 * Outcomes of starting a purchase: screen opened, item already owned, server refusal with its
 * data, an exception, or a failed bind.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.net.FWHttpResponse;

public interface ICallbackStartBilling {
	public void onSuccess(FWProductInfo info);
	public void onItemAlreadyOwnerd(FWProductInfo info);
	public void onIsPurchaseFailed(FWProductInfo info, MobaFrameworkData data, FWHttpResponse res);
	public void onException(FWProductInfo info, Exception e);
	public void onBindServiceFailed(int return_code);
}
