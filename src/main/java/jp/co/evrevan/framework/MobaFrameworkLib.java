/*
 * Builds the framework from keys shipped encrypted and then serves as the one object apps reach it
 * through. createInstance decodes and decrypts the access, shared and optional nmpid keys under
 * the app signature. Only when all succeed does it build a lib holding a FrameworkConnection
 * (login and base host, UUIDs, Google account hand-over), a KeyStorageManager given the shared and
 * nmpid keys, and a GooglePlayConnection for billing. Most public methods forward to those two
 * connections. The constructor is private, so every lib comes out of createInstance with both set.
 * Device helpers read from the Context given at creation.
 */
package jp.co.evrevan.framework;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * フレームワークの中心。鍵の復号、保存領域、サーバ接続、課金接続をまとめる
 */
public class MobaFrameworkLib {
	/** 同じメーカーのアプリが共有する外部ストレージのフォルダ */
	private static final String SHARED_STORAGE_DIR = ".evrevan_framework";

	/**
	 * The task runUIThread posts to a handler's thread.
	 */
	public static interface IRunnableUIThread {
		void run();
	}

	public static class Config {
		/**
		 * Created once with the Config; the getter returns this same object each time, so settings
		 * written to it stay on it.
		 */
		private final FrameworkConnection.Config frameworkConnectionConfig = new FrameworkConnection.Config();

		public FrameworkConnection.Config getFrameworkConnectionConfig() {
			return frameworkConnectionConfig;
		}
	}

	private final Context context;
	private final boolean debug;
	private final Config config = new Config();
	private final KeyStorageManager keyStorageManager = new KeyStorageManager();
	/**
	 * Assigned only in createInstance, so it is never null on a lib that method returned.
	 */
	private FrameworkConnection frameworkConnection;
	/**
	 * Set in createInstance and replaceable through setGooglePlayConnection; every billing call
	 * below uses whatever is set at call time.
	 */
	private GooglePlayConnection googlePlayConnection;

	private MobaFrameworkLib(Context context, boolean debug) {
		this.context = context;
		this.debug = debug;
	}

	public static MobaFrameworkLib createInstance(Context context, String hostname, String accessKey_crypto, String accessKey_iv,
			String sharedKey_crypto, String sharedKey_iv, String service, String accessGroup, String signature, boolean debug) throws MobaFrameworkException {
		// Passes a null version, which the full overload checks with FrameworkUtility.empty before
		// calling setLoginVersion.
		return createInstance(context, hostname, null, accessKey_crypto, accessKey_iv, sharedKey_crypto, sharedKey_iv, service, accessGroup, signature, debug);
	}

	public static MobaFrameworkLib createInstance(Context context, String hostname, String version, String accessKey_crypto, String accessKey_iv,
			String sharedKey_crypto, String sharedKey_iv, String service, String accessGroup, String signature, boolean debug) throws MobaFrameworkException {
		// Passes empty nmpid crypto, IV and group, so the nmpid key is not decrypted and "" is
		// stored for it.
		return createInstance(context, hostname, version, accessKey_crypto, accessKey_iv, sharedKey_crypto, sharedKey_iv, "", "",
				service, accessGroup, "", signature, debug);
	}

	/**
	 * 各鍵は Base64(CryptoAES.encryptoData(鍵, signature, Base64 デコードした iv))。nmpid 鍵は空なら使わない
	 * @throws MobaFrameworkException 鍵が復号できない
	 */
	@SuppressWarnings("deprecation")
	public static MobaFrameworkLib createInstance(Context context, String hostname, String version, String accessKey_crypto, String accessKey_iv,
			String sharedKey_crypto, String sharedKey_iv, String nmpidKey_crypto, String nmpidKey_iv,
			String service, String accessGroup, String nmpidaccessGroup, String signature, boolean debug) throws MobaFrameworkException {
		// Runs before decryption so the DLog calls inside decryptKey come after init.
		DLog.init(context);
		// Any failing key throws error 5 here, before a lib object exists, so no half-built lib is
		// returned.
		String accessKey = decryptKey(accessKey_crypto, accessKey_iv, signature);
		String sharedKey = decryptKey(sharedKey_crypto, sharedKey_iv, signature);
		String nmpidKey = FrameworkUtility.empty(nmpidKey_crypto) ? "" : decryptKey(nmpidKey_crypto, nmpidKey_iv, signature);

		// The connection is created first because the setters below and the KeyStorageManager
		// calls need it.
		MobaFrameworkLib lib = new MobaFrameworkLib(context, debug);
		lib.frameworkConnection = new FrameworkConnection(lib);
		lib.frameworkConnection.setLoginHostPath(hostname);
		if (!FrameworkUtility.empty(version)) {
			lib.frameworkConnection.setLoginVersion(version);
		}
		lib.frameworkConnection.setAccessKey(accessKey);
		lib.keyStorageManager.setSharedKeychain(lib, sharedKey, service, accessGroup);
		lib.keyStorageManager.setNmpidKeychain(lib, nmpidKey, service, nmpidaccessGroup);
		lib.googlePlayConnection = new GooglePlayConnection(lib);
		// FrameworkConnection syncs the web view's cookies through CookieSyncManager
		CookieSyncManager.createInstance(context);
		return lib;
	}

	private static String decryptKey(String crypto, String iv, String signature) throws MobaFrameworkException {
		try {
			// Both strings are Base64-decoded first; the signature string is then hashed into the
			// AES key by CryptoAES.
			byte[] key = CryptoAES.decryptoData(Base64.decode(crypto, Base64.DEFAULT), signature, Base64.decode(iv, Base64.DEFAULT));
			// A null from CryptoAES (wrong signature, bad padding, IV not 16 bytes) falls through
			// to error 5.
			if (key != null) {
				return new String(key, "UTF-8");
			}
		} catch (Exception e) {
			// Bad Base64 or null input also lands here and ends in error 5.
			DLog.debug("decrypt key failed: " + e);
		}
		throw new MobaFrameworkException(5);
	}

	public Config getConfig() {
		return config;
	}

	public KeyStorageManager getKeyStorageManager() {
		return keyStorageManager;
	}

	public Context getContext() {
		return context;
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	/** 見つからなければ null */
	public PackageInfo getPackageInfo() {
		try {
			// Flag 0 fetches no extra data, so the result has no signatures.
			return context.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			DLog.error(e);
			return null;
		}
	}

	/** 端末ごとの鍵 (ANDROID_ID) */
	public String DeviceKey() {
		// Reads ANDROID_ID and turns null into "", so callers always get a string.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** 外部ストレージ上のこのアプリのフォルダ */
	public String getExternalStoragePath() {
		// For package p this is <external storage>/Android/data/p; it follows the app, unlike the
		// shared folder below.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName()).getPath();
	}

	/** 外部ストレージ上の、メーカーのアプリが共有するフォルダ */
	public String getExternalSharedStoragePath() {
		// The same path for every app using this framework on the device, since the folder name is
		// fixed.
		return new File(Environment.getExternalStorageDirectory(), SHARED_STORAGE_DIR).getPath();
	}

	public boolean isDebugMode() {
		return debug;
	}

	/** UI スレッド (handler が null ならメインスレッド) で実行する */
	public void runUIThread(Handler handler, final IRunnableUIThread runnable) {
		// Without a handler, each call makes a new one on the main looper.
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		// Always posts, even when already on that thread, so the task runs later, not inline.
		handler.post(new Runnable() {
			@Override
			public void run() {
				runnable.run();
			}
		});
	}

	public String getLOCALE() {
		// Locale.toString form, e.g. "en_US" or "ja_JP", or just "en" when no country is set.
		return Locale.getDefault().toString();
	}

	/** パッケージがインストールされていて、その署名 (Signature.toCharsString) が一致するか */
	public boolean isMatchSignaturePackageName(String packageName, String signature) {
		try {
			// GET_SIGNATURES is needed, since flag 0 would return no signatures to compare.
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info.signatures != null) {
				for (Signature s : info.signatures) {
					// toCharsString gives lowercase hex of the certificate, and equals is
					// case-sensitive, so an uppercase hex string never matches; a package signed
					// with bytes parsed from the same hex matches.
					if (s.toCharsString().equals(signature)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A package that is not installed gives false rather than an exception.
			DLog.debug("package not found: " + packageName);
		}
		return false;
	}

	/** Google アカウントの選択画面を結果付きで起動する */
	@SuppressWarnings("deprecation")
	public void showAccountPicker(Activity activity, String title, int requestCode) {
		// Offers only "com.google" accounts; the pick comes back to the activity's
		// onActivityResult under requestCode, with the name in AccountManager.KEY_ACCOUNT_NAME.
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, title, null, null, null);
		activity.startActivityForResult(intent, requestCode);
	}

	// ---- FrameworkConnection

	public FrameworkConnection getFrameworkConnection() {
		return frameworkConnection;
	}

	public void setBaseHostPath(String hostpath) {
		frameworkConnection.setBaseHostPath(hostpath);
	}

	public String getBaseHostPath() {
		return frameworkConnection.getBaseHostPath();
	}

	public void addFrameworkSite(String url) {
		frameworkConnection.addFrameworkSite(url);
	}

	/**
	 * Throws MobaFrameworkException, which callers must handle, as well as returning success as a
	 * boolean.
	 */
	public boolean setupBaseHostPath() throws MobaFrameworkException {
		return frameworkConnection.setupBaseHostPath();
	}

	public String getUUID() {
		return frameworkConnection.getUUID();
	}

	public String getSharedUUID() {
		return frameworkConnection.getSharedUUID();
	}

	public String getNmpidUUID() {
		return frameworkConnection.getNmpidUUID();
	}

	public String resetUUID() {
		return frameworkConnection.resetUUID();
	}

	public MobaFrameworkData authnationGoogleAccountByUUID(String account) throws MobaFrameworkException {
		return frameworkConnection.authnationGoogleAccountByUUID(account);
	}

	public MobaFrameworkData authnationUUIDByGooleAccount(String account) throws MobaFrameworkException {
		return frameworkConnection.authnationUUIDByGooleAccount(account);
	}

	public int isRegistedGoogleAccountHandoverCode(String account) {
		return frameworkConnection.isRegistedGoogleAccountHandoverCode(account);
	}

	public int unregistGoogleAccountHandover(String account) {
		return frameworkConnection.unregistGoogleAccountHandover(account);
	}

	// ---- GooglePlayConnection

	public GooglePlayConnection getGooglePlayConnection() {
		return googlePlayConnection;
	}

	/**
	 * Replaces the connection for every billing call below; this method does not unbind the old
	 * one.
	 */
	public void setGooglePlayConnection(GooglePlayConnection connection) {
		this.googlePlayConnection = connection;
	}

	public Map<String, FWProductInfo> pullItemListFromServer(String item_type) throws MobaFrameworkException {
		return googlePlayConnection.pullItemListFromServer(item_type);
	}

	public void requestProductInfo(Map<String, FWProductInfo> item_list, ICallbackRequestProductInfo callback) throws FWBillingServiceException {
		googlePlayConnection.requestProductInfo(item_list, callback);
	}

	public void startBillingByProduct(StartBillingActivity activity, FWProductInfo info, ICallbackStartBilling callback) {
		googlePlayConnection.startBillingByProduct(activity, info, callback);
	}

	/**
	 * The billing activity's onActivityResult must be passed here for the purchase to be read and,
	 * through consumeCallback, consumed.
	 */
	public boolean onActivityResultByBilling(int requestCode, int resultCode, Intent data, ICallbackPaymentProduct callback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		return googlePlayConnection.onActivityResultByBilling(requestCode, resultCode, data, callback, consumeCallback);
	}

	public void unbindGoogleService(ICallbackConnection callback) {
		googlePlayConnection.unbindService(callback);
	}

	/**
	 * Can throw FWBillingServiceException; with the store not bound, failures reach the callback,
	 * as the Unity side's onRestoreNumBindServiceFailed shows.
	 */
	public void restoreItemNum(ICallbackRestorePaymentNum callback) throws FWBillingServiceException {
		googlePlayConnection.restoreItemNum(callback);
	}

	public void restorePayments(ICallbackRestore callback, ICallbackConsumePurchase consumeCallback, boolean force_restore) throws MobaFrameworkException {
		googlePlayConnection.restorePayments(callback, consumeCallback, force_restore);
	}

	public void restoreProduct(FWProductInfo product, ICallbackRestore callback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		googlePlayConnection.restoreProduct(product, callback, consumeCallback);
	}
}
