/*
 * Static helpers: empty checks, hex and Base64 text, MD5 and SHA-1 digests, and file access. A
 * bare file name maps to the app's internal files, a path starting with the separator to that
 * path. Writes go to a .tmp sibling that is renamed over the target, with a few short retries.
 * rotateStorageFile moves an unreadable file aside to .old. Reads drain a stream in chunks of up
 * to 4096 bytes through a listener, which readData(InputStream) uses to build one array.
 */
package jp.co.evrevan.framework.util;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.ThreadSleepException;

public class FrameworkUtility {
	/**
	 * Renames are tried up to 3 times with a 100 ms pause after each failure, including the last,
	 * so a failing write returns false after about 300 ms.
	 */
	private static final int WRITE_RETRY = 3;
	private static final long WRITE_RETRY_WAIT = 100;

	/**
	 * b is a new array holding exactly size bytes, so a listener may keep it.
	 */
	public interface IReadDataListener {
		void onReadData(byte[] b, int size);
	}

	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean empty(Object o) {
		// Other objects count as empty only when null; only a String can be empty while non-null.
		return o == null || (o instanceof String && empty((String) o));
	}

	/**
	 * 2 桁の 16 進数文字列
	 * @param upper true なら大文字
	 */
	public static String hexString(byte[] data, boolean upper) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff turns the signed byte into 0 to 255, so byte -1 prints as ff, and
			// %02x pads 0x0a to 0a.
			sb.append(String.format(upper ? "%02X" : "%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 旧形式の 16 進数文字列（0 埋めしない）。既存の保存ファイル名・キーとの互換のため残す
	 */
	public static String hexString_old(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// There is no padding, so bytes {0x0a, 0x01} and the single byte 0xa1 both give "a1",
			// and the output length varies.
			sb.append(Integer.toHexString(b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			// getInstance returns a fresh digest each call, so concurrent callers share no state.
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and SHA-1, the only algorithms passed here.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] digestMD5(byte[] data) {
		return digest("MD5", data);
	}

	public static byte[] digestMD5(String text) {
		// getBytes uses the platform default charset.
		return digestMD5(text.getBytes());
	}

	public static String digestMD5String(byte[] data) {
		return hexString(digestMD5(data), false);
	}

	public static String digestMD5String(String text) {
		return digestMD5String(text.getBytes());
	}

	/**
	 * Hashes the decimal text, so 42 hashes the two characters "42".
	 */
	public static String digestMD5String(long value) {
		return digestMD5String(String.valueOf(value));
	}

	public static String digestMD5String_old(String text) {
		return hexString_old(digestMD5(text));
	}

	public static String digestSHA1String_old(String text) {
		return hexString_old(digest("SHA-1", text.getBytes()));
	}

	public static String encodeBase64(byte[] data) {
		// NO_WRAP keeps the result on one line with no newline.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static String encodeBase64Url(byte[] data) {
		// URL-safe alphabet, with - and _ in place of + and /, and no padding or line breaks.
		return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
	}

	public static String booleanToString(boolean b) {
		return b ? "1" : "0";
	}

	public static boolean isWritableExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 絶対パスは外部ストレージ、ファイル名だけなら内部ストレージ */
	public static boolean isExternalFilepath(String filename) {
		// Only a leading separator decides, so "a/b" is treated as an internal name.
		return filename.startsWith(File.separator);
	}

	public static File getFile(Context context, String filename) {
		// Internal names resolve under the app's private files directory.
		return isExternalFilepath(filename) ? new File(filename) : context.getFileStreamPath(filename);
	}

	public static byte[] readFiledata(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readData(in);
		} finally {
			// Closed in finally, so the file is released even when reading throws.
			in.close();
		}
	}

	public static boolean writeInnerFiledata(Context context, String filename, byte[] data) throws IOException, ThreadSleepException {
		return writeFile(getFile(context, filename), data);
	}

	/**
	 * Uses the path as given, without getFile's internal or external choice.
	 */
	public static boolean writeExtralFiledata(String filename, byte[] data) throws IOException, ThreadSleepException {
		return writeFile(new File(filename), data);
	}

	/**
	 * 一時ファイルに書いてから置き換える。置き換えに失敗したら（他アプリが書き込み中など）待って再試行する
	 */
	private static boolean writeFile(File file, byte[] data) throws IOException, ThreadSleepException {
		File dir = file.getParentFile();
		// Missing parent directories are created. If that fails, the method returns false before
		// any file is opened.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		// Data goes to a .tmp sibling first, so a failed write leaves the existing target as it
		// was.
		File tmp = new File(file.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			// The stream is closed before the rename, so the bytes are written out before the file
			// takes the target's name.
			out.close();
		}
		for (int i = 0; i < WRITE_RETRY; i++) {
			// renameTo reports failure by returning false, and the .tmp file then stays on disk.
			if (tmp.renameTo(file)) {
				return true;
			}
			try {
				Thread.sleep(WRITE_RETRY_WAIT);
			} catch (InterruptedException e) {
				throw new ThreadSleepException(e);
			}
		}
		return false;
	}

	/**
	 * 読めなくなった保存ファイルを退避する（元のファイル名は空く）
	 */
	public static void rotateStorageFile(Context context, String filename) {
		File file = getFile(context, filename);
		// Only one backup is kept: an earlier .old file is deleted first.
		File rotated = new File(file.getPath() + ".old");
		if (rotated.exists() && !rotated.delete()) {
			DLog.error("can't delete " + rotated);
		}
		// If the rename fails the file is deleted instead. If both fail, only a log line is
		// written and the file stays.
		if (!file.renameTo(rotated) && !file.delete()) {
			DLog.error("can't rotate " + file);
		}
	}

	public static byte[] readData(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		readData(in, new IReadDataListener() {
			@Override
			public void onReadData(byte[] b, int size) {
				// Chunks are appended in order, so the whole stream ends up in memory.
				out.write(b, 0, size);
			}
		});
		return out.toByteArray();
	}

	public static void readData(InputStream in, IReadDataListener listener) throws IOException {
		byte[] buffer = new byte[4096];
		int size;
		// Loops until read returns -1 at end of stream. The stream is not closed here; the caller
		// closes it.
		while ((size = in.read(buffer)) != -1) {
			// Each chunk is copied out because buffer is overwritten by the next read.
			byte[] b = new byte[size];
			System.arraycopy(buffer, 0, b, 0, size);
			listener.onReadData(b, size);
		}
	}
}
