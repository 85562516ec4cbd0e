/*
 * Proxy activity through which Unity starts an in-app purchase. onCreate reads connection settings
 * and a product from the launching intent and builds a MobaFrameworkLib. It then creates, by
 * reflection, the billing connection class named in the extras and asks the lib to start billing
 * for the product. Outcomes go to the Unity object named in the extras via UnitySendMessage. The
 * purchase screen's result comes back in onActivityResult, which hands it to the lib on a worker
 * thread and finishes at once, and onDestroy unbinds the lib's service.
 */
package jp.co.evrevan.framework.unity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.GooglePlayConnection;
import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;

public class IABProxyActivity extends StartBillingActivity {
	private MobaFrameworkLib lib;
	/**
	 * Set in onCreate and used by every callback, including those run on the worker thread after
	 * the activity has finished.
	 */
	private String callbackObjectName;

	/* (非 Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Only the stored intent changes; the purchase was started from the first intent's extras
		// in onCreate.
		setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;

		Log.i("DEBUGLOG", "Get Intent");
		intent = getIntent();

		// インテントからデータ取得
		Log.i("DEBUGLOG", "Load hostname");
		String hostname = intent.getExtras().getString("hostname");
		String version = intent.getExtras().getString("version");
		Log.i("DEBUGLOG", "Loaded hostname : " + hostname + " / " + version);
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
		// billingClass must be the fully qualified name of a GooglePlayConnection subclass, such
		// as jp.co.evrevan.framework.rakuten.RakutenConnection; billingPackageName is written into
		// that connection's packageName field.
		String billingClassName = intent.getExtras().getString("billingClass");
		String billingPackageName = intent.getExtras().getString("billingPackageName");
		String baseHostPath = intent.getExtras().getString("baseHostPath");
		Log.i("DEBUGLOG", "Load baseHostPath:" + baseHostPath);

		Log.i("DEBUGLOG", "Load product");
		// FWProductInfo is Parcelable, which lets the product travel inside the intent's extras.
		FWProductInfo product = intent.getExtras().getParcelable("product");

		try {
			// Libインスタンス作成
			lib = MobaFrameworkLib.createInstance(
					this
					, hostname
					, version
					, accessKey_crypto
					, accessKey_iv
					, sharedKey_crypto
					, sharedKey_iv
					, service
					, accessGroup
					, signature
					, debug
			);

			// baseHostPath is applied right after creation, before any connection or billing call
			// uses the lib.
			lib.setBaseHostPath(baseHostPath);

			// 支払い処理用コネクションクラス作成、設定
			try {
				@SuppressWarnings("unchecked")
				Class<GooglePlayConnection> billingClass = (Class<GooglePlayConnection>) Class
				.forName(billingClassName);
				// The class needs a public constructor taking exactly a MobaFrameworkLib, as
				// RakutenConnection declares; a missing class, a missing constructor or a failed
				// instantiation all land in the catch below.
				Constructor<GooglePlayConnection> c = billingClass.getConstructor(MobaFrameworkLib.class);

				GooglePlayConnection conn = c.newInstance(lib);
				// packageName is set before the connection is handed to lib; RakutenConnection
				// reads this field when it creates its RakutenCheckoutService.
				conn.packageName = billingPackageName;

				lib.setGooglePlayConnection(conn);
			} catch (Exception e) {
				e.printStackTrace();
				UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingException", e.getMessage());
				this.finish();
			}

			// onSuccess is the only callback here that leaves the activity open, because the
			// purchase screen's result is delivered to onActivityResult; every other outcome
			// notifies Unity and finishes.
			lib.startBillingByProduct(this, product, new ICallbackStartBilling() {
				@Override
				public void onSuccess(FWProductInfo product) {
					UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingSuccess", MobaFrameworkForUnity.FWProductInfoToJSON(product));
				}
				@Override
				public void onItemAlreadyOwnerd(FWProductInfo product) {
					UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingItemAlreadyOwnerd", MobaFrameworkForUnity.FWProductInfoToJSON(product));
					IABProxyActivity.this.finish();
				}
				@Override
				public void onException(FWProductInfo product, Exception e) {
					UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingException", e.getMessage());
					IABProxyActivity.this.finish();
				}
				@Override
				public void onIsPurchaseFailed(FWProductInfo product, MobaFrameworkData result, FWHttpResponse result_http) {
					// The payload is built by string concatenation: returnCode 1, message "ng" and
					// HTTP code 500 give {"result": {"code": "1", "message":"ng"}, "response":
					// {"code": "500"}, "error": ""}.
					String json = "{";
					json += "\"result\": {\"code\": \"" + result.returnCode + "\", \"message\":\"" + result.message + "\"}, ";
					json += "\"response\": {\"code\": \"" + result_http.code + "\"}, ";
					json += "\"error\": \"\"";
					json += "}";
					UnityPlayer.UnitySendMessage(callbackObjectName, "onIsPurchaseFailed", json);
					IABProxyActivity.this.finish();
				}

				@Override
				public void onBindServiceFailed(int return_code) {
					UnityPlayer.UnitySendMessage(callbackObjectName, "onStartBillingBindServiceFailed", String.valueOf(return_code));
					IABProxyActivity.this.finish();
				}});
		} catch (MobaFrameworkException e) {
			e.printStackTrace();
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The lib's handling runs on a new thread so this method can return and finish at once;
		// its callbacks only call UnitySendMessage and never touch the activity.
		Thread thread = new Thread(new Runnable() {
			@Override
            public void run() {
				try {
					IABProxyActivity.this.lib.onActivityResultByBilling(requestCode, resultCode, data, new ICallbackPaymentProduct() {
						@Override
						public void onPaymentTransactionPurchasedRequestFailed(
								FWPurchaseData purcharseData,
								MobaFrameworkData result, FWHttpResponse responce) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionPurchasedRequestFailed", "");
						}

						@Override
						public boolean onPaymentTransactionPurchasedPrepareRequest(
								FWPurchaseData purcharseData) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionPurchasedPrepareRequest", "");
							return true;
						}

						@Override
						public boolean onPaymentTransactionPurchasedPostRequest(
								FWPurchaseData purcharseData,
								MobaFrameworkData result,
								FWHttpResponse responce) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionPurchasedPostRequest", "");
							return true;
						}

						@Override
						public void onPaymentTransactionPurchasedFinished(
								FWPurchaseData purchaseData, MobaFrameworkData result) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionPurchasedFinished", "");
						}

						@Override
						public void onPaymentTransactionCancel() {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onPaymentTransactionCancel", "");
						}
					}, new ICallbackConsumePurchase() {
						@Override
						public void onConsumeSuccess() {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeSuccess", "");
						}

						@Override
						public void onConsumeFailed(int responceCode) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeFailed", String.valueOf(responceCode));
						}

						@Override
						public void onConsumeException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int return_code) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeBindServiceFailed", String.valueOf(return_code));
						}});
				} catch (MobaFrameworkException e) {
					e.printStackTrace();
				}
            }
		});
		thread.start();
		// finish is called right after the thread starts, without waiting for it.
		this.finish();
	}

	@Override
	protected void onDestroy() {
		DLog.debug("IABProxyActivity destroy");

		// lib stays null when createInstance failed in onCreate
		if (lib != null) {
			// Releases the lib's Google service binding when the activity goes away.
			lib.unbindGoogleService(null);
		}

		super.onDestroy();
	}
}
