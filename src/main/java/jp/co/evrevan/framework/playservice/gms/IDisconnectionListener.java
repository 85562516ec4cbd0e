/*
 * Receives notice when a PlayServiceConnection disconnect or sign-out has finished.
 */
package jp.co.evrevan.framework.playservice.gms;

public interface IDisconnectionListener {
	
	public void onDisconnect(PlayServiceConnection conn);
	
}
