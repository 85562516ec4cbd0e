// Stand-in (stubs/), not the real code: see the comment on the class and the README.
package com.google.android.gms.games;

/** Stand-in for the Play Games sign-out callback. */
public interface OnSignOutCompleteListener {
	void onSignOutComplete();
}
