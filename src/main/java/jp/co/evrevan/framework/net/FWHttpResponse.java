/*
 * Mutable result of one request, filled as it runs: the status code read from the connection and
 * any exception raised.
 */
package jp.co.evrevan.framework.net;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HTTP 応答の状態（応答コードと、失敗したときの例外）
 */
public class FWHttpResponse {
	public int code;
	public Exception exception;

	public void setConnectionResponce(HttpURLConnection conn) throws IOException {
		// Reading the status can block on the network and throws IOException if the exchange
		// fails.
		this.code = conn.getResponseCode();
	}

	public void setException(Exception e) {
		this.exception = e;
	}
}
