/*
 * Receives the owned-purchase data as string lists keyed by string, or else an exception or a bind
 * failure.
 */
package jp.co.evrevan.framework.payment;

import java.util.ArrayList;
import java.util.Map;

public interface ICallbackGetPurchases {
	public void onSuccess(Map<String, ArrayList<String>> list);
	public void onException(Exception e);
	public void onBindServiceFailed(int return_code);
}
