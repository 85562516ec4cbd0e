// Stand-in (stubs/), not the real code: see the comment on the class and the README.
package com.google.android.gms.common;

import android.os.Bundle;

/** Stand-in for the Play services client callbacks (sign-in service not rebuilt). */
public interface GooglePlayServicesClient {
	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
