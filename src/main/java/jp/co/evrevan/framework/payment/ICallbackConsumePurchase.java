/*
 * Outcomes of consuming one purchase: success, a failure code, an exception, or a failed bind.
 */
package jp.co.evrevan.framework.payment;

public interface ICallbackConsumePurchase {
	public void onConsumeSuccess();
	public void onConsumeFailed(int code);
	public void onConsumeException(Exception e);
	public void onBindServiceFailed(int return_code);
}
