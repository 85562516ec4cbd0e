/*
 * Framework exception whose message puts the numeric code first.
 */
package jp.co.evrevan.framework;

/**
 * フレームワークのエラー。メッセージはエラーコードから始まる
 */
public class MobaFrameworkException extends Exception {
	private static final long serialVersionUID = 1L;

	public MobaFrameworkException(int code) {
		// new MobaFrameworkException(5) reads "5: can't decrypt key"; a code not in ERROR_MSG gets
		// the text "null" after its prefix.
		this(code, Error.ERROR_MSG.get(code));
	}

	public MobaFrameworkException(int code, String message) {
		this(code, message, null);
	}

	protected MobaFrameworkException(int code, String message, Throwable cause) {
		super(code + ": " + message, cause);
	}
}
