/*
 * Manages one GamesClient for Google Play game services, with isConnecting blocking overlapping
 * requests. Connect and sign-in store the listener and start GamesClient.connect; the result comes
 * back through onConnected or onConnectionFailed. For sign-in, a resolvable failure launches a
 * resolution activity with request code 1001, and its result must be forwarded to
 * onActivityResultByPlayService, which reconnects. Disconnect and sign-out report through an
 * IDisconnectionListener. Once connected, the current player's ID is hashed into a keyword and
 * password for the framework's server authentication calls.
 */
package jp.co.evrevan.framework.playservice.gms;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.Player;

import java.util.Vector;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.Define;
import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.util.FrameworkUtility;

public class PlayServiceConnection implements
													GooglePlayServicesClient.ConnectionCallbacks,
													GooglePlayServicesClient.OnConnectionFailedListener
{
	// google play services関連
	
	private IConnectionListener connListener;
	private IDisconnectionListener disconnListener;
	/**
	 * When true, a failed connect launches the resolution UI on failedStartIntentActivity instead
	 * of reporting failure at once.
	 */
	private boolean failedStartIntent;
	private Activity failedStartIntentActivity;
	private GamesClient gamesClient = null;
	private final Object syncGamesClient = new Object();
	/**
	 * Set when a request starts and cleared in the callbacks. It is read and written without the
	 * syncGamesClient lock.
	 */
	private boolean isConnecting = false;

	private MobaFrameworkLib parent;
	
	public PlayServiceConnection(MobaFrameworkLib parent, Activity activity){
		this.parent = parent;
		Vector<String> scopesVector = new Vector<String>();
		scopesVector.add("https://www.googleapis.com/auth/games");
		String mScopes[] = new String[scopesVector.size()];
		scopesVector.copyInto(mScopes);

		// This object is both the connection callback and the failure listener, and popups appear
		// at the top centre.
		gamesClient = new GamesClient.Builder(activity, this, this)
				.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
				.setScopes(mScopes)
				.create();
	}
	
	public boolean isConnectedService(){
		synchronized( syncGamesClient ){
			return gamesClient != null && gamesClient.isConnected();
		}
	}
	
	public void connectService(IConnectionListener listener){
		_connectService(listener, null, false);
	}
	
	public void signinService(Activity activity, IConnectionListener listener){
		_connectService(listener, activity, true);
	}
	
	private void _connectService(IConnectionListener listener, Activity activity, boolean onFailedStartIntent){
		// While a request is pending, later calls return silently and their listener is never
		// called.
		if( isConnecting ){
			DLog.debug("google play connecting");
			return;
		}
		// When already connected, the listener is told at once, and a null listener is allowed on
		// this path.
		if( isConnectedService() ){
			DLog.debug("google play connected");
			if( listener != null ){
				listener.onConnect(this);
			}
			return;
		}
		if( listener == null ){
			throw new IllegalStateException("connection listener is null");
		}
		if( onFailedStartIntent && activity == null ){
			throw new IllegalStateException("activity is null");
		}
		connListener = listener;
		// Cleared so that an unrequested onDisconnected from GamesClient cannot reach a stale
		// listener.
		disconnListener = null;
		failedStartIntent = onFailedStartIntent;
		failedStartIntentActivity = activity;
		isConnecting = true;
		DLog.debug("signin/login connect");
		if( !gamesClient.isConnected() ){
			gamesClient.connect();
		}
	}
	
	public void disconnectService(IDisconnectionListener listener){
		if( isConnecting ){
			return;
		}
		if( isConnectedService() ){
			DLog.debug("disconnectService start");
			disconnListener = listener;
			// The explicit onDisconnected call below clears isConnecting and calls the listener
			// synchronously, before this method returns.
			isConnecting = true;
			gamesClient.disconnect();
			// an explicit disconnect is not reported through onDisconnected
			onDisconnected();
			DLog.debug("disconnectService end");
			
		}else{
			DLog.debug("already logout");
			if( listener != null ){
				listener.onDisconnect(this);
			}
		}
	}
	
	public void signoutService(IDisconnectionListener listener){
		// When pending or not connected, the request is dropped and the listener is not called.
		if( isConnecting || !isConnectedService() ){
			return;
		}
		disconnListener = listener;
		isConnecting = true;
		final PlayServiceConnection connection = this;
		// On completion, isConnecting is cleared, the client is disconnected if still connected,
		// and then the listener is notified.
		gamesClient.signOut(new OnSignOutCompleteListener() {
			@Override
			public void onSignOutComplete() {
				DLog.debug("onSignOutComplete");
				isConnecting = false;
				if( gamesClient.isConnected() ){
					gamesClient.disconnect();
				}
				if( disconnListener != null ){
					disconnListener.onDisconnect(connection);
				}
			}
		});
	}
	
	public void onActivityResultByPlayService(int requestCode, int resultCode, Intent data){
		// 1001: request code of the sign-in resolution started in onConnectionFailed
		if( requestCode == 1001 ){
			// from login
			if( resultCode == Activity.RESULT_OK ){
				// login success
				DLog.debug("onActivityResultByPlayService login success");
				if( !gamesClient.isConnected() ){
					// The outcome arrives later through onConnected or onConnectionFailed, using
					// the listener stored by the original sign-in request.
					gamesClient.connect();
				}else{
					DLog.debug("gamesClient already connected");
				}
			}else{
				// login failed
				DLog.debug("onActivityResultByPlayService login failed");
				if( connListener != null ){
					connListener.onConnectFailed(this);
				}
			}
		}
	}
	
	/**
	 * Returns null when not connected. Both authnation methods use the result without checking, so
	 * they need a live connection.
	 */
	public Player getCurrentPlayer(){
		if( !this.isConnectedService() ){
			return null;
		}
		return gamesClient.getCurrentPlayer();
	}
	
	public MobaFrameworkData authnationCurrentPlayerByUUID() throws MobaFrameworkException{
		Player p = getCurrentPlayer();
		// Keyword and password are SHA-1 digests of the player ID with different prefixes and
		// salts, so one player ID always yields the same pair.
		String keyword = FrameworkUtility.digestSHA1String_old("Google:" + p.getPlayerId() + "<KEYWORD_SALT>");
		String password = FrameworkUtility.digestSHA1String_old("GooglePass:" + p.getPlayerId() + "<PASSWORD_SALT>");
		return parent.getFrameworkConnection()
				.authnationKeywordByUUID(
					keyword,
					password, Define.REGIST_TYPE_GOOGLE, true);
	}
	
	public MobaFrameworkData authnationUUIDByCurrentPlayer() throws MobaFrameworkException{
		Player p = getCurrentPlayer();
		String keyword = FrameworkUtility.digestSHA1String_old("Google:" + p.getPlayerId() + "<KEYWORD_SALT>");
		String password = FrameworkUtility.digestSHA1String_old("GooglePass:" + p.getPlayerId() + "<PASSWORD_SALT>");
		return parent.getFrameworkConnection()
				.authnationUUIDByKeyword(
					keyword,
					password, Define.REGIST_TYPE_GOOGLE);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		DLog.debug("onConnected: " + this);
		// The listener runs before isConnecting is cleared, so a connect request made inside
		// onConnect is dropped by the guard in _connectService.
		connListener.onConnect(this);
		isConnecting = false;
	}

	@Override
	public void onDisconnected() {
		DLog.debug("onDisconnected: " + this);
		DLog.debug("listener: " + disconnListener);
		// After a connect request this listener is null, so an unrequested disconnect only resets
		// isConnecting.
		if( disconnListener != null ){
			disconnListener.onDisconnect(this);
		}
		isConnecting = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		DLog.debug("onConnectionFailed: " + this);
		// Resolution is tried only for sign-in requests. If the intent cannot be sent, the
		// exception is logged and the failure falls through to onConnectFailed.
		if( this.failedStartIntent && result.hasResolution() ){
			try {
				result.startResolutionForResult(failedStartIntentActivity, 1001);
				// Cleared before the resolution result arrives, so the reconnect in
				// onActivityResultByPlayService runs without the flag set.
				isConnecting = false;
				return;
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		connListener.onConnectFailed(this);
		isConnecting = false;
	}
}
