/*
 * Encrypts and decrypts whole byte arrays with AES/CBC/PKCS5Padding and turns every cipher failure
 * into a null result. Each String-key overload first passes the key through
 * FrameworkUtility.digestMD5 and then forwards to its byte[] twin. Both directions end in the
 * shared crypto method.
 */
package jp.co.evrevan.framework;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * AES/CBC/PKCS5Padding. 文字列の鍵は MD5 で 16 バイトにして使う
 */
public class CryptoAES {
	private static final SecureRandom random = new SecureRandom();

	public static byte[] generateIV() {
		// 16 bytes, the AES block size CBC needs for its IV.
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		return iv;
	}

	public static byte[] encryptoData(byte[] data, String key, byte[] iv) {
		return encryptoData(data, FrameworkUtility.digestMD5(key), iv);
	}

	/**
	 * Output length is rounded up to the next whole 16-byte block, a full extra block when already
	 * aligned: 22 bytes of input give 32, and 16 give 32.
	 */
	public static byte[] encryptoData(byte[] data, byte[] key, byte[] iv) {
		return crypto(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	public static byte[] decryptoData(byte[] data, String key, byte[] iv) {
		return decryptoData(data, FrameworkUtility.digestMD5(key), iv);
	}

	/** 復号できなければ null */
	public static byte[] decryptoData(byte[] data, byte[] key, byte[] iv) {
		return crypto(Cipher.DECRYPT_MODE, data, key, iv);
	}

	private static byte[] crypto(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A key that is not 16, 24 or 32 bytes, or an IV that is not 16 bytes, fails here and
			// ends as null.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			// When decrypting, a padding mismatch, as from a wrong key or IV, raises a
			// GeneralSecurityException and ends as null.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			DLog.debug("crypto failed: " + e);
			return null;
		} catch (IllegalArgumentException e) {
			DLog.debug("crypto failed: " + e);
			return null;
		}
	}
}
