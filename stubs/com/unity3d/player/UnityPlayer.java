// Stand-in (stubs/), not the real code: see the comment on the class and the README.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (not the real engine): the current activity, and
 * UnitySendMessage, which prints each message and keeps them in order to be read back.
 */
public class UnityPlayer {
	public static Activity currentActivity;
	private static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String obj, String method, String arg) {
		String line = obj + "." + method + "(" + arg + ")";
		System.out.println("UnitySendMessage " + line);
		synchronized (messages) {
			messages.add(line);
		}
	}

	/** Every message so far, as "object.method(argument)". */
	public static List<String> messages() {
		synchronized (messages) {
			return new ArrayList<String>(messages);
		}
	}
}
