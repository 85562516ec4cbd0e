/*
 * Turns a string-to-string map into a byte block, and reads such a block back into the map. The
 * block starts with a magic tag and the MD5 of the crypto key given to the constructor. Entries go
 * in through addFile and copyTo, are written by PutFiles and are replaced by parsePackdata, all
 * through one insertion-ordered map. parsePackdata only accepts a block whose tag and key hash
 * match this instance's.
 */
package jp.co.evrevan.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * KeyStorage の保存データ（キーと値の組）
 * 形式: "PSF2" + 暗号化キーの MD5 (16 バイト) + 件数 + (キー, 値) の並び
 */
class PackSF2 {
	private static final byte[] MAGIC = "PSF2".getBytes();
	private final byte[] keyHash;
	private final Map<String, String> files = new LinkedHashMap<String, String>();

	public PackSF2(String cryptoKey) {
		// getBytes here uses the platform default charset, so the hash depends on how the key text
		// encodes.
		this.keyHash = FrameworkUtility.digestMD5(cryptoKey);
	}

	/**
	 * 保存データを読み込む。形式が違う・別のキーのデータの場合は false
	 */
	public boolean parsePackdata(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			byte[] magic = new byte[MAGIC.length];
			byte[] hash = new byte[keyHash.length];
			in.readFully(magic);
			in.readFully(hash);
			// The block is rejected before the map is touched, so a foreign or wrong-key block
			// leaves the current entries as they were.
			if (!Arrays.equals(magic, MAGIC) || !Arrays.equals(hash, keyHash)) {
				return false;
			}
			// Entries are read into a temporary map first, so a block cut short throws partway
			// through and the old contents survive.
			Map<String, String> read = new LinkedHashMap<String, String>();
			// A zero or negative count reads no entries and leaves the map empty.
			for (int n = in.readInt(); n > 0; n--) {
				read.put(in.readUTF(), in.readUTF());
			}
			// Clearing before putAll makes this a full replacement, not a merge.
			files.clear();
			files.putAll(read);
			return true;
		} catch (IOException e) {
			DLog.debug("pack data broken: " + e);
			return false;
		}
	}

	public byte[] PutFiles() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(MAGIC);
			out.write(keyHash);
			out.writeInt(files.size());
			for (Map.Entry<String, String> e : files.entrySet()) {
				// writeUTF throws when a string encodes to more than 65535 bytes, and that failure
				// comes out as IllegalStateException.
				out.writeUTF(e.getKey());
				out.writeUTF(e.getValue());
			}
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void addFile(String key, String value) {
		// A null value is stored as "", so getPackDataString cannot tell it apart from a key that
		// was never set.
		files.put(key, value == null ? "" : value);
	}

	/** 保存されていないキーは "" */
	public String getPackDataString(String key) {
		String value = files.get(key);
		return value == null ? "" : value;
	}

	public void copyTo(PackSF2 to) {
		// Entries with the same keys in the target are overwritten, and the target keeps its own
		// key hash.
		to.files.putAll(files);
	}
}
