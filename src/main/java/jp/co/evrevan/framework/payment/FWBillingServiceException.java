/*
 * Framework exception for billing failures that carries an error code and a separate store
 * response code.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.Error;
import jp.co.evrevan.framework.MobaFrameworkException;

public class FWBillingServiceException extends MobaFrameworkException {
	private static final long serialVersionUID = 1L;
	/** 課金サービスの応答コード（なければ 0） */
	private final int responseCode;

	public FWBillingServiceException(int code) {
		// The message is looked up in Error.ERROR_MSG by code.
		this(code, Error.ERROR_MSG.get(code), null);
	}

	public FWBillingServiceException(int code, String message) {
		this(code, message, null);
	}

	public FWBillingServiceException(int code, Throwable cause) {
		this(code, Error.ERROR_MSG.get(code), cause);
	}

	public FWBillingServiceException(int code, String message, Throwable cause) {
		super(code, message, cause);
		// Every constructor except the one taking an int responseCode leaves the store code at 0.
		this.responseCode = 0;
	}

	public FWBillingServiceException(int code, String message, int responseCode) {
		// This form takes the store's response code but cannot attach a cause.
		super(code, message, null);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
