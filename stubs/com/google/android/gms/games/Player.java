// Stand-in (stubs/), not the real code: see the comment on the class and the README.
package com.google.android.gms.games;

/** Stand-in for a Play Games player. */
public interface Player {
	String getPlayerId();
}
