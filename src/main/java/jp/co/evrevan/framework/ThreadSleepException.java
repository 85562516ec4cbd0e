/*
 * Checked exception that wraps the interrupt which ended a file-write retry pause.
 */
package jp.co.evrevan.framework;

/**
 * ファイル書き込みのリトライ待ちが割り込まれた
 */
public class ThreadSleepException extends Exception {
	private static final long serialVersionUID = 1L;

	public ThreadSleepException(InterruptedException cause) {
		super(cause);
	}
}
