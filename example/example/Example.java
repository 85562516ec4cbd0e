package example;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import jp.co.evrevan.framework.payment.FWProductInfo;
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
	private static void show(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	@Test
	public void run() throws Exception {
		Phone phone = new Phone(true);
		String obj = "FrameworkCallback";

		// 1. start, 2. device ids
		MobaFrameworkForUnity unity = phone.createUnity(phone.server.loginUrl());
		show("CreateInstance", unity);
		show("CreateInstance with an unreadable key", MobaFrameworkForUnity.CreateInstance(phone.app, phone.server.loginUrl(), "1.2.0",
				"bm90IGEga2V5", "AAAAAAAAAAAAAAAAAAAAAA==", "bm90IGEga2V5", "AAAAAAAAAAAAAAAAAAAAAA==", "", "", "s", "g", "n", Phone.SIGNATURE, false));
		show("GetUUID", unity.GetUUID());
		show("GetSharedUUID", unity.GetSharedUUID());
		show("GetNmpidUUID", unity.GetNmpidUUID());
		show("GetUUID from a new instance", phone.createUnity(phone.server.loginUrl()).GetUUID());
		show("ResetUUID", unity.ResetUUID());

		// 3. server address
		show("SetupBaseHostpath", unity.SetupBaseHostpath());
		show("GetBaseHostpath", unity.GetBaseHostpath());
		show("SetupBaseHostpath with no login host", phone.createUnity("http://127.0.0.1:9/login").SetupBaseHostpath());

		// 4. signed requests
		String headers = unity.MakeHeaders();
		show("MakeHeaders", headers);
		show("  ids the server reads in them", phone.server.readIds(new org.json.JSONObject(headers).getString("X-Evrevan-header")));

		// 10. Google account hand-over
		unity.ShowAccountPicker(obj, "Choose an account");
		GoogleAccountPickerActivity picker = phone.started(GoogleAccountPickerActivity.class);
		Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Phone.ACCOUNT);
		shadowOf(picker).callOnActivityResult(1100, Activity.RESULT_OK, chosen);
		String account = phone.await("onPickupGoogleAccount");
		unity.AuthnationGoogleAccountByUUID(obj, account);
		show("AuthnationGoogleAccountByUUID", phone.await("onAuthnationGoogleAccountByUUID"));
		unity.IsRegistedGoogleAccountHandoverCode(obj, account);
		show("IsRegistedGoogleAccountHandoverCode", phone.await("onIsRegistedGoogleAccountHandoverCode"));
		unity.AuthnationUUIDByGooleAccount(obj, account);
		show("AuthnationUUIDByGooleAccount", phone.await("onAuthnationUUIDByGoogleAccount"));
		unity.UnregistGoogleAccountHandover(obj, account);
		show("UnregistGoogleAccountHandover", phone.await("onUnregistGoogleAccountHandover"));
		unity.IsRegistedGoogleAccountHandoverCode(obj, account);
		show("IsRegistedGoogleAccountHandoverCode", phone.await("onIsRegistedGoogleAccountHandoverCode"));
		unity.ShowAccountPicker(obj, "Choose an account");
		shadowOf(phone.started(GoogleAccountPickerActivity.class)).callOnActivityResult(1100, Activity.RESULT_CANCELED, null);
		phone.await("onCacnelPickupGoogleAccount");

		// 5. product list
		show("RequestProductInfo", unity.RequestProductInfo("inapp", obj));
		show("  onProductRequestNotId", phone.await("onProductRequestNotId"));
		show("  onProductRequestInvalid", phone.await("onProductRequestInvalid"));
		show("  onProductRequestInfo", phone.await("onProductRequestInfo"));
		FWProductInfo gem = unity.GetProductInfo("gem100");
		show("GetProductInfo(gem100) as JSON", MobaFrameworkForUnity.FWProductInfoToJSON(gem));

		// 6. purchase, which the buyer cancels
		show("PaymentProduct", unity.PaymentProduct(gem, obj));
		IABProxyActivity proxy = phone.started(IABProxyActivity.class);
		phone.await("onStartBillingSuccess");
		shadowOf(proxy).callOnActivityResult(1000, Activity.RESULT_CANCELED, null);
		phone.await("onPaymentTransactionCancel");

		// 7. restore count, 8. restore
		unity.RestoreItemNum(obj);
		show("RestoreItemNum", phone.await("onRestoreNum"));
		unity.RestorePayments(obj);
		phone.await("onRestoreFinished");
		unity.RestoreProduct(gem, obj);
		phone.await("onRestoreFinished");

		// 15. unbind
		show("bound to the store", shadowOf(phone.app).getBoundServiceConnections().size() > shadowOf(phone.app).getUnboundServiceConnections().size());
		unity.UnbindGoogleService();
		show("UnbindGoogleService, still bound", shadowOf(phone.app).getBoundServiceConnections().size() > shadowOf(phone.app).getUnboundServiceConnections().size());

		// 9. store choice: Rakuten's store app missing, then installed under another certificate
		unity.SwitchRakutenBillingConnection("");
		unity.RestoreItemNum(obj);
		show("Rakuten, store app missing", phone.await("onRestoreNumBindServiceFailed"));
		phone.installPackage("jp.co.rakuten.appmarket", Base64.decode(Phone.OTHER_CERT, Base64.DEFAULT));
		unity.RestoreItemNum(obj);
		show("Rakuten, another certificate", phone.await("onRestoreNumBindServiceFailed"));
		unity.SwitchGooglePlayBillingConnection();
		unity.RestoreItemNum(obj);
		show("back on Google Play: RestoreItemNum", phone.await("onRestoreNum"));

		phone.server.stop();
	}
}
