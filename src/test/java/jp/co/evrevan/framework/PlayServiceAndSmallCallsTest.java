/*
 * Robolectric tests for Play Games sign-in through PlayServiceConnection, permission reporting,
 * package signature matching, framework web view loading, direct HTTP requests, and the locale and
 * debug-log switches. Each test builds its own Phone. Listener callbacks append to events, so
 * their order can be asserted. tearDown stops phone's server, so every test assigns phone before
 * anything else can fail.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belvolio.permissioncheck.PermissionUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.playservice.gms.IConnectionListener;
import jp.co.evrevan.framework.playservice.gms.IDisconnectionListener;
import jp.co.evrevan.framework.playservice.gms.PlayServiceConnection;
import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import example.Phone;

/** Jobs 11-15 and the request forms: Play Games sign-in, permissions, signature check, web view, small calls. */
@RunWith(RobolectricTestRunner.class)
public class PlayServiceAndSmallCallsTest {
	private Phone phone;
	/**
	 * JUnit creates a new instance for each test, so events starts empty every time.
	 */
	private final List<String> events = new ArrayList<String>();

	@After
	public void tearDown() {
		phone.server.stop();
	}

	/**
	 * googleAccount decides whether the device has an account to sign in with. The connection is
	 * tied to the Unity activity.
	 */
	private PlayServiceConnection play(boolean googleAccount) throws Exception {
		phone = new Phone(googleAccount);
		return new PlayServiceConnection(phone.createLib(phone.unityActivity), phone.unityActivity);
	}

	/**
	 * Each callback appends its name to events.
	 */
	private final IConnectionListener connection = new IConnectionListener() {
		@Override public void onConnect(PlayServiceConnection conn) { events.add("connect"); }
		@Override public void onConnectFailed(PlayServiceConnection conn) { events.add("failed"); }
	};
	private final IDisconnectionListener disconnection = new IDisconnectionListener() {
		@Override public void onDisconnect(PlayServiceConnection conn) { events.add("disconnect"); }
	};

	@Test
	public void playGamesSignInAndHandOver() throws Exception {
		PlayServiceConnection play = play(true);
		play.connectService(connection);
		// The player can be read right after connectService, so no wait is needed.
		assertEquals(Phone.ACCOUNT, play.getCurrentPlayer().getPlayerId());
		assertTrue(play.authnationCurrentPlayerByUUID().isEnable);
		MobaFrameworkData linked = play.authnationUUIDByCurrentPlayer();
		// The server's reply carries the same uuid that the request sent.
		assertEquals(phone.server.lastRequest.get("uuid"), linked.returnDataJson.getString("uuid"));
		play.disconnectService(disconnection);
		assertFalse(play.isConnectedService());
		// Sign-in then sign-out gives a second connect and disconnect pair, after which no player
		// remains.
		play.signinService(phone.unityActivity, connection);
		play.signoutService(disconnection);
		assertNull(play.getCurrentPlayer());
		assertEquals("[connect, disconnect, connect, disconnect]", events.toString());
	}

	@Test
	public void playGamesWithoutAccountFailsToConnect() throws Exception {
		PlayServiceConnection play = play(false);
		// Without an account, sign-in reports only failure and sets no player.
		play.signinService(phone.unityActivity, connection);
		assertEquals("[failed]", events.toString());
		assertNull(play.getCurrentPlayer());
	}

	@Test
	public void permissionsGrantedAndDenied() throws Exception {
		phone = new Phone(true);
		String[] requested = PermissionUtil.getApplicationPermissions();
		// The app declares five permissions.
		assertEquals(5, requested.length);
		// With nothing granted, the granted list holds a single marker string instead of being
		// empty.
		assertArrayEquals(new String[] { "NON_GRANTED_PERMISSION" }, PermissionUtil.getGrantedPermissions());
		assertArrayEquals(new String[] { "USER_REJECTED" }, PermissionUtil.check());
		// Granting two of the five leaves the other three denied.
		shadowOf(phone.app).grantPermissions("android.permission.INTERNET", "android.permission.GET_ACCOUNTS");
		assertArrayEquals(new String[] { "android.permission.INTERNET", "android.permission.GET_ACCOUNTS" }, PermissionUtil.getGrantedPermissions());
		assertEquals(3, PermissionUtil.getDeniedPermission().length);
		// Once all are granted, the denied list and check each return their marker string.
		shadowOf(phone.app).grantPermissions(requested);
		assertArrayEquals(new String[] { "NON_DENIED_PERMISSION" }, PermissionUtil.getDeniedPermission());
		assertArrayEquals(new String[] { "NON_REQUIRED_PERMISSION" }, PermissionUtil.check());
	}

	@Test
	public void signatureMatchesOnlyAnInstalledPackageSignedWithIt() throws Exception {
		phone = new Phone(true);
		MobaFrameworkForUnity unity = phone.createUnity(phone.server.loginUrl());
		// Installs a package whose certificate is built from Phone.SIGNATURE.
		phone.installPackage("jp.co.evrevan.sample.other", new Signature(Phone.SIGNATURE).toByteArray());
		// Matches only for that package with that signature. Another signature string or an
		// uninstalled package gives false.
		assertTrue(unity.IsMatchSignaturePackageName("jp.co.evrevan.sample.other", Phone.SIGNATURE));
		assertFalse(unity.IsMatchSignaturePackageName("jp.co.evrevan.sample.other", "3082"));
		assertFalse(unity.IsMatchSignaturePackageName("jp.co.evrevan.sample.none", Phone.SIGNATURE));
	}

	@Test
	public void webViewGetsAccessHeadersAndCookiesOnFrameworkSitesOnly() throws Exception {
		phone = new Phone(true);
		MobaFrameworkLib lib = phone.createLib(phone.unityActivity);
		WebView web = new WebView(phone.unityActivity);
		lib.getFrameworkConnection().loadWebView(web, "game", "top");
		phone.awaitLoaded(web);
		// The two name parts become the query f=game_top on the server URL.
		assertEquals(phone.server.url() + "/?f=game_top", shadowOf(web).getLastLoadedUrl());
		// The access header carries ids whose uuid is the library's.
		assertEquals(phone.server.readIds(shadowOf(web).getLastAdditionalHttpHeaders().get("X-Evrevan-header")).get("uuid"), lib.getUUID());
		// A cookie with an empty social_id is set for the framework host.
		assertEquals("social_id=", CookieManager.getInstance().getCookie(phone.server.url()));

		lib.getFrameworkConnection().loadWebView(web, "https://www.example.com/news");
		// Runs queued main-thread work so the load is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://www.example.com/news", shadowOf(web).getLastLoadedUrl());
		// A site that is not a framework site gets no extra headers.
		assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().isEmpty());
		// Once it is registered as a framework site, the same URL gets the access header.
		lib.addFrameworkSite("https://www.example.com/");
		lib.getFrameworkConnection().loadWebView(web, "https://www.example.com/news");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("X-Evrevan-header"));
	}

	@Test
	public void multipartAndCallbackRequestsReachTheServer() throws Exception {
		phone = new Phone(true);
		FrameworkConnection conn = phone.createLib(phone.unityActivity).getFrameworkConnection();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("score", "1200");
		params.put("name", "player one");
		// A byte[] value is sent along with the string fields, and the server reads back its text.
		params.put("image", "PNGDATA-0123".getBytes("UTF-8"));
		assertTrue(new MobaFrameworkData(conn.requestMultiPost("game", "score", params, null)).returnCode == 9);
		assertEquals("1200", phone.server.lastRequest.get("score"));
		assertEquals("player one", phone.server.lastRequest.get("name"));
		assertEquals("PNGDATA-0123", phone.server.lastRequest.get("image"));
		// The second request drops the binary part and sends & and =, which must be escaped in a
		// form body, and a non-ASCII star.
		params.remove("image");
		params.put("score", "1300");
		params.put("comment", "gg & see you = \u2606");
		final FWHttpResponse res = new FWHttpResponse();
		conn.requestPostCallback("game", "score", params, res, new IFWHttpRequestListener() {
			@Override public void onReceiveResponce(FWHttpResponse r) { events.add("response " + r.code); }
			@Override public void onRecieveData(byte[] data) { events.add("data"); }
			@Override public void onFinishLoading() { events.add("finished"); }
			@Override public void onFailed(FWHttpResponse r) { events.add("failed"); }
		});
		assertEquals("1300", phone.server.lastRequest.get("score"));
		assertEquals("gg & see you = \u2606", phone.server.lastRequest.get("comment"));
		// Callbacks arrive in order: status 200, one data chunk, then finish, with no failure.
		assertEquals("[response 200, data, finished]", events.toString());
	}

	@Test
	public void aBodyOfTheCallerKeepsItsContentType() throws Exception {
		phone = new Phone(true);
		// Port 0 lets the system pick a free loopback port. The handler records the method and the
		// Content-Type it received.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				events.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type"));
				// -1 means the response has no body.
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		server.start();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// The caller's own Content-Type must reach the server unchanged on a PUT with a body.
		FWHttpConnection.fetchRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", null, "PUT", headers, "{}".getBytes(), null);
		server.stop(0);
		assertEquals("[PUT application/json]", events.toString());
	}

	@Test
	public void localeAndDebugLog() throws Exception {
		phone = new Phone(true);
		MobaFrameworkForUnity unity = phone.createUnity(phone.server.loginUrl());
		// The default locale is restored right after, so later tests see the original. GetLOCALE
		// gives language_COUNTRY.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		assertEquals("ja_JP", unity.GetLOCALE());
		Locale.setDefault(before);
		// The log switch takes the strings "true" and "false".
		unity.SetDebugLog("true");
		DLog.debug("visible");
		unity.SetDebugLog("false");
		DLog.debug("hidden");
		String logs = "";
		// Framework log lines use the package name plus "_log" as their tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(phone.app.getPackageName() + "_log")) {
			logs += item.msg;
		}
		assertTrue(logs.contains("visible"));
		assertFalse(logs.contains("hidden"));
	}
}
