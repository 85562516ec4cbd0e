// Stand-in (stubs/), not the real code: see the comment on the class and the README.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for the Play Games client (the sign-in service is not rebuilt): connect() succeeds when
 * the device has a Google account, whose name becomes the player id, and otherwise fails without
 * a resolution; signOut() reports back through its listener, and disconnect() calls no callback
 * (onDisconnected is for a connection lost without being asked).
 */
public class GamesClient implements GooglePlayServicesClient {
	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private Player player;

	private GamesClient(Builder builder) {
		this.context = builder.context;
		this.callbacks = builder.callbacks;
		this.failedListener = builder.failedListener;
	}

	public void connect() {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length == 0) {
			failedListener.onConnectionFailed(new ConnectionResult(null));
			return;
		}
		final String id = accounts[0].name;
		player = new Player() {
			@Override
			public String getPlayerId() {
				return id;
			}
		};
		callbacks.onConnected(null);
	}

	public void disconnect() {
		player = null;
	}

	public boolean isConnected() {
		return player != null;
	}

	/** Signing out ends the connection too. */
	public void signOut(OnSignOutCompleteListener listener) {
		player = null;
		listener.onSignOutComplete();
	}

	public Player getCurrentPlayer() {
		return player;
	}

	public static class Builder {
		private final Context context;
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public Builder setGravityForPopups(int gravity) {
			return this;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public GamesClient create() {
			return new GamesClient(this);
		}
	}
}
