/*
 * Drives the framework's Unity-facing API through one Robolectric test, step by step, and prints
 * each result with show instead of asserting it. Phone supplies the device settings, the
 * GameServer, the billing store and the activity Unity would run in. Callbacks that Unity would
 * receive are read back through phone.await. It idles the main looper until a matching UnityPlayer
 * message appears and throws AssertionError after about ten seconds. The steps share state in
 * order: the picked account feeds the hand-over calls, gem from the product list feeds purchase
 * and restore, and the store connection is unbound before the store switch.
 */
package example;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belvolio.permissioncheck.PermissionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import android.util.Base64;

import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.playservice.gms.IConnectionListener;
import jp.co.evrevan.framework.playservice.gms.IDisconnectionListener;
import jp.co.evrevan.framework.playservice.gms.PlayServiceConnection;
import jp.co.evrevan.framework.unity.GoogleAccountPickerActivity;
import jp.co.evrevan.framework.unity.IABProxyActivity;
import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Unity's part on a phone (Robolectric) against the game's server stand-in, and
 * prints what each call returns; the stand-in UnityPlayer prints every UnitySendMessage.
 * Run: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Prints "call -> result" by string concatenation, so a null result prints as "null".
	 */
	private static void show(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	/**
	 * The only test; any exception thrown by a step ends the run there and fails it.
	 */
	@Test
	public void run() throws Exception {
		// true adds a Google account, which the account picker and the hand-over steps below need.
		Phone phone = new Phone(true);
		// Receiver object name for every Unity callback; phone.await matches only the text between
		// the first '.' and '(' of each message, so this name itself is never checked.
		String obj = "FrameworkCallback";

		// 1. start, 2. device ids
		MobaFrameworkForUnity unity = phone.createUnity(phone.server.loginUrl());
		show("CreateInstance", unity);
		// Prints what CreateInstance returns when the keys cannot be decrypted under SIGNATURE,
		// the case MobaFrameworkLib.createInstance turns into error 5.
		show("CreateInstance with an unreadable key", MobaFrameworkForUnity.CreateInstance(phone.app, phone.server.loginUrl(), "1.2.0",
				"bm90IGEga2V5", "AAAAAAAAAAAAAAAAAAAAAA==", "bm90IGEga2V5", "AAAAAAAAAAAAAAAAAAAAAA==", "", "", "s", "g", "n", Phone.SIGNATURE, false));
		show("GetUUID", unity.GetUUID());
		show("GetSharedUUID", unity.GetSharedUUID());
		show("GetNmpidUUID", unity.GetNmpidUUID());
		// A second instance's UUID is printed so it can be compared with the first one's.
		show("GetUUID from a new instance", phone.createUnity(phone.server.loginUrl()).GetUUID());
		// Runs after the three reads so they print the values from before the reset.
		show("ResetUUID", unity.ResetUUID());

		// 3. server address
		show("SetupBaseHostpath", unity.SetupBaseHostpath());
		show("GetBaseHostpath", unity.GetBaseHostpath());
		show("SetupBaseHostpath with no login host", phone.createUnity("http://127.0.0.1:9/login").SetupBaseHostpath());

		// 4. signed requests
		String headers = unity.MakeHeaders();
		show("MakeHeaders", headers);
		// The JSON from MakeHeaders must have the key X-Evrevan-header, or getString throws and
		// the test stops.
		show("  ids the server reads in them", phone.server.readIds(new org.json.JSONObject(headers).getString("X-Evrevan-header")));

		// 10. Google account hand-over
		unity.ShowAccountPicker(obj, "Choose an account");
		// Must follow ShowAccountPicker: started builds the activity from the intent that call
		// recorded.
		GoogleAccountPickerActivity picker = phone.started(GoogleAccountPickerActivity.class);
		Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Phone.ACCOUNT);
		// 1100 is the request code the picker activity is expected to use; the extra carries the
		// account name the way AccountManager returns it.
		shadowOf(picker).callOnActivityResult(1100, Activity.RESULT_OK, chosen);
		// await returns the callback's argument, here the chosen account, which the four hand-over
		// calls below reuse.
		String account = phone.await("onPickupGoogleAccount");
		unity.AuthnationGoogleAccountByUUID(obj, account);
		show("AuthnationGoogleAccountByUUID", phone.await("onAuthnationGoogleAccountByUUID"));
		unity.IsRegistedGoogleAccountHandoverCode(obj, account);
		show("IsRegistedGoogleAccountHandoverCode", phone.await("onIsRegistedGoogleAccountHandoverCode"));
		unity.AuthnationUUIDByGooleAccount(obj, account);
		show("AuthnationUUIDByGooleAccount", phone.await("onAuthnationUUIDByGoogleAccount"));
		unity.UnregistGoogleAccountHandover(obj, account);
		show("UnregistGoogleAccountHandover", phone.await("onUnregistGoogleAccountHandover"));
		// Asked again after UnregistGoogleAccountHandover so the two IsRegisted results can be
		// compared.
		unity.IsRegistedGoogleAccountHandoverCode(obj, account);
		show("IsRegistedGoogleAccountHandoverCode", phone.await("onIsRegistedGoogleAccountHandoverCode"));
		unity.ShowAccountPicker(obj, "Choose an account");
		// The cancel path: RESULT_CANCELED with no data must lead to onCacnelPickupGoogleAccount,
		// or await fails the test.
		shadowOf(phone.started(GoogleAccountPickerActivity.class)).callOnActivityResult(1100, Activity.RESULT_CANCELED, null);
		phone.await("onCacnelPickupGoogleAccount");

		// 5. product list
		show("RequestProductInfo", unity.RequestProductInfo("inapp", obj));
		// The three product callbacks are each awaited; the order of the awaits does not matter
		// because each await scans all messages since setup.
		show("  onProductRequestNotId", phone.await("onProductRequestNotId"));
		show("  onProductRequestInvalid", phone.await("onProductRequestInvalid"));
		show("  onProductRequestInfo", phone.await("onProductRequestInfo"));
		// gem100 has to be among the products the GameServer returned; gem is reused for purchase
		// and restore.
		FWProductInfo gem = unity.GetProductInfo("gem100");
		show("GetProductInfo(gem100) as JSON", MobaFrameworkForUnity.FWProductInfoToJSON(gem));

		// 6. purchase, which the buyer cancels
		show("PaymentProduct", unity.PaymentProduct(gem, obj));
		IABProxyActivity proxy = phone.started(IABProxyActivity.class);
		phone.await("onStartBillingSuccess");
		// 1000 is the request code IABProxyActivity is expected to use; cancelling with null data
		// must bring onPaymentTransactionCancel.
		shadowOf(proxy).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
		phone.await("onPaymentTransactionCancel");

		// 7. restore count, 8. restore
		unity.RestoreItemNum(obj);
		show("RestoreItemNum", phone.await("onRestoreNum"));
		unity.RestorePayments(obj);
		phone.await("onRestoreFinished");
		unity.RestoreProduct(gem, obj);
		// The second onRestoreFinished await skips the message the first one returned, because
		// await records each matched index in its awaited set.
		phone.await("onRestoreFinished");

		// 15. unbind
		show("bound to the store", shadowOf(phone.app).getBoundServiceConnections().size() > shadowOf(phone.app).getUnboundServiceConnections().size());
		unity.UnbindGoogleService();
		show("UnbindGoogleService, still bound", shadowOf(phone.app).getBoundServiceConnections().size() > shadowOf(phone.app).getUnboundServiceConnections().size());

		// 9. store choice: Rakuten's store app missing, then installed under another certificate
		unity.SwitchRakutenBillingConnection("");
		unity.RestoreItemNum(obj);
		show("Rakuten, store app missing", phone.await("onRestoreNumBindServiceFailed"));
		// Installs the other store's package signed with OTHER_CERT, a certificate that is not the
		// one expected, so binding is still expected to fail.
		phone.installPackage("jp.co.rakuten.appmarket", Base64.decode(Phone.OTHER_CERT, Base64.DEFAULT));
		unity.RestoreItemNum(obj);
		show("Rakuten, another certificate", phone.await("onRestoreNumBindServiceFailed"));
		unity.SwitchGooglePlayBillingConnection();
		// After switching back, RestoreItemNum must reach the Google Play store again and answer
		// onRestoreNum.
		unity.RestoreItemNum(obj);
		show("back on Google Play: RestoreItemNum", phone.await("onRestoreNum"));

		// 11. Play Games sign-in, from the app's own code
		MobaFrameworkLib lib = phone.createLib(phone.unityActivity);
		PlayServiceConnection play = new PlayServiceConnection(lib, phone.unityActivity);
		play.connectService(new IConnectionListener() {
			// getCurrentPlayer is only read inside onConnect, where a connection exists.
			@Override public void onConnect(PlayServiceConnection conn) { show("connectService", "onConnect " + conn.getCurrentPlayer().getPlayerId()); }
			@Override public void onConnectFailed(PlayServiceConnection conn) { show("connectService", "onConnectFailed"); }
		});
		show("authnationCurrentPlayerByUUID", play.authnationCurrentPlayerByUUID().returnCode);
		show("authnationUUIDByCurrentPlayer", play.authnationUUIDByCurrentPlayer().returnDataJson);
		play.signoutService(new IDisconnectionListener() {
			@Override public void onDisconnect(PlayServiceConnection conn) { show("signoutService", "onDisconnect, connected " + conn.isConnectedService()); }
		});

		// 12. permissions
		shadowOf(phone.app).grantPermissions("android.permission.INTERNET", "android.permission.GET_ACCOUNTS");
		show("PermissionUtil.getApplicationPermissions", Arrays.toString(PermissionUtil.getApplicationPermissions()));
		show("PermissionUtil.getGrantedPermissions", Arrays.toString(PermissionUtil.getGrantedPermissions()));
		show("PermissionUtil.getDeniedPermission", Arrays.toString(PermissionUtil.getDeniedPermission()));
		show("PermissionUtil.check", Arrays.toString(PermissionUtil.check()));

		// 13. signature check
		phone.installPackage("jp.co.evrevan.sample.other", new Signature(Phone.SIGNATURE).toByteArray());
		show("IsMatchSignaturePackageName(signed by the game)", unity.IsMatchSignaturePackageName("jp.co.evrevan.sample.other", Phone.SIGNATURE));
		show("IsMatchSignaturePackageName(Rakuten's store)", unity.IsMatchSignaturePackageName("jp.co.rakuten.appmarket", Phone.SIGNATURE));
		show("IsMatchSignaturePackageName(not installed)", unity.IsMatchSignaturePackageName("jp.co.evrevan.sample.none", Phone.SIGNATURE));

		// 14. web view: before the base host is known, then another site
		WebView web = new WebView(phone.unityActivity);
		lib.getFrameworkConnection().loadWebView(web, "game", "top");
		// Polls up to 500 times 10 ms, because a background set-up may run before the page is
		// asked for.
		phone.awaitLoaded(web);
		show("loadWebView(game, top)", shadowOf(web).getLastLoadedUrl() + " headers " + shadowOf(web).getLastAdditionalHttpHeaders().keySet()
				+ " cookie " + CookieManager.getInstance().getCookie(lib.getBaseHostPath()));
		lib.getFrameworkConnection().loadWebView(web, "https://www.example.com/news");
		// One idle is enough here, since no background set-up comes before a page outside the
		// framework's sites.
		shadowOf(Looper.getMainLooper()).idle();
		show("loadWebView(another site)", shadowOf(web).getLastLoadedUrl() + " headers " + shadowOf(web).getLastAdditionalHttpHeaders().keySet());

		// 4. the other request forms
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("score", "1200");
		// A byte[] value becomes a file part of the multipart body, next to the plain score field.
		params.put("image", "PNGDATA-0123".getBytes("UTF-8"));
		byte[] reply = lib.getFrameworkConnection().requestMultiPost("game", "score", params, null);
		show("requestMultiPost reached the server with", phone.server.lastRequest);
		// requestMultiPost may return null, so the reply is decoded only when present.
		show("requestMultiPost reply", reply == null ? null : new String(reply, "UTF-8"));
		// With image removed, the callback request below sends only score.
		params.remove("image");
		params.put("score", "1300");
		lib.getFrameworkConnection().requestPostCallback("game", "score", params, null, new IFWHttpRequestListener() {
			@Override public void onReceiveResponce(FWHttpResponse res) { show("requestPostCallback", "HTTP " + res.code); }
			@Override public void onRecieveData(byte[] data) { }
			@Override public void onFinishLoading() { show("requestPostCallback", "finished"); }
			@Override public void onFailed(FWHttpResponse res) { }
		});
		// Printed as soon as requestPostCallback returns; the listener's own prints appear
		// whenever it is called.
		show("requestPostCallback reached the server with", phone.server.lastRequest);

		// 15. small calls
		show("GetLOCALE", unity.GetLOCALE());
		unity.SetDebugLog("true");
		show("SetDebugLog(true)", "debug log on");
		// Turns the debug log back off after showing it on.
		unity.SetDebugLog("false");

		// Runs only when every step before it passed.
		phone.server.stop();
	}
}
