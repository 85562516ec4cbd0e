/*
 * Proxy activity that lets Unity pick a Google account. onCreate builds a MobaFrameworkLib from
 * the launching intent's extras and opens the account picker under request code 1100.
 * onActivityResult then reports the chosen account name, or a cancel, to the Unity object named in
 * the extras, and finishes.
 */
package jp.co.evrevan.framework.unity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;

public class GoogleAccountPickerActivity extends Activity {
	private MobaFrameworkLib lib;
	private String callbackObjectName;

	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent; the picker was already opened from the first intent in
		// onCreate, so a later intent's extras are never read.
		setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent;

		Log.i("DEBUGLOG", "Get Intent");
		intent = this.getIntent();

		// インテントからデータ取得
		Log.i("DEBUGLOG", "Load hostname");
		// Every extra is read through getExtras, so the launching intent must carry a bundle;
		// absent keys give null strings and false for debugMode.
		String hostname = intent.getExtras().getString("hostname");
		Log.i("DEBUGLOG", "Loaded hostname : " + hostname);
		Log.i("DEBUGLOG", "Load accessKey_crypto");
		String accessKey_crypto = intent.getExtras().getString("accessKey_crypto");
		Log.i("DEBUGLOG", "Load accessKey_iv");
		String accessKey_iv = intent.getExtras().getString("accessKey_iv");
		Log.i("DEBUGLOG", "Load sharedKey_crypto");
		String sharedKey_crypto = intent.getExtras().getString("sharedKey_crypto");
		Log.i("DEBUGLOG", "Load sharedKey_iv");
		String sharedKey_iv = intent.getExtras().getString("sharedKey_iv");
		Log.i("DEBUGLOG", "Load service");
		String service = intent.getExtras().getString("service");
		Log.i("DEBUGLOG", "Load accessGroup");
		String accessGroup = intent.getExtras().getString("accessGroup");
		Log.i("DEBUGLOG", "Load signature");
		String signature = intent.getExtras().getString("signature");
		Log.i("DEBUGLOG", "Load callbackObjectName");
		callbackObjectName = intent.getExtras().getString("callbackObjectName");
		boolean debug = intent.getExtras().getBoolean("debugMode");
		String title = intent.getExtras().getString("title");

		try {
			// Libインスタンス作成
			lib = MobaFrameworkLib.createInstance(
					this
					, hostname
					, accessKey_crypto
					, accessKey_iv
					, sharedKey_crypto
					, sharedKey_iv
					, service
					, accessGroup
					, signature
					, debug
			);
			// 1100 is the request code onActivityResult checks, so changing one means changing the
			// other.
			lib.showAccountPicker(this, title, 1100);
		} catch (MobaFrameworkException e) {
			e.printStackTrace();
			// When creation fails, the activity closes without sending any Unity message.
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-OK result or any other request code takes the cancel path with an empty payload.
		if (requestCode == 1100 && resultCode == Activity.RESULT_OK) {
			String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			UnityPlayer.UnitySendMessage(callbackObjectName, "onPickupGoogleAccount", account);
		} else {
			UnityPlayer.UnitySendMessage(callbackObjectName, "onCacnelPickupGoogleAccount", "");
		}
		this.finish();
	}

	@Override
	protected void onDestroy() {
		DLog.debug("GoogleAccountPickerActivity destroy");

		super.onDestroy();
	}
}
