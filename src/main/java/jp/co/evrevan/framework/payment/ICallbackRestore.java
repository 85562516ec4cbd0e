/*
 * Hooks for restoring owned purchases one by one through the server. The prepare, post and failed
 * hooks each return a boolean, and separate calls report the end, an exception or a failed bind.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.net.FWHttpResponse;

public interface ICallbackRestore {
	public boolean onRestorePrepareRequest(FWPurchaseData purcharseData);
	public boolean onRestorePostRequest(FWPurchaseData purcharseData, MobaFrameworkData result, FWHttpResponse responce);
	public boolean onRestoreFailed(FWPurchaseData purcharseData, MobaFrameworkData result, FWHttpResponse responce);
	public void onRestoreFinished();
	public void onException(Exception e);
	public void onBindServiceFailed(int return_code);
}
