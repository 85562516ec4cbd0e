/*
 * Key-storage exception that only carries a message, raised when a stored file cannot be
 * decrypted.
 */
package jp.co.evrevan.framework.keystorage;

import jp.co.evrevan.framework.KeyStorageException;

/**
 * 保存ファイルが復号できなかった（別の鍵で書かれたなど）
 */
public class KeyStorageDecryptoException extends KeyStorageException {
	private static final long serialVersionUID = 1L;

	public KeyStorageDecryptoException(String message) {
		super(message);
	}
}
