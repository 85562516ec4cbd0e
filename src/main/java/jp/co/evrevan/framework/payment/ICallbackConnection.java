/*
 * Outcomes of binding to the billing service: connected, disconnected, an exception, or a failed
 * bind with its code.
 */
package jp.co.evrevan.framework.payment;

public interface ICallbackConnection {
	public void onServiceConnected();
	public void onServiceDisconnected();
	public void onServiceException(Exception e);
	public void onServiceConnectFailed(int return_code);
}
