/*
 * Checked exception carrying a message and an optional cause.
 */
package jp.co.evrevan.framework;

public class KeyStorageException extends Exception {
	private static final long serialVersionUID = 1L;

	public KeyStorageException(String message) {
		super(message);
	}

	public KeyStorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
