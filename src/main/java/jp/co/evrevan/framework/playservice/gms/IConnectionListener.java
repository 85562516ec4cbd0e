/*
 * Receives the outcome of a PlayServiceConnection connect or sign-in request.
 */
package jp.co.evrevan.framework.playservice.gms;

public interface IConnectionListener {

	public void onConnect(PlayServiceConnection conn);
	public void onConnectFailed(PlayServiceConnection conn);
	
}
