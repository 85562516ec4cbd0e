/*
 * Keeps a string key-value store in one encrypted file, backed by a PackSF2 container. The
 * constructor derives the cipher key as MD5 of device key plus crypto key and loads the file at
 * once, creating and writing an empty store if no file exists. set and get first reload from disk
 * under the object's monitor, so data written to the same file by another instance is seen, and
 * set writes back after every change. Read, decryption and parse failures surface as
 * KeyStorageException, with decryption failure thrown as a separate KeyStorageDecryptoException
 * that callers can catch apart.
 */
package jp.co.evrevan.framework;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.evrevan.framework.keystorage.KeyStorageDecryptoException;
import jp.co.evrevan.framework.util.FrameworkUtility;

class KeyStorage {
	private Context context;
	private PackSF2 storage;
	private byte[] iv;
	private byte[] hash;
	private String filename;
	private boolean is_external;
	private String cryptoKey;
	
	/**
	 * コンストラクタ
	 * @param filename 保存ファイル名
	 * @param cryptoKey 暗号化キー（保存データごとに固定で使われるもの）
	 * @param iv 暗号化に使うIV
	 * @throws KeyStorageException 保存データの復号ができなかったなど
	 */
	public KeyStorage(MobaFrameworkLib lib, String filename, String cryptoKey, byte[] iv) throws KeyStorageException {
		this(lib, filename, cryptoKey, iv, lib.DeviceKey());
	}

	/**
	 * The cryptoKey field ends up holding deviceKey + cryptoKey, and PackSF2 receives that same
	 * string. The cipher key is its MD5, used with the caller's iv; for example, device key "D"
	 * with crypto key "K" gives "DK" and hash = MD5("DK").
	 */
	public KeyStorage(MobaFrameworkLib lib, String filename, String cryptoKey, byte[] iv, String deviceKey) throws KeyStorageException {
		DLog.debug("filename: " + filename);
		
		deviceKey = deviceKey + cryptoKey;
		byte[] hash = FrameworkUtility.digestMD5(deviceKey.getBytes());
		
		this.is_external = FrameworkUtility.isExternalFilepath(filename);
		this.filename = filename;
		this.cryptoKey = deviceKey;
		this.iv = iv;
		this.hash = hash;
		this.context = lib.getContext();
		
		// Must come last, because refresh reads context, filename, hash and iv.
		this.refresh();
	}
	
	/**
	 * 保存ファイルを削除する
	 * @throws KeyStorageException
	 */
	public void clean() throws KeyStorageException {
		File file = FrameworkUtility.getFile(context, this.filename);
		if (file.isFile()) {
			if (!file.delete()) {
				throw new KeyStorageException("can't delete file " + this.filename);
			}
		}
	}
	
	/**
	 * 保存ファイルとのデータ同期を復旧する
	 * @throws KeyStorageException 
	 */
	public void refresh() throws KeyStorageException {
		File file = FrameworkUtility.getFile(context, this.filename);
		
		if (file.isFile()) {
			DLog.debug("load file: " + this.filename);
			byte[] data = null;
			try {
				data = FrameworkUtility.readFiledata(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (data == null) {
				throw new KeyStorageException("refresh error: can't read " + file.getAbsolutePath());
			}
			
			// Decryption uses the same hash and iv that write() encrypts with; a null result means
			// the key or iv does not match the file.
			data = CryptoAES.decryptoData(data, this.hash, this.iv);
			if (data == null) {
				throw new KeyStorageDecryptoException("refresh error: decrypto data failed " + file.getAbsolutePath());
			}
			
			PackSF2 pack = new PackSF2(cryptoKey);
			if (!pack.parsePackdata(data)) {
				throw new KeyStorageException("refresh error: pack data loading failed " + file.getAbsolutePath());
			}
		
			this.storage = pack;
		} else {
			// ファイルがなければ空データで生成する
			storage = new PackSF2(cryptoKey);
			// Writing the empty store creates the file, so the next refresh takes the load branch.
			write();
		}
	}
	
	/**
	 * 保存ファイルへのデータ書き出し
	 * @throws KeyStorageException
	 */
	public void write() throws KeyStorageException {
		if (this.storage == null) {
			// nothing to do
		} else {
			DLog.debug("write store to " + this.filename);
			
			try {
				boolean file_ok;
				if (this.is_external) {
					file_ok = FrameworkUtility.writeExtralFiledata(this.filename, CryptoAES.encryptoData(storage.PutFiles(), this.hash, this.iv));
				} else {
					file_ok = FrameworkUtility.writeInnerFiledata(this.context, this.filename, CryptoAES.encryptoData(storage.PutFiles(), this.hash, this.iv));
				}
				DLog.debug("is_external: " + this.is_external + " write file: " + file_ok);
	
				// Both the helper's result and the file's existence on disk must hold; either
				// failing becomes a KeyStorageException, as do wrapped IO and ThreadSleep errors.
				if (!file_ok || !FrameworkUtility.getFile(context, this.filename).isFile()) {
					throw new KeyStorageException("write error: no create file " + this.filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new KeyStorageException("write error: IOException", e);
			} catch (ThreadSleepException e) {
				e.printStackTrace();
				throw new KeyStorageException("write error: ThreadSleepException", e);
			}
		}
	}
	
	/**
	 * 指定キーに値を保存する
	 * @param key
	 * @param value
	 * @throws KeyStorageException
	 */
	public void set(String key, String value) throws KeyStorageException {
		synchronized (this) {
			// Reloading before the change stops a stale in-memory copy from overwriting newer data
			// on disk when the store is written back.
			refresh();
			DLog.debug("******nmpid set "+ key +" to "+value);
			storage.addFile(key, value);
			write();
		}
	}

	/**
	 * 指定キーが保存できていれば取得する
	 * @param key
	 * @return 取得値
	 * @throws KeyStorageException
	 */
	public String get(String key) throws KeyStorageException {
		synchronized (this) {
			refresh();

			return storage.getPackDataString(key);
		}
	}
	
	public String getFilename() {
		return filename;
	}
	
	/**
	 * 保持しているデータを別オブジェクトにコピーする
	 * @param toObject コピー先オブジェクト
	 * @throws KeyStorageException
	 */
	public void copyTo(KeyStorage toObject) throws KeyStorageException {
		// Copies into the target's container, then writes and reloads the target so its memory
		// matches what was saved. Needs a loaded source, which the constructor guarantees.
		this.storage.copyTo(toObject.storage);
		toObject.write();
		toObject.refresh();
	}
}
