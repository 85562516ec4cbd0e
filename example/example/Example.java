package example;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import jp.co.evrevan.framework.unity.GoogleAccountPickerActivity;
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

		phone.server.stop();
	}
}
