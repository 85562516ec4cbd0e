/*
 * Handles the app's traffic with its own framework server: it keeps identifiers for the device,
 * resolves the server base address, signs and encrypts requests, and loads WebViews with the right
 * headers and cookies. A shared Config holds the hosts, access key, cookies and the list of
 * framework-site prefixes; the setters change it in place. Outgoing URLs are checked against that
 * prefix list. Only matching URLs get the identifier header, an IV header and a request hash, and
 * only their responses can be decrypted. Module/page requests and WebView loads first resolve the
 * base host through the login host if it is not set yet.
 */
package jp.co.evrevan.framework;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpException;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameworkConnection {
	/**
	 * Parcelable settings. The Parcel constructor must read the fields in exactly the order
	 * writeToParcel writes them: base host, debug social id, login host, login version, access
	 * key, and then one Bundle holding the cookie map and the target URL list. Changing the order
	 * on one side only would misread every later field.
	 */
	public static class Config implements Parcelable{
		private String	baseHostPath;
		private int debugSocialId;
		private String loginHostPath;
		private String loginVersion;
		private String serverAccessKey;
		/**
		 * Cookies pushed into WebKit for framework hosts by setCookieToWebkit, keyed by cookie
		 * name.
		 */
		private HashMap<String, String> cookie = new HashMap<String, String>();
		/**
		 * URL prefixes that count as framework sites. Access is synchronized on the list itself.
		 * addFrameworkSite appends without checking for duplicates.
		 */
		private ArrayList<String> targetUrlList = new ArrayList<String>();
		Config() {
		}
		private Config(Parcel source) {
			baseHostPath = source.readString();
			debugSocialId = source.readInt();
			loginHostPath = source.readString();
			loginVersion = source.readString();
			serverAccessKey = source.readString();
			Bundle b = source.readBundle();
			cookie = (HashMap<String, String>) b.getSerializable("cookie");
			targetUrlList = (ArrayList<String>) b.getSerializable("targetUrlList");
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(baseHostPath);
			dest.writeInt(debugSocialId);
			dest.writeString(loginHostPath);
			dest.writeString(loginVersion);
			dest.writeString(serverAccessKey);
			Bundle b = new Bundle();
			b.putSerializable("cookie", cookie);
			b.putSerializable("targetUrlList", targetUrlList);
			dest.writeBundle(b);
		}
		public static final Parcelable.Creator<Config> CREATOR = new Creator<Config>() {
			@Override
			public Config[] newArray(int size) {
				return new Config[size];
			}
			@Override
			public Config createFromParcel(Parcel source) {
				return new Config(source);
			}
		};
	}
	/**
	 * Source of key storages, the package info, the debug flag and the UI-thread runner.
	 */
	private MobaFrameworkLib 	parent;
	/**
	 * Cached identifiers. An empty value means the last lookup failed, so the next getter call
	 * tries the storages again.
	 */
	private String uuid;
	private String shared_uuid;
	private String nmpid_uuid;
	/**
	 * Held by reference, so every setter below also changes the Config seen by anyone else holding
	 * it.
	 */
	private Config config;

	
	public FrameworkConnection(MobaFrameworkLib parent) {
		this(parent, parent.getConfig().getFrameworkConnectionConfig());
	}
	public FrameworkConnection(MobaFrameworkLib parent, Config config) {
		this.parent = parent;
		this.config = config;
	}
	public Config getConfig() {
		return this.config;
	}
	/**
	 * Returns the app identifier, looking in order at the private storage, the external backup
	 * storage and then the shared identifier, and caching the first non-empty value. When only the
	 * backup or the shared value is found, it is written back to both private storages so the next
	 * run finds it at once. If external storage is not writable or a storage fails, the result is
	 * "" and nothing is cached. An empty shared value ends in IllegalStateException.
	 */
	public String getUUID() {
		if(FrameworkUtility.empty(this.uuid)) {
			try {
				if(!FrameworkUtility.isWritableExternalStorage()) {
					throw new KeyStorageException("can't write external storage");
				}
				KeyStorage pri_storage = parent.getKeyStorageManager().getPrivateKeystorage(parent);
				KeyStorage bkup_storage = parent.getKeyStorageManager().getPrivateExternalKeystorage(parent);
				// get uuid
				String uuid = FrameworkUtility.empty(pri_storage) ? "" : pri_storage.get("_app_uuid");
				DLog.debug("get uuid: " + uuid);
				DLog.debug("    filename: " + (FrameworkUtility.empty(pri_storage) ? "(null)": pri_storage.getFilename()));
				DLog.debug("    filename bkup: " + (bkup_storage == null ? "(null)": bkup_storage.getFilename()));
				if(FrameworkUtility.empty(uuid)) {
					uuid = FrameworkUtility.empty(bkup_storage) ? "" : bkup_storage.get("_app_uuid");
					if(FrameworkUtility.empty(uuid)) {
						// shared uuid can't empty;
						uuid = getSharedUUID();
						DLog.debug("get shared uuid: " + uuid);
						if(FrameworkUtility.empty(uuid)) {
							throw new IllegalStateException("can't get UUID");
						}
					}
					if(!FrameworkUtility.empty(pri_storage)) pri_storage.set("_app_uuid", uuid);
					if(!FrameworkUtility.empty(bkup_storage)) bkup_storage.set("_app_uuid", uuid);
					DLog.debug("uuid reset " + uuid);
				}
				this.uuid = uuid;
			} catch (KeyStorageException e) {
				e.printStackTrace();
				this.uuid = "";
			}
		}
		return uuid;
	}
	/**
	 * Looks up "_uuid" in the shared storage. If that is empty, it takes "_nmpid_uuid" from the
	 * nmpid storage. If that is still empty, it generates a random UUID and stores it only in the
	 * shared storage. A value taken from the nmpid storage is returned but not copied into the
	 * shared storage. A KeyStorageException leaves "" cached.
	 */
	public String getSharedUUID() {
		if(shared_uuid == null || shared_uuid.equals("")) {
			try {
				if(!FrameworkUtility.isWritableExternalStorage()) {
					throw new KeyStorageException("can't write external storage");
				}
				//Shared
				KeyStorage storage = parent.getKeyStorageManager().getSharedKeystorage(parent);
				shared_uuid = storage.get("_uuid");
				DLog.debug("******nmpid getSharedUUID shared_uuid: " + shared_uuid);
				if(FrameworkUtility.empty(shared_uuid)) {
					//nmpid
					KeyStorage nmpidstorage = parent.getKeyStorageManager().getNmpidKeystorage(parent);
					//共有フォルダになければnmpidで作成する
					if (null != nmpidstorage) {
						shared_uuid = nmpidstorage.get("_nmpid_uuid");
						DLog.debug("******nmpid getSharedUUID nmpid_uuid: " + shared_uuid);
					}

					if(FrameworkUtility.empty(shared_uuid)) {
						DLog.debug("uuid regenerate");
						shared_uuid = UUID.randomUUID().toString();
						storage.set("_uuid", shared_uuid);
						DLog.debug("******nmpid create getSharedUUID shared_uuid: " + shared_uuid);
					}
				}
			} catch (KeyStorageException e) {
				e.printStackTrace();
				shared_uuid = "";
			}
		}
		return shared_uuid;
	}
	/**
	 * Mirror of getSharedUUID with the two sources swapped: nmpid storage first, then the shared
	 * "_uuid". A new random UUID is generated and saved only when an nmpid storage exists. Without
	 * one, and with an empty shared value, the field keeps whatever the shared lookup gave.
	 */
	public String getNmpidUUID() {
		if (null == nmpid_uuid || nmpid_uuid.equals("")) {
			try {
				if(!FrameworkUtility.isWritableExternalStorage()) {
					throw new KeyStorageException("can't write external storage");
				}

				KeyStorage nmpidstorage = parent.getKeyStorageManager().getNmpidKeystorage(parent);
				if (null != nmpidstorage) {
					nmpid_uuid = nmpidstorage.get("_nmpid_uuid");
				} else {
					nmpid_uuid = null;
				}
				DLog.debug("******nmpid getNmpidUUID nmpiduuid: " + nmpid_uuid);

				if (FrameworkUtility.empty(nmpid_uuid)) {
					//nmpidのuuidが取得できなければshareduuidを設定する
					nmpid_uuid = parent.getKeyStorageManager().getSharedKeystorage(parent).get("_uuid");
					DLog.debug("**********nmpid getNmpidUUID shareduuid: " + nmpid_uuid);
					if (FrameworkUtility.empty(nmpid_uuid) && null != nmpidstorage) {
						DLog.debug("nmpid uuid regenerate");
						nmpid_uuid = UUID.randomUUID().toString();
						nmpidstorage.set("_nmpid_uuid", nmpid_uuid);
						DLog.debug("******nmpid create getNmpidUUID nmpiduuid_n: " + nmpid_uuid);
					}
				}
			} catch (KeyStorageException e) {
				e.printStackTrace();
				nmpid_uuid = "";
			}
		}
		return nmpid_uuid;
	}
	/**
	 * Replaces the app identifier in both private storages with a fresh random UUID and caches it.
	 * The debug call to getUUID afterward returns the cached value and does not read the storages
	 * again. A storage failure leaves "" as the identifier.
	 */
	public String resetUUID() {
		KeyStorage storage = parent.getKeyStorageManager().getPrivateKeystorage(parent);
		KeyStorage bkup_storage = parent.getKeyStorageManager().getPrivateExternalKeystorage(parent);
		DLog.debug("reset uuid");
		try {
			String reset_uuid = UUID.randomUUID().toString();
			if(!FrameworkUtility.empty(storage)) storage.set("_app_uuid", reset_uuid);
			if(!FrameworkUtility.empty(bkup_storage)) bkup_storage.set("_app_uuid", reset_uuid);
			this.uuid = reset_uuid;
			DLog.debug("storage: " + (FrameworkUtility.empty(storage) ? "(null)" : storage.getFilename()));
			DLog.debug("reset uuid: new uuid: " + reset_uuid);
			DLog.debug("reset uuid: new uuid from storage: " + (FrameworkUtility.empty(storage) ? "(null)" : storage.get("_app_uuid")));
			DLog.debug("reset uuid: get uuid: " + getUUID());
		} catch (KeyStorageException e) {
			e.printStackTrace();
			this.uuid = "";
		}
		return this.uuid;
	}
	/**
	 * The access key serves as the encryption key for request payloads and header identifiers, and
	 * it also prefixes the request hash. Set it before any request to a framework site.
	 */
	public void setAccessKey(String accessKey) {
		this.config.serverAccessKey = accessKey;
	}
	/**
	 * Outside debug mode the id is forced to 0, so makeAccessHeaders leaves out the debug header
	 * and setCookieToWebkit sends an empty social_id cookie.
	 */
	public void setDebugSocialId(int social_id) {
		if(this.parent.isDebugMode()) {
			this.config.debugSocialId = social_id;
		} else {
			this.config.debugSocialId = 0;
		}
	}
	public int getDebugSocialId() {
		return this.config.debugSocialId;
	}
	/**
	 * Builds the headers sent to framework sites. X-Evrevan-header carries getHeaderJson's output
	 * and can be "" when no app identifier is available. The debug social id header is added only
	 * for ids above 0.
	 */
	public Map<String, String> makeAccessHeaders() {
		String base64_json = getHeaderJson();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Evrevan", "1");
		headers.put("X-Evrevan-header", base64_json);
		if(this.config.debugSocialId > 0) {
			headers.put("X-Evrevan-Debug-Social-Id", this.config.debugSocialId + "");
		}
		return headers;
	}
	/**
	 * The login host is also registered as a framework site, so the call to it and any WebView
	 * load under it get the access headers.
	 */
	public void setLoginHostPath(String hostpath) {
		DLog.debug("login host: " + hostpath);
		this.config.loginHostPath = hostpath;
		addFrameworkSite(hostpath);
	}
	public void setLoginVersion(String version) {
		this.config.loginVersion = version;
	}
	/**
	 * framework siteとして設定する
	 * @param hostpath
	 */
	public void setBaseHostPath(String hostpath) {
		this.config.baseHostPath = hostpath;
		addFrameworkSite(hostpath);
	}
	/**
	 * URLs are matched by prefix in checkingTargetHostUrl, so a host path covers every URL that
	 * begins with it.
	 */
	public void addFrameworkSite(String url) {
		synchronized (this.config.targetUrlList) {
			this.config.targetUrlList.add(url);
		}
	}
	public String getBaseHostPath() {
		return this.config.baseHostPath;
	}
	public void setCookie(String key, String value) {
		this.config.cookie.put(key, value);
	}
	public String getCookie(String key) {
		return this.config.cookie.get(key);
	}

	/**
	 * True once a non-empty base host is stored, whether it came from setBaseHostPath,
	 * setupBaseHostPath or setupBaseHostPathFromLoginHost.
	 */
	public boolean isSetupedBaseHost() {
		return !FrameworkUtility.empty(this.config.baseHostPath);
	}
	/**
	 * Resolves the base host once. If it is already set, the method returns true with no network
	 * call. Otherwise the login host is required (code 2), and the login version defaults to the
	 * package versionName. The method GETs the login host with "version" and stores the JSON "url"
	 * through setBaseHostPath, which also registers it as a framework site. An empty "url" throws
	 * code 1 with the text "errorcode:errormessage", for example "3:closed". HTTP or JSON
	 * failures, including a missing "url" key, fall through to a plain code 1. Every path ends in
	 * true or an exception.
	 */
	public boolean setupBaseHostPath() throws MobaFrameworkException {
		if(!isSetupedBaseHost()) {
			if(FrameworkUtility.empty(this.config.loginHostPath)) {
				throw new MobaFrameworkException(2);
			}
			if(this.config.loginVersion == null || this.config.loginVersion.equals("")) {
				PackageInfo info = parent.getPackageInfo();
				this.config.loginVersion = info.versionName;
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("version", this.config.loginVersion);
			FWHttpResponse res = new FWHttpResponse();
			try {
				byte[] data = FWHttpConnection.fetchRequest(this.config.loginHostPath, params, "GET", null, null, res);
				JSONObject json = new JSONObject(new String(data));
				DLog.debug(new String(data) + " / " + data.length);
				String url = json.getString("url");
				if(FrameworkUtility.empty(url)) {
					int errorcode = json.optInt("errorcode");
					String errormessage = json.optString("errormessage");
					throw new MobaFrameworkException(1, String.valueOf(errorcode) + ":" + errormessage);
				} else {
					DLog.debug("set basehost path: " + url);
					setBaseHostPath(url);
					return true;
				}
			} catch (FWHttpException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			throw new MobaFrameworkException(1);
		}
		return true;
	}
	/**
	 * Uses the login host itself as the base host, with no network call. This does not register a
	 * framework site; setLoginHostPath already registered the login host if it was set through it.
	 */
	public boolean setupBaseHostPathFromLoginHost() {
		this.config.baseHostPath = this.config.loginHostPath;
		return true;
	}
	public MobaFrameworkData authnationKeywordByUUID(String keyword, String password, boolean force) throws MobaFrameworkException {
		return authnationKeywordByUUID(keyword, password, Define.REGIST_TYPE_OTHERS, force);
	}
	/**
	 * Sends keyword, password, type, force and result in one JSON body. The body is encrypted with
	 * the access key and a fresh IV and posted as "key" to auth_registkey, with the IV Base64-URL
	 * encoded as "iv". The server needs that same IV to decrypt. A JSONException returns an empty
	 * MobaFrameworkData with no request made.
	 */
	public MobaFrameworkData authnationKeywordByUUID(String keyword, String password, int type, boolean force) throws MobaFrameworkException {
		byte[] iv = CryptoAES.generateIV();
		JSONObject json = new JSONObject();
		try {
			json.put("key", keyword);
			json.put("pass", password);
			json.put("type", type + "");
			json.put("result", "1");
			json.put("force", FrameworkUtility.booleanToString(force));
		} catch (JSONException e) {
			e.printStackTrace();
			return new MobaFrameworkData();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("key", encrypt(json, iv));
		params.put("iv", FrameworkUtility.encodeBase64Url(iv));
		byte[] ret = requestPost("auth", "registkey", params, null);
		return new MobaFrameworkData(ret);
	}
	public MobaFrameworkData authnationUUIDByKeyword(String keyword, String password) throws MobaFrameworkException {
		return authnationUUIDByKeyword(keyword, password, Define.REGIST_TYPE_OTHERS);
	}
	/**
	 * Same encrypted-body scheme as authnationKeywordByUUID, without the force flag, posted to
	 * auth_registuuid.
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String keyword, String password, int type) throws MobaFrameworkException {
		byte[] iv = CryptoAES.generateIV();
		JSONObject json = new JSONObject();
		try {
			json.put("key", keyword);
			json.put("pass", password);
			json.put("result", "1");
			json.put("type", type + "");
		} catch (JSONException e) {
			e.printStackTrace();
			return new MobaFrameworkData();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("key", encrypt(json, iv));
		params.put("iv", FrameworkUtility.encodeBase64Url(iv));
		byte[] ret = requestPost("auth", "registuuid", params, null);
		return new MobaFrameworkData(ret);
	}
	/**
	 * Returns 1 when the server's data is enabled and the server's return code otherwise. -999
	 * marks a local failure, either building the JSON or a MobaFrameworkException from the
	 * request.
	 */
	public int isRegistedHandoverCode(String type_str, String handover_code) {
		byte[] iv = CryptoAES.generateIV();
		JSONObject json = new JSONObject();
		try {
			json.put("handover_code", handover_code);
			json.put("result", "1");
			json.put("type", type_str);
		} catch (JSONException e) {
			e.printStackTrace();
			return -999;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("key", encrypt(json, iv));
		params.put("iv", FrameworkUtility.encodeBase64Url(iv));
		byte[] ret;
		try {
			ret = requestPost("auth", "isregistedhandover", params, null);
		} catch (MobaFrameworkException e) {
			e.printStackTrace();
			return -999;
		}
		MobaFrameworkData retData = new MobaFrameworkData(ret);
		return retData.isEnable ? 1 : retData.returnCode;
	}
	/**
	 * Same request shape as isRegistedHandoverCode, posted to auth_unregisthandovercode. It
	 * returns the server return code, or -999 for a local failure.
	 */
	public int unregistHandoverCode(String type_str, String handover_code) {
		byte[] iv = CryptoAES.generateIV();
		JSONObject json = new JSONObject();
		try {
			json.put("handover_code", handover_code);
			json.put("result", "1");
			json.put("type", type_str);
		} catch (JSONException e) {
			e.printStackTrace();
			return -999;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("key", encrypt(json, iv));
		params.put("iv", FrameworkUtility.encodeBase64Url(iv));
		byte[] ret;
		try {
			ret = requestPost("auth", "unregisthandovercode", params, null);
		} catch (MobaFrameworkException e) {
			e.printStackTrace();
			return -999;
		}
		MobaFrameworkData retData = new MobaFrameworkData(ret);
		return retData.returnCode;
	}
	/**
	 * Keyword and password are MD5 digests of the account with different prefixes and fixed
	 * suffixes, so the same account always maps to the same pair. Changing either string would cut
	 * accounts off from the codes already registered.
	 */
	private String makeGoogleAccountKeyword(String account) {
		return FrameworkUtility.digestMD5String("GoogleAccount:" + account + "<google-keyword-salt>");
	}
	private String makeGoogleAccountPassword(String account) {
		return FrameworkUtility.digestMD5String("GoogleAccountPass:" + account + "<google-password-salt>");
	}
	/**
	 * Registers with force set to true and the Google-account type.
	 */
	public MobaFrameworkData authnationGoogleAccountByUUID(String account) throws MobaFrameworkException {
		String keyword = makeGoogleAccountKeyword(account);
		String password = makeGoogleAccountPassword(account);
		return authnationKeywordByUUID(keyword, password, Define.REGIST_TYPE_GOOGLE_ACCOUNT, true);
	}
	public MobaFrameworkData authnationUUIDByGooleAccount(String account) throws MobaFrameworkException {
		String keyword = makeGoogleAccountKeyword(account);
		String password = makeGoogleAccountPassword(account);
		return authnationUUIDByKeyword(keyword, password, Define.REGIST_TYPE_GOOGLE_ACCOUNT);
	}
	public int isRegistedGoogleAccountHandoverCode(String account) {
		String keyword = makeGoogleAccountKeyword(account);
		String password = makeGoogleAccountPassword(account);
		// The handover code joins the derived keyword and password with "-". The unregister method
		// below builds it the same way, and the two must stay identical.
		String handover_code = keyword + "-" + password;
		return isRegistedHandoverCode(Define.REGIST_TYPE_GOOGLE_ACCOUNT_STR, handover_code);
	}
	public int unregistGoogleAccountHandover(String account) {
		String keyword = makeGoogleAccountKeyword(account);
		String password = makeGoogleAccountPassword(account);
		String handover_code = keyword + "-" + password;
		return unregistHandoverCode(Define.REGIST_TYPE_GOOGLE_ACCOUNT_STR, handover_code);
	}

	public byte[] requestGet(String module, String page, Map<String, Object> params, FWHttpResponse res) throws MobaFrameworkException {
		return _fetchRequest(module, page, params, res, "GET", null);
	}
	public byte[] requestGet(String url, Map<String, Object> params, FWHttpResponse res) {
		return _fetchRequest(url, params, res, "GET", null);
	}
	public void requestGetCallback(String module, String page, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener) throws MobaFrameworkException {
		_fetchRequest(module, page, params, res, "GET", listener);
	}
	public void requestGetCallback(String url, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener) {
		_fetchRequest(url, params, res, "GET", listener);
	}
	/**
	 * Turns module and page into "<base>/?f=module_page" after making sure the base host is
	 * resolved. setupBaseHostPath can block on the network and can throw.
	 */
	private byte[] _fetchRequest(String module, String page, Map<String, Object> params, FWHttpResponse res, String method, IFWHttpRequestListener listener) throws MobaFrameworkException {
		if(setupBaseHostPath()) {
			String url = makeUrl(module, page, null, this.config.baseHostPath);
			return _fetchRequest(url, params, res, method, listener);
		} else {
			return null;
		}
	}
	/**
	 * Only URLs under a registered framework site get the access headers, the IV header and the
	 * request hash. Their responses may be encrypted too. Other URLs are sent with no extra
	 * headers, and their bodies are returned unchanged. On FWHttpException the exception is stored
	 * in res when res is given, and null is returned.
	 */
	private byte[] _fetchRequest(String url, Map<String, Object> params, FWHttpResponse res, String method, IFWHttpRequestListener listener) {
		Map<String, String> headers = new HashMap<String, String>();
		byte[] iv = new byte[]{};
		boolean send_crypt = false;
		if(!FrameworkUtility.empty(checkingTargetHostUrl(url))) {
			headers = makeAccessHeaders();
			iv = CryptoAES.generateIV();
			String base64_iv = FrameworkUtility.encodeBase64(iv);
			String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
			Random r = new Random();
			int r1 = r.nextInt(64);
			int r2 = r.nextInt(64);
			// insert a random character after the 2nd and after the 14th character
			base64_iv = base64_iv.substring(0, 2) + table.charAt(r1) + base64_iv.substring(2, 14) + table.charAt(r2) + base64_iv.substring(14, 22);
			headers.put("X-Evrevan-mobile", base64_iv);
			
			// The secret is a digest of a fresh random IV. makeValidateRequestHash appends it to
			// the hash, so it travels in X-Evrevan-base together with the hash.
			String secret = FrameworkUtility.digestMD5String(CryptoAES.generateIV()); 
			String digest = makeValidateRequestHash(url, params, getConfig().serverAccessKey, secret);
			headers.put("X-Evrevan-base", digest);

			DLog.debug("request secret: " + secret);
			DLog.debug("request hash: " + digest);
			send_crypt = true;
		}
		byte[] ret = null;
		try {
			ret = FWHttpConnection.fetchRequest(url, params, method, headers, null, res, listener);
			// An encrypted response starts with a 16-byte prefix whose first 6 bytes read
			// "MODE=1". Only the bytes after the prefix are decrypted, using the access key and
			// the same IV sent in X-Evrevan-mobile. For example, a 100-byte response yields an
			// 84-byte body to decrypt. Responses shorter than 16 bytes, or with a different
			// prefix, are returned as received.
			if(send_crypt && ret.length >= 16) {
				byte[] b_header = new byte[6];
				System.arraycopy(ret, 0, b_header, 0, b_header.length);
				String header = new String(b_header);
				if(header.equals("MODE=1")) {
					byte[] b_body = new byte[ret.length - 16];
					System.arraycopy(ret, 16, b_body, 0, b_body.length);
					ret = CryptoAES.decryptoData(b_body, this.config.serverAccessKey, iv);
				}
			}
		} catch (FWHttpException e) {
			e.printStackTrace();
			if(res != null) res.setException(e);
			ret = null;
		}
		return ret;
	}
	public byte[] requestPost(String module, String page, Map<String, Object> params, FWHttpResponse res) throws MobaFrameworkException {
		return _fetchRequest(module, page, params, res, "POST", null);
	}
	public void requestPostCallback(String module, String page, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener) throws MobaFrameworkException {
		_fetchRequest(module, page, params, res, "POST", listener);
	}
	public byte[] requestPost(String url, Map<String, Object> params, FWHttpResponse res) {
		return _fetchRequest(url, params, res, "POST", null);
	}
	public void requestPostCallback(String url, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener) {
		_fetchRequest(url, params, res, "POST", listener);
	}
	public byte[] requestMultiPost(String module, String page, Map<String, Object> params, FWHttpResponse res) throws MobaFrameworkException {
		return _fetchRequest(module, page, params, res, "POST-MULTI", null);
	}
	public byte[] requestMultiPost(String url, Map<String, Object> params, FWHttpResponse res) {
		return _fetchRequest(url, params, res, "POST-MULTI", null);
	}
	public void requestMultiPostCallback(String module, String page, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener) throws MobaFrameworkException {
		_fetchRequest(module, page, params, res, "POST-MULTI", listener);
	}
	public void requestMultiPostCallback(String url, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener) {
		_fetchRequest(url, params, res, "POST-MULTI", listener);
	}
	/**
	 * WebViewをFramework設定に沿わせる
	 * 設定前にsetupBaseHostPathを呼んでいない場合、内部でsetupBaseHostPathを呼び出す
	 * @param webView
	 * @param module
	 * @param page
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(final WebView webView, String module, String page) throws MobaFrameworkException {
		loadWebView(webView, module, page, new HashMap<String, String>());
	}
	/**
	 * WebViewをFramework設定に沿わせる
	 * 設定前にsetupBaseHostPathを呼んでいない場合、内部でsetupBaseHostPathを呼び出す
	 * @param webView
	 * @param module
	 * @param page
	 * @param params
	 * @throws MobaFrameworkException 
	 */
	public void loadWebView(final WebView webView, final String module, final String page, final Map<String, String> params) throws MobaFrameworkException {
		if(this.isSetupedBaseHost()) {
			String url = this.makeUrl(module, page, params, this.config.baseHostPath);
			loadWebView(webView, url);
		} else {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... _params) {
					try {
						if(setupBaseHostPath()) {
							String url = makeUrl(module, page, params, config.baseHostPath);
							loadWebView(webView, url);
						}
					} catch (MobaFrameworkException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}
	/**
	 * WebViewをFramework設定に沿わせる
	 * 設定前にsetupBaseHostPathを呼んでいない場合、内部でsetupBaseHostPathを呼び出す
	 * @param webView
	 * @param url
	 * @throws MobaFrameworkException 
	 */
	public void loadWebView(final WebView webView, String url) throws MobaFrameworkException {
		loadWebView(webView, url, false);
	}
	/**
	 * Headers and cookies are added only when the URL falls under a framework site. The cookies
	 * are written on the calling thread, while loadUrl is posted through parent.runUIThread using
	 * the WebView's handler. isAsyncTasking is true only when called from the background task. If
	 * the base host is still unset then, the method throws code 4 rather than starting another
	 * task, which stops an endless chain of tasks.
	 */
	private void loadWebView(final WebView webView, final String url, boolean isAsyncTasking) throws MobaFrameworkException {
		if(this.isSetupedBaseHost()) {
			String target = checkingTargetHostUrl(url);
			final Map<String, String> additionalHttpHeaders;
			if(!FrameworkUtility.empty(target)) {
				DLog.debug("set header and cookie");
				additionalHttpHeaders = this.makeAccessHeaders();
				setCookieToWebkit(target);
			} else {
				DLog.debug("no header to host: " + url);
				additionalHttpHeaders = new HashMap<String, String>();
			}
			DLog.debug("load webview " + url);
			parent.runUIThread(webView.getHandler(), new MobaFrameworkLib.IRunnableUIThread(){
				@Override
				public void run() {
					webView.loadUrl(url, additionalHttpHeaders);
				}
			});
		} else {
			if(isAsyncTasking) {
				throw new MobaFrameworkException(4);
			}
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if(setupBaseHostPath()) {
							loadWebView(webView, url, true);
						}
					} catch (MobaFrameworkException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}
	/**
	 * For example, host "H", module "auth", page "registkey" and params {a: "1"} give
	 * "H/?f=auth_registkey&a=1".
	 */
	private String makeUrl(String module, String page, Map<String, String> params, String hostname) {
		String param = makeParam(params);
		String url = hostname + "/?f=" + module + "_" + page + param;
		return url;
	}
	/**
	 * Each entry becomes "&key=value" with key and value URL-encoded in UTF-8, in the map's
	 * iteration order. A null value is encoded as the text "null". An entry whose encoding fails
	 * still leaves its "&".
	 */
	private String makeParam(Map<String, String> params) {
		if(params == null || params.size() == 0) return "";
		StringBuilder param_str = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, String> e = iterator.next();
			param_str.append("&");
			try {
				param_str.append(URLEncoder.encode(e.getKey(), "utf-8"));
				param_str.append("=");
				param_str.append(URLEncoder.encode(String.valueOf(e.getValue()), "utf-8"));
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
		return param_str.toString();
	}
	
	/**
	 * Stores social_id in the config's cookie map: the debug id in debug mode when it is above 0,
	 * and "" otherwise. Because the map keeps the value, a stale debug id is overwritten on every
	 * load. It then writes every stored cookie as "name=value" for the given host, syncing after
	 * each one.
	 */
	private void setCookieToWebkit(String hosturl) {
		if(this.parent.isDebugMode() && this.config.debugSocialId > 0) {
			setCookie("social_id", this.config.debugSocialId + "");
		} else {
			setCookie("social_id", "");
		}
		CookieSyncManager.getInstance().startSync();
		CookieManager cm = CookieManager.getInstance();

		Iterator<Map.Entry<String, String>> iterator = this.config.cookie.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, String> e = iterator.next();
			String cookieStr = String.format("%s=%s", e.getKey(), e.getValue());
			cm.setCookie(hosturl, cookieStr);
			CookieSyncManager.getInstance().sync();
		}
		CookieSyncManager.getInstance().stopSync();
		DLog.debug("new cookie by storage: " + CookieManager.getInstance().getCookie(hosturl));
	}
	/**
	 * Returns the first registered prefix, in insertion order, that the URL starts with, skipping
	 * empty entries. It returns "" when none match, and callers treat that as a non-framework URL.
	 */
	private String checkingTargetHostUrl(String host) {
		String target;
		synchronized (this.config.targetUrlList) {
			Iterator<String> iterator = this.config.targetUrlList.iterator();
			while(iterator.hasNext()) {
				target = iterator.next();
				DLog.debug("check host:" + target + " / " + host);
				if(!FrameworkUtility.empty(target)) {
					if(host.startsWith(target)) {
						return target;
					}
				}
			}
		}
		return "";
	}

	/**
	 * All three identifiers are encrypted with one shared IV, which is sent Base64-URL encoded as
	 * "iv" so the server can decrypt each of them. The whole JSON is then Base64-URL encoded. An
	 * empty app identifier gives "", and the request still goes out with an empty
	 * X-Evrevan-header.
	 */
	private String getHeaderJson() {
		byte[] iv = CryptoAES.generateIV();
		String uuid = this.getUUID();
		String shared_uuid = this.getSharedUUID();
		String nmpid_uuid = this.getNmpidUUID();
		String base64_uuid = encrypt(uuid.getBytes(), iv);
		String base64_shared_uuid = encrypt(shared_uuid.getBytes(), iv);
		String base64_nmpid_uuid = encrypt(nmpid_uuid.getBytes(), iv);
		String base64_iv = FrameworkUtility.encodeBase64Url(iv);
		DLog.debug("uuid: " + uuid + " iv:" + FrameworkUtility.digestMD5(iv));
		if(FrameworkUtility.empty(uuid)) {
			DLog.error("get uuid failed");
			return "";
		}
		JSONObject json = new JSONObject();
		try {
			json.put("iv", base64_iv);
			json.put("uuid", base64_uuid);
			json.put("shared_uuid", base64_shared_uuid);
			json.put("nmpid_uuid", base64_nmpid_uuid);
			json.put("result", "1");
			String header_json = json.toString();
			return FrameworkUtility.encodeBase64Url(header_json.getBytes());
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * Encrypts with CryptoAES using the access key and the given IV, then Base64-URL encodes the
	 * result so it can sit in a parameter or header.
	 */
	private String encrypt(byte[] data, byte[] iv) {
		byte[] encryptoData = CryptoAES.encryptoData(data, this.config.serverAccessKey, iv);
		return FrameworkUtility.encodeBase64Url(encryptoData);
	}
	private String encrypt(JSONObject json, byte[] iv) {
		return encrypt(json.toString().getBytes(), iv);
	}
	private static String makeValidateRequestHash(String url, Map<String, Object> params, String aes_key, String secret) {
		// url base 
		int i = url.indexOf("?");
		String url_base = i < 0 ? url : url.substring(0, i); 
		String url_param_str = i < 0 ? "" : url.substring(i + 1); 

		// Scheme and query are left out of the signature. Only the host and path, without trailing
		// slashes, take part.
		String host_name = url_base.split("://")[1];
		// delete last "/"
		i = host_name.length() - 1; 
		while(i > -1 && host_name.charAt(i) == '/') {
			host_name = host_name.substring(0, host_name.length() - 1);
			i--;
		}
		// A TreeMap sorts keys so the signature does not depend on parameter order. Request params
		// are added after the query parameters and replace them when a key is the same. byte[]
		// values are turned into Strings first.
		TreeMap<String, Object> encode_params = new TreeMap<String, Object>();
		String[] url_params = url_param_str.split("&");
		for(String url_param : url_params) {
			String[] p2 = url_param.split("=");
			if(!FrameworkUtility.empty(p2[0])) {
				String key = p2[0];
				encode_params.put(key, p2.length > 1 ? p2[1] : "");
			}
		}
		if(params != null) {
			Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Object> keyvalue = it.next();
				if(!FrameworkUtility.empty(keyvalue.getKey())) {
					Object value = keyvalue.getValue();
					encode_params.put(keyvalue.getKey(), value instanceof byte[] ? new String((byte[]) value) : value);
				}
			}
		}
		String param_str = "";
		Iterator<Map.Entry<String, Object>> iterator = encode_params.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Object> keyvalue = iterator.next();
			param_str += keyvalue.getKey() + "=" + keyvalue.getValue() + "&";
		}
		// Without any parameters the canonical URL is just "host/", with no "?".
		if(!FrameworkUtility.empty(param_str)) {
			// 末尾の "&" を削除
			param_str = "?" + param_str.substring(0, param_str.length() - 1);
		}
		String urlstring = host_name + "/" + param_str;
		String str = aes_key + urlstring + secret;
		String s;
		try {
			s = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		String hash = FrameworkUtility.digestMD5String(s);
		return hash + secret;
	}
}
