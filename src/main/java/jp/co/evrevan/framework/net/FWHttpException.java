/*
 * Checked HTTP error. The two-argument form puts the connection's URL in parentheses after the
 * message.
 */
package jp.co.evrevan.framework.net;

import java.net.HttpURLConnection;

public class FWHttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public FWHttpException(String message) {
		super(message);
	}

	public FWHttpException(HttpURLConnection conn, String message) {
		super(message + " (" + conn.getURL() + ")");
	}
}
