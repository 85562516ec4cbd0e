package com.google.android.gms.games;

/** Stand-in for the Play Games sign-out callback. */
public interface OnSignOutCompleteListener {
	void onSignOutComplete();
}
