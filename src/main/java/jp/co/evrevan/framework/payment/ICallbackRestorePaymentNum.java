/*
 * Reports a restorable purchase count, or an exception or failed bind.
 */
package jp.co.evrevan.framework.payment;

public interface ICallbackRestorePaymentNum {
	public void onRestoreNum(int num);
	public void onException(Exception e);
	public void onBindServiceFailed(int return_code);
}
