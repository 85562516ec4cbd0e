// Stand-in (stubs/), not the real code: see the comment on the class and the README.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evrevan.framework.Define;

/**
 * Stand-in for the game's server (not the real one): a small HTTP server on the loopback address,
 * on a port picked at start, keeping its state in memory.
 * - /login answers {"url": base URL of this server} for the given version (the login host);
 * - /?f=module_page checks the request hash, reads the ids in the access headers and the
 *   encrypted "key" parameter with the access key, and answers framework JSON, encrypted as a
 *   MODE=1 reply under the IV of X-Evrevan-mobile. Pages: auth_registkey, auth_registuuid,
 *   auth_isregistedhandover, auth_unregisthandovercode, payment_itemlist (the products of the asked type,
 *   "inapp" unless a product names another), payment_ispurchase,
 *   payment_paymentgoogle, payment_paymentrakuten; other pages answer result 9.
 */
public class GameServer {
	private final HttpServer server;
	private final byte[] aesKey;
	private final String accessKey;
	/** "type:keyword" to {password, uuid} */
	private final Map<String, String[]> links = new HashMap<String, String[]>();
	/** the version the login host was last asked with */
	public volatile String loginVersion;
	/** the parameters and the decrypted ids of the last framework request */
	public volatile Map<String, String> lastRequest;

	public GameServer(String accessKey) throws IOException {
		this.accessKey = accessKey;
		this.aesKey = md5(accessKey.getBytes("UTF-8"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/login", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> params = form(ex.getRequestURI().getRawQuery(), new TreeMap<String, String>());
				loginVersion = params.get("version");
				JSONObject json = new JSONObject();
				try {
					if (loginVersion == null || loginVersion.isEmpty()) {
						json.put("url", "").put("errorcode", 1).put("errormessage", "version required");
					} else {
						json.put("url", url());
					}
				} catch (JSONException e) {
					throw new IOException(e);
				}
				send(ex, 200, json.toString().getBytes("UTF-8"));
			}
		});
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					framework(ex);
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, String.valueOf(e).getBytes("UTF-8"));
				}
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String loginUrl() {
		return url() + "/login";
	}

	public void stop() {
		server.stop(0);
	}

	/** The ids that an X-Evrevan-header value carries, decrypted with the access key. */
	public Map<String, String> readIds(String evrevanHeader) throws Exception {
		JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(evrevanHeader), "UTF-8"));
		byte[] iv = Base64.getUrlDecoder().decode(json.getString("iv"));
		Map<String, String> ids = new TreeMap<String, String>();
		for (String name : new String[] { "uuid", "shared_uuid", "nmpid_uuid" }) {
			ids.put(name, new String(aes(Cipher.DECRYPT_MODE, Base64.getUrlDecoder().decode(json.getString(name)), iv), "UTF-8"));
		}
		return ids;
	}

	private void framework(HttpExchange ex) throws Exception {
		Headers h = ex.getRequestHeaders();
		Map<String, String> params = form(ex.getRequestURI().getRawQuery(), new TreeMap<String, String>());
		byte[] body = read(ex.getRequestBody());
		String type = h.getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			if (!multipart(body, type.substring(type.indexOf("boundary=") + 9), params)) {
				send(ex, 400, "multipart body not closed".getBytes("UTF-8"));
				return;
			}
		} else {
			form(new String(body, "UTF-8"), params);
		}
		String mobile = h.getFirst("X-Evrevan-mobile");
		String base = h.getFirst("X-Evrevan-base");
		if (mobile == null || base == null || !base.equals(requestHash(h.getFirst("Host"), params, base.substring(32)))) {
			send(ex, 403, "not signed".getBytes("UTF-8"));
			return;
		}
		// the client inserts a random character after the 2nd and the 14th character of the IV
		byte[] iv = Base64.getDecoder().decode(mobile.substring(0, 2) + mobile.substring(3, 15) + mobile.substring(16) + "==");
		Map<String, String> request = new TreeMap<String, String>(params);
		request.putAll(readIds(h.getFirst("X-Evrevan-header")));
		lastRequest = request;

		byte[] reply = answer(params.get("f"), params, request.get("uuid")).toString().getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("MODE=1".getBytes("UTF-8"));
		out.write(new byte[10]);
		out.write(aes(Cipher.ENCRYPT_MODE, reply, iv));
		send(ex, 200, out.toByteArray());
	}

	private JSONObject answer(String page, Map<String, String> params, String uuid) throws Exception {
		if (page == null) {
			return result(9, "no page");
		}
		if (page.startsWith("auth_")) {
			JSONObject key = new JSONObject(new String(aes(Cipher.DECRYPT_MODE,
					Base64.getUrlDecoder().decode(params.get("key")), Base64.getUrlDecoder().decode(params.get("iv"))), "UTF-8"));
			return auth(page, key, uuid);
		}
		if (page.equals("payment_itemlist")) {
			JSONObject list = new JSONObject();
			JSONArray products = Products.all();
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				if (!p.optString("type", "inapp").equals(params.get("type"))) {
					continue;
				}
				list.put(p.getString("id"), new JSONObject().put("id", p.getString("id")).put("product_id", p.getString("product_id"))
						.put("name", p.getString("name")).put("icon", p.getString("icon")).put("message", p.getString("message")));
			}
			return result(0, "").put("return_data", new JSONObject().put("list", list));
		}
		if (page.equals("payment_ispurchase")) {
			return Products.find(params.get("product_id")) == null ? result(1, "NG") : result(0, "");
		}
		if (page.equals("payment_paymentgoogle") || page.equals("payment_paymentrakuten")) {
			String data = params.get("signatedData");
			JSONObject product = data == null ? null : Products.find(new JSONObject(data).optString("productId"));
			if (product == null) {
				return result(1, "NG");
			}
			return result(0, "").put("return_sys_data", new JSONObject().put("nonconsumable", product.getString("nonconsumable")));
		}
		return result(9, "unknown page " + page);
	}

	private synchronized JSONObject auth(String page, JSONObject key, String uuid) throws JSONException {
		String type = key.optString("type");
		String keyword = key.optString("key");
		String password = key.optString("pass");
		if (key.has("handover_code")) {
			if (Define.REGIST_TYPE_GOOGLE_ACCOUNT_STR.equals(type)) {
				type = String.valueOf(Define.REGIST_TYPE_GOOGLE_ACCOUNT);
			}
			String[] code = key.getString("handover_code").split("-", 2);
			keyword = code[0];
			password = code.length > 1 ? code[1] : "";
		}
		String id = type + ":" + keyword;
		String[] link = links.get(id);
		boolean linked = link != null && link[0].equals(password);
		if (page.equals("auth_registkey")) {
			if (link != null && !link[1].equals(uuid) && !"1".equals(key.optString("force"))) {
				return result(2, "already registered");
			}
			links.put(id, new String[] { password, uuid });
			return result(0, "");
		}
		if (!linked) {
			return result(3, "not registered");
		}
		if (page.equals("auth_registuuid")) {
			return result(0, "").put("return_data", new JSONObject().put("uuid", link[1]));
		}
		if (page.equals("auth_unregisthandovercode")) {
			links.remove(id);
		}
		return result(0, "");
	}

	private static JSONObject result(int code, String message) throws JSONException {
		return new JSONObject().put("result", code).put("message", message);
	}

	/** The hash FrameworkConnection sends in X-Evrevan-base: MD5 of the URL-encoded key, host, sorted parameters and secret. */
	private String requestHash(String host, Map<String, String> params, String secret) throws Exception {
		StringBuilder sorted = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sorted.append(sorted.length() == 0 ? "?" : "&").append(e.getKey()).append("=").append(e.getValue());
		}
		String text = URLEncoder.encode(accessKey + host + "/" + sorted + secret, "utf-8");
		StringBuilder hex = new StringBuilder();
		for (byte b : md5(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex + secret;
	}

	private byte[] aes(int mode, byte[] data, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** URL-encoded name=value pairs, decoded. */
	private static Map<String, String> form(String text, Map<String, String> params) throws IOException {
		if (text != null) {
			for (String pair : text.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	/** Reads the parts into params; false when the body does not end with the closing delimiter. */
	private static boolean multipart(byte[] body, String boundary, Map<String, String> params) throws IOException {
		String text = new String(body, "UTF-8");
		if (!text.endsWith("\r\n--" + boundary + "--\r\n")) {
			return false;
		}
		for (String part : text.split("\r\n--" + boundary)) {
			int end = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (end > 0 && name >= 0) {
				params.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(end + 4));
			}
		}
		return true;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The products that this server and the store stand-in share (products.json beside this file). */
	static class Products {
		private static final JSONArray ALL = load();

		private static JSONArray load() {
			try {
				InputStream in = GameServer.class.getResourceAsStream("products.json");
				return new JSONArray(new String(read(in), "UTF-8"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		static JSONArray all() {
			return ALL;
		}

		static JSONObject find(String productId) throws JSONException {
			JSONArray products = all();
			for (int i = 0; i < products.length(); i++) {
				JSONObject p = products.getJSONObject(i);
				if (!p.getString("product_id").isEmpty() && p.getString("product_id").equals(productId)) {
					return p;
				}
			}
			return null;
		}
	}
}
