/*
 * Lazily creates and caches up to four KeyStorage instances. The shared and second keyed stores
 * live on the external shared path, with file names and IVs derived from the given key, service,
 * group and device key. Two private stores, internal and external, are keyed by the package name.
 * Each slot has its own static lock, so locking is serialized across all manager instances while
 * the fields stay per instance. A creation failure leaves the slot null for callers to check, and
 * private-store creation migrates data from files named by the older scheme.
 */
package jp.co.evrevan.framework;

import java.io.File;

import jp.co.evrevan.framework.keystorage.KeyStorageDecryptoException;
import jp.co.evrevan.framework.util.FrameworkUtility;

class KeyStorageManager {
	
	private KeyStorage sharedKeyStorage = null;
	private KeyStorage nmpidKeyStorage = null;
	private KeyStorage privateKeyStorage = null;
	private KeyStorage privateExternalKeyStorage = null;

	private static final Object sync_sharedKeyStorage = new Object();
	private static final Object sync_nmpidKeyStorage = new Object();
	private static final Object sync_privateKeyStorage = new Object();
	private static final Object sync_privateExternalKeyStorage = new Object();
	
	public KeyStorageManager() {
	}
	/**
	 * Only the first successful call has any effect; later calls are ignored even with different
	 * arguments. The group "private" reuses the internal private store, so both slots hold the
	 * same object.
	 */
	public void setSharedKeychain(MobaFrameworkLib lib, String sharedKey, String keychainService, String keychainGroup) {
		synchronized (sync_sharedKeyStorage) {
			if (this.sharedKeyStorage == null) {
				try {
					if ("private".equals(keychainGroup)) {
						DLog.debug("load shared key storage: private keychain storage");
						this.sharedKeyStorage = getPrivateKeystorage(lib);
					} else {
						// The file is hex(MD5(sharedKey + service + group + deviceKey)) and the iv
						// is MD5(service + group + deviceKey). Two stores with the same service
						// and group therefore share an iv but use different files.
						String filename = lib.getExternalSharedStoragePath() + "/" + FrameworkUtility.hexString_old(FrameworkUtility.digestMD5(sharedKey + keychainService + keychainGroup + lib.DeviceKey()));
						
						byte[] iv = FrameworkUtility.digestMD5(keychainService + keychainGroup + lib.DeviceKey());
						
						DLog.debug("******nmpid load shared key storage: " + filename);
						DLog.debug("******nmpid load shared key storage details: " + keychainService + keychainGroup);
						
						this.sharedKeyStorage = new KeyStorage(lib, filename, sharedKey, iv);
					}
				} catch (KeyStorageException e) {
					e.printStackTrace();
					this.sharedKeyStorage = null;	// 読み出し時にnullチェックするのでnullは許可しておく
				}
			} else {
				// nothing to do
			}
		}
	}

	public void setNmpidKeychain(MobaFrameworkLib lib, String nmpidKey, String keychainService, String keychainGroup) {
		synchronized (sync_nmpidKeyStorage) {
			if (this.nmpidKeyStorage== null) {
				// An empty key leaves the slot null, which getNmpidKeystorage then returns as is.
				if (nmpidKey.equals("")) {
					this.nmpidKeyStorage = null;
				} else {
					try {
						String filename = lib.getExternalSharedStoragePath() + "/" + FrameworkUtility.hexString_old(FrameworkUtility.digestMD5(nmpidKey + keychainService + keychainGroup + lib.DeviceKey()));
						
						byte[] iv = FrameworkUtility.digestMD5(keychainService + keychainGroup + lib.DeviceKey());
						
						DLog.debug("******nmpid load nmpid key storage: " + filename);
						DLog.debug("******nmpid load nmpid key storage details: " + keychainService + keychainGroup);
						
						this.nmpidKeyStorage = new KeyStorage(lib, filename, nmpidKey, iv);
					} catch (KeyStorageException e) {
						e.printStackTrace();
						this.nmpidKeyStorage = null;	// 読み出し時にnullチェックするのでnullは許可しておく
					}
				}
			} else {
				// nothing to do
			}
		}
	}

	/**
	 * 共有鍵に紐づいたKeyStorageを取得する
	 * nullの場合は操作しない・できない状態になる。setSharedKeychainが呼び出されていない場合はIllegalStateExceptionを返す
	 * @return
	 */
	public KeyStorage getSharedKeystorage(MobaFrameworkLib lib) {
		// Also throws when setSharedKeychain ran but creation failed, because that failure leaves
		// the slot null too.
		if (this.sharedKeyStorage == null) {
			// 共有鍵が未設定の状態
			throw new IllegalStateException("shared key not set");
		} else {
			return this.sharedKeyStorage;
		}
	}
	
	/**
	 * nmpid鍵に紐づいたKeyStorageを取得する
	 * nullの場合は操作しない・できない状態になる。setNmpidKeychainが呼び出されていない場合はnullを返す
	 * @return
	 */
	public KeyStorage getNmpidKeystorage(MobaFrameworkLib lib) {
		return this.nmpidKeyStorage;
	}
	
	/**
	 * 継承クラス内で専用に使用されるKeyStorageを取得する
	 * @return
	 */
	public KeyStorage getPrivateKeystorage(MobaFrameworkLib lib) {
		synchronized (sync_privateKeyStorage) {
			if (this.privateKeyStorage == null) {
				this.privateKeyStorage = createPrivateKeyStorage(lib, "");
			}
		}
		
		// Read outside the lock; once set, the field is not changed here again.
		return this.privateKeyStorage;
	}
	
	/**
	 * 外部ストレージ用 継承クラス内で専用に使用されるKeyStorageを取得する
	 * @return
	 */
	public KeyStorage getPrivateExternalKeystorage(MobaFrameworkLib lib) {
		synchronized (sync_privateExternalKeyStorage) {
			if (this.privateExternalKeyStorage == null) {
				resetPrivateExternalKeystorage(lib);
			}
		}
		
		return this.privateExternalKeyStorage;
	}
	
	/**
	 * 外部ストレージ用 継承クラス内で専用に使用されるKeyStorageをリセットする（再生成する）
	 */
	public void resetPrivateExternalKeystorage(MobaFrameworkLib lib) {
		// Replaces the cached store every time it is called. Through getPrivateExternalKeystorage
		// it runs under that lock, but a direct call does not take it.
		this.privateExternalKeyStorage = createPrivateKeyStorage(lib, lib.getExternalStoragePath() + "/");
		
	}
	
	/**
	 * 個別のKeyStorage生成
	 * @param basepath 保存先のベースパス
	 * @return 生成されたKeyStorage
	 */
	private KeyStorage createPrivateKeyStorage(MobaFrameworkLib lib, String basepath) {
		// The current name is hex(MD5(packageName + deviceKey)) and the older name is
		// hex(MD5(packageName)). An empty basepath selects the internal store, and the external
		// path plus "/" selects the external one.
		KeyStorage storage = null;

		try {
			String package_name = lib.getContext().getPackageName();
			byte[] md5 = FrameworkUtility.digestMD5((package_name + lib.DeviceKey()).getBytes());
			String filename = basepath + FrameworkUtility.hexString_old(md5);
			
			// 仕様変更前ファイルのチェック
			File f = FrameworkUtility.getFile(lib.getContext(), filename);
			// Migration runs only when the new file is missing and the old one exists; the old
			// file is not deleted here.
			if (!f.isFile()) {				
				byte[] old_md5 = FrameworkUtility.digestMD5(package_name.getBytes());
				String old_filename = basepath + FrameworkUtility.hexString_old(old_md5);
				if (FrameworkUtility.getFile(lib.getContext(), old_filename).isFile()) {
					DLog.debug("old file: " + old_filename);
					
					// 仕様変更前ファイルが存在する場合は新しくStorageを作ってデータコピー
					KeyStorage old_keystorage = createKeyStorage(lib, old_filename, lib.getContext().getPackageName(), old_md5);
					// Each store uses the MD5 bytes that name its own file as its iv.
					storage = createKeyStorage(lib, filename, lib.getContext().getPackageName(), md5);
					
					old_keystorage.copyTo(storage);
					
					return storage;
				}
			}

			storage = createKeyStorage(lib, filename, lib.getContext().getPackageName(), md5);
		} catch (KeyStorageException e) {
			e.printStackTrace();

			// 読み出し時にnullチェックするのでnullは許可しておく
			storage  = null;
		}

		return storage;
	}
	
	/**
	 * Always builds the store with the package name as crypto key. On a decryption failure it
	 * rotates the file away and retries by recursion, which finds no file and creates an empty
	 * store. Other KeyStorageExceptions reach createPrivateKeyStorage, which turns them into null.
	 */
	private KeyStorage createKeyStorage(MobaFrameworkLib lib, String filename, String cryptoKey, byte[] iv) throws KeyStorageException {
		KeyStorage storage = null;
		try {
			storage = new KeyStorage(lib, filename, lib.getContext().getPackageName(), iv);
		} catch (KeyStorageDecryptoException e) {
			e.printStackTrace();
			
			// 復号に失敗した場合はファイルをrotateして再生成
			DLog.debug("rotate filename: " + filename);
			FrameworkUtility.rotateStorageFile(lib.getContext(), filename);
			
			storage = createKeyStorage(lib, filename, lib.getContext().getPackageName(), iv);
		}
		
		return storage;
	}

}
