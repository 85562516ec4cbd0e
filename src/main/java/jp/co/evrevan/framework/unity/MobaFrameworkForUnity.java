/*
 * Bridges a Unity game to the framework library: Unity calls these public methods, which forward
 * to one MobaFrameworkLib instance, and results come back either as return values or later through
 * UnityPlayer.UnitySendMessage to a game object named by the caller. Slow network and billing work
 * runs on a new Thread or inside callback interfaces, and each callback method turns its arguments
 * into one string (a JSON array, an exception message or a number) sent under a fixed method name.
 * The constructor keeps the configuration strings so that purchases and the account picker can
 * hand them to separate activities as intent extras. GetProductInfo depends on an earlier
 * successful RequestProductInfo, which fills the cached product map. The billing connection starts
 * as Google Play and can be swapped for Rakuten.
 */
package jp.co.evrevan.framework.unity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Map;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.GooglePlayConnection;
import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.rakuten.RakutenConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through CreateInstance, because both constructors are private.
 */
public class MobaFrameworkForUnity {

	private MobaFrameworkLib lib;
	/**
	 * Stays null until onProductRequestInfo runs, and each successful product request replaces the
	 * whole map; it is written from the callback's thread and read by GetProductInfo from Unity's
	 * thread.
	 */
	private Map<String, FWProductInfo> productInfos = null;


	/**
	 * Copies of the constructor arguments; PaymentProduct and ShowAccountPicker send most of them
	 * as intent extras.
	 */
	private String _hostname;
	private String _version;
	private String _accessKey_crypto;
	private String _accessKey_iv;
	private String _sharedKey_crypto;
	private String _sharedKey_iv;
	private String _nmpidKey_crypto;
	private String _nmpidKey_iv;
	private String _service;
	private String _accessGroup;
	private String _nmpidaccessGroup;
	private String _signature;
	private boolean _debug;

	private MobaFrameworkForUnity(){}

	private MobaFrameworkForUnity(Context context,String hostname,String version,String accessKey_crypto,String accessKey_iv,
									String sharedKey_crypto,String sharedKey_iv,String nmpidKey_crypto,
									String nmpidKey_iv,
									String service,String accessGroup,String nmpidaccessGroup
									,String signature, boolean debug) throws MobaFrameworkException{

		Log.i("MFWU","Call Constract");

		_hostname = hostname;
		_version = version;
		_accessKey_crypto = accessKey_crypto;
		_accessKey_iv = accessKey_iv;
		_sharedKey_crypto = sharedKey_crypto;
		_sharedKey_iv = sharedKey_iv;
		_nmpidKey_crypto = nmpidKey_crypto;
		_nmpidKey_iv = nmpidKey_iv;
		_service = service;
		_accessGroup = accessGroup;
		_nmpidaccessGroup = nmpidaccessGroup;
		_signature = signature;
		_debug = debug;
		// The library must exist before SwitchGooglePlayBillingConnection runs, since that method
		// does nothing while lib is null; if createInstance throws, the exception leaves the
		// constructor and no instance is made.
		lib = MobaFrameworkLib.createInstance(context, hostname, version, accessKey_crypto, accessKey_iv, sharedKey_crypto, sharedKey_iv, nmpidKey_crypto,nmpidKey_iv,
											service, accessGroup, nmpidaccessGroup, signature, debug);

		SwitchGooglePlayBillingConnection();
	}

	/**
	 * Swallows MobaFrameworkException and returns null in that case, so Unity code has to check
	 * the result before calling anything on it.
	 */
	public static MobaFrameworkForUnity CreateInstance(Context context,String hostname,String version,String accessKey_crypto,String accessKey_iv,
												String sharedKey_crypto,String sharedKey_iv,String nmpidKey_crypto,
												String nmpidKey_iv,
												String service,String accessGroup,String nmpidaccessGroup
											,String signature, boolean debug ){
		Log.i("MFWU","Call CreateInstance");
		MobaFrameworkForUnity instance = null;
		try {
			instance = new MobaFrameworkForUnity( context, hostname, version, accessKey_crypto, accessKey_iv,
												  sharedKey_crypto,  sharedKey_iv, nmpidKey_crypto,
												  nmpidKey_iv, service, accessGroup, nmpidaccessGroup
												  , signature, debug );

		} catch (MobaFrameworkException e) {
		}
		return instance;
	}

	public String GetUUID(){
		return lib.getUUID();
	}
	public String GetSharedUUID(){
		return lib.getSharedUUID();
	}
	public String GetNmpidUUID(){
		return lib.getNmpidUUID();
	}
	public String ResetUUID(){
		return lib.resetUUID();
	}
	public String GetLOCALE(){
		return lib.getLOCALE();
	}

	/**
	 * Returns false both when the library reports failure and when it throws
	 * MobaFrameworkException.
	 */
	public boolean SetupBaseHostpath(){
		boolean bResult=false;
		try {
			bResult = lib.setupBaseHostPath();
		} catch (MobaFrameworkException e) {

		}
		return bResult;
	}

	public void SetBaseHostpath(String BaseHostpath){
		lib.setBaseHostPath(BaseHostpath);
	}
	public String GetBaseHostpath(){
		return lib.getBaseHostPath();
	}
	public void AddFrameworkSite( String site_name ){
		lib.addFrameworkSite( site_name );
	}
	/**
	 * The library's header map becomes one JSON object of header name to value, so Unity receives
	 * text such as {"name":"value"}.
	 */
	public String MakeHeaders(){
		JSONObject json_obj = new JSONObject(lib.getFrameworkConnection().makeAccessHeaders());
		return json_obj.toString();
	}


	/**
	 * The item list is pulled from the server synchronously on the calling thread; true only means
	 * that the pull and the hand-off to requestProductInfo did not throw MobaFrameworkException,
	 * and the product data itself arrives later through the callbacks below.
	 */
	public boolean RequestProductInfo( String key, final String callbackObjectName){
		boolean bResult=false;
		try {
			Map<String, FWProductInfo> itemMap = lib.pullItemListFromServer(key);
			lib.requestProductInfo(itemMap, new ICallbackRequestProductInfo() {

				@Override
				public void onProductRequestNotId(ArrayList<FWProductInfo> emptyIdProducts) {
					// Only product IDs are sent, not whole product objects: two products "a" and
					// "b" reach Unity as ["a","b"], and an empty list as [].
					JSONArray json_array = new JSONArray();

					for( FWProductInfo info : emptyIdProducts ){
						json_array.put( info.productId );
					}
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestNotId", json_array.toString());
				}
				@Override
				public void onProductRequestInvalid(ArrayList<FWProductInfo> invalidProducts) {
					JSONArray json_array = new JSONArray();

					for( FWProductInfo info : invalidProducts ){
						json_array.put( info.productId );
					}
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestInvalid", json_array.toString());
				}

				@Override
				public void onProductRequestInfo(Map<String, FWProductInfo> productMap) {
					// Cached so that GetProductInfo can later return the full FWProductInfo
					// objects for the IDs Unity just received.
					productInfos = productMap;


					JSONArray json_array = new JSONArray();

					for( FWProductInfo info : productMap.values() ){
						json_array.put( info.productId );

					}
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestInfo", json_array.toString());
				}

				@Override
				public void onProductRequestException(Exception e) {
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestException", e.getMessage());
				}

				@Override
				public void onBindServiceFailed(int return_code) {
					// The int is turned into decimal text by string concatenation, so code 3 is
					// sent as "3".
					UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestBindServiceFailed", "" + return_code);
				}
			});
			bResult=true;

		} catch (MobaFrameworkException e) {
		}

		return bResult;
	}

	/**
	 * Returns the first cached entry whose productId ends with the argument, in the map's
	 * iteration order: "gem100" matches "com.app.gem100". An empty argument matches any entry,
	 * because endsWith("") is always true. The result is null before any product request has
	 * succeeded and when nothing matches.
	 */
	public FWProductInfo GetProductInfo(String productID){

		if( productInfos == null ){
			return null;
		}
		for (FWProductInfo info : productInfos.values()) {
		    if(info.productId.endsWith(productID)){
			    return info;
		    }
		}
		return null;
	}

	public void UnbindGoogleService(){
		// Passes null as the argument to unbindGoogleService.
		lib.unbindGoogleService(null);
	}

	public boolean IsMatchSignaturePackageName(String packagename, String signature) {
		return lib.isMatchSignaturePackageName(packagename, signature);
	}

	/**
	 * The purchase runs in IABProxyActivity, which never gets this object, so everything it needs
	 * travels as intent extras. The product must therefore be storable in an Intent. The result is
	 * always true once startActivity returns; how the purchase ends is reported to
	 * callbackObjectName by that activity.
	 */
	public boolean PaymentProduct( final FWProductInfo product , final String callbackObjectName) {

		Intent intent = new Intent(UnityPlayer.currentActivity, IABProxyActivity.class);
        intent.putExtra("hostname", _hostname);
        intent.putExtra("version", _version);
        intent.putExtra("accessKey_crypto", _accessKey_crypto);
        intent.putExtra("accessKey_iv", _accessKey_iv);
        intent.putExtra("sharedKey_crypto", _sharedKey_crypto);
        intent.putExtra("sharedKey_iv", _sharedKey_iv);
        intent.putExtra("service", _service);
        intent.putExtra("accessGroup", _accessGroup);
        intent.putExtra("signature", _signature);
        intent.putExtra("product", product);
        intent.putExtra("callbackObjectName", callbackObjectName);
        intent.putExtra("debugMode", _debug);
        // The class name and package name of the current connection let the activity build the
        // same billing backend that SwitchGooglePlayBillingConnection or
        // SwitchRakutenBillingConnection selected here.
        intent.putExtra("billingClass", lib.getGooglePlayConnection().getClass().getCanonicalName());
        intent.putExtra("billingPackageName", lib.getGooglePlayConnection().packageName);
        // Sends the current base host path so that the activity talks to the host chosen by
        // SetBaseHostpath or SetupBaseHostpath.
        intent.putExtra("baseHostPath",lib.getBaseHostPath());

		Log.i("ForUnity","start by currentActivity2");

        UnityPlayer.currentActivity.startActivity(intent);

		return true;
	}

	/**
	 * Runs on a new thread; a FWBillingServiceException thrown by restoreItemNum is sent under the
	 * same name as the onException callback, so Unity handles both through one handler.
	 */
	public void RestoreItemNum(final String callbackObjectName) {
		Thread createThread = new Thread( new Runnable() {

			@Override
			public void run() {
				try {
					lib.restoreItemNum(new ICallbackRestorePaymentNum() {

						@Override
						public void onRestoreNum(int num) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreNum", String.valueOf(num));
						}

						@Override
						public void onException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePaymentNumException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int return_code) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreNumBindServiceFailed", "" + return_code);
						}
					});
				} catch (FWBillingServiceException e) {
					UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePaymentNumException", e.getMessage());
				}
			}

		});

		createThread.start();

	}

	public void RestorePayments(final String callbackObjectName){
		this.RestorePayments(callbackObjectName, false);
	}

	/**
	 * force_restore is passed straight to lib.restorePayments. Restore progress and the consuming
	 * of each purchase go to two separate callback sets, and both report to the same object.
	 */
	public void RestorePayments( final String callbackObjectName, final boolean force_restore)
	{
		Log.i("RESTORE_DEBUGING","FUNCTION START");
		Thread createThread = new Thread( new Runnable() {

						@Override
						public void run() {
							Log.i("RESTORE_DEBUGING","[ASYNC TASK]DO_IN_BACKGROUND");
							try {
								lib.restorePayments(new ICallbackRestore() {

									@Override
									public boolean onRestorePrepareRequest(FWPurchaseData purchaseData) {
										UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePrepareRequest", purchaseData.getJsonText());

										// Every restore callback here that returns a boolean
										// returns true; how the library uses that value is decided
										// inside lib.
										return true;
									}

									@Override
									public boolean onRestorePostRequest(FWPurchaseData purchaseData, MobaFrameworkData result, FWHttpResponse response) {
										// Sends an empty payload, unlike RestoreProduct, which
										// sends the purchase JSON here.
										UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePostRequest", "");
										return true;
									}
									@Override
									public void onRestoreFinished() {
										UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFinished", "");
									}

									@Override
									public boolean onRestoreFailed(FWPurchaseData purchaseData, MobaFrameworkData result, FWHttpResponse response) {
										UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFailed", purchaseData.getJsonText());
										return true;
									}

									@Override
									public void onException(Exception e) {
										UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreException", e.getMessage());
									}

									@Override
									public void onBindServiceFailed(int return_code) {
										UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreBindServiceFailed", "" + return_code);
									}

								}

										,new ICallbackConsumePurchase() {

											@Override
											public void onConsumeSuccess() {
												UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeSuccess", "");
											}

											@Override
											public void onConsumeFailed(int code) {
												UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeFailed", String.valueOf(code));
											}

											@Override
											public void onConsumeException(Exception e) {
												UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeException", e.getMessage());
											}

											@Override
											public void onBindServiceFailed(int return_code) {
												UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeBindServiceFailed", "" + return_code);
											}
										}
										,force_restore);
							} catch (FWBillingServiceException e) {
								e.printStackTrace();
							} catch (MobaFrameworkException e) {
								e.printStackTrace();
							}
						}

					});
			createThread.start();
			Log.i("RESTORE_DEBUGING","FUNCTION END");
	}

	/**
	 * Restores a single product on a new thread with the same callback names as RestorePayments; a
	 * MobaFrameworkException thrown by restoreProduct is dropped without any message to Unity.
	 */
	public void RestoreProduct(final FWProductInfo product , final String callbackObjectName ) {

		Thread createThread = new Thread( new Runnable() {

			@Override
			public void run() {
				try {
					lib.restoreProduct(product, new ICallbackRestore() {

						@Override
						public boolean onRestorePrepareRequest(FWPurchaseData purchaseData) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePrepareRequest", purchaseData.getJsonText());

							return true;
						}

						@Override
						public boolean onRestorePostRequest(FWPurchaseData purchaseData, MobaFrameworkData result, FWHttpResponse response) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePostRequest", purchaseData.getJsonText());
							// Returns false, whereas RestorePayments returns true from the same
							// callback.
							return false;
						}
						@Override
						public void onRestoreFinished() {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFinished", "");
						}

						@Override
						public boolean onRestoreFailed(FWPurchaseData purchaseData, MobaFrameworkData result, FWHttpResponse response) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFailed", purchaseData.getJsonText());
							return true;
						}

						@Override
						public void onException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int return_code) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreBindServiceFailed", "" + return_code);
						}

					},new ICallbackConsumePurchase() {

						@Override
						public void onConsumeSuccess() {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeSuccess", "");
						}

						@Override
						public void onConsumeFailed(int code) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeFailed", String.valueOf(code));
						}

						@Override
						public void onConsumeException(Exception e) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeException", e.getMessage());
						}

						@Override
						public void onBindServiceFailed(int return_code) {
							UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeBindServiceFailed", "" + return_code);
						}
					});
				} catch (MobaFrameworkException e) {
				}

			}

		});
		createThread.start();
	}

	/**
	 * Puts a fresh GooglePlayConnection in place of whatever connection was set before, including
	 * a Rakuten one; the constructor also calls this, so Google Play is the default.
	 */
	public void SwitchGooglePlayBillingConnection() {
		if (lib != null) {
			lib.setGooglePlayConnection(new GooglePlayConnection(lib));
		}
	}

	public void SwitchRakutenBillingConnection(String selluser_id) {
		if (lib != null) {
			RakutenConnection rakutenConnection = new RakutenConnection(lib);
			// The package name is replaced only by a non-null, non-empty id, so null or "" keeps
			// the value RakutenConnection sets itself.
			if(selluser_id != null && !selluser_id.equals("")){
				rakutenConnection.packageName = selluser_id;
			}
			// Stored through the same setter as the Google connection, so PaymentProduct's
			// billingClass extra will then name RakutenConnection.
			lib.setGooglePlayConnection(rakutenConnection);
		}
	}

	public void ShowAccountPicker(String callbackObjectName,String title){
		Log.i("ForUnity","start by ShowAccountPicker");

		// The account picker activity gets its configuration from the extras and reports to
		// callbackObjectName itself; unlike PaymentProduct, no version or base host path is sent.
		Intent intent = new Intent(UnityPlayer.currentActivity, GoogleAccountPickerActivity.class);
		intent.putExtra("hostname", _hostname);
		intent.putExtra("accessKey_crypto", _accessKey_crypto);
		intent.putExtra("accessKey_iv", _accessKey_iv);
		intent.putExtra("sharedKey_crypto", _sharedKey_crypto);
		intent.putExtra("sharedKey_iv", _sharedKey_iv);
		intent.putExtra("service", _service);
		intent.putExtra("accessGroup", _accessGroup);
		intent.putExtra("signature", _signature);
		intent.putExtra("callbackObjectName", callbackObjectName);
		intent.putExtra("debugMode",_debug);
		intent.putExtra("title",title);

		Log.i("ForUnity","start by GoogleAccountPickerActivity");

		UnityPlayer.currentActivity.startActivity(intent);
	}

	public void AuthnationGoogleAccountByUUID( final String callbackObjectName ,final String account) {
		Thread createThread = new Thread( new Runnable() {

			@Override
			public void run() {

				// The result sent is 1 when data.isEnable is true, otherwise data.returnCode, and
				// -999 when the library throws: isEnable false with returnCode 5 sends "5".
				int result = -999;

				try {

					MobaFrameworkData data = lib.authnationGoogleAccountByUUID( account );
					result = (data.isEnable)?1:data.returnCode;

				} catch (MobaFrameworkException e) {
					e.printStackTrace();
					result = -999;
				}

				UnityPlayer.UnitySendMessage(callbackObjectName, "onAuthnationGoogleAccountByUUID", "" + result);
			}

		});
		createThread.start();
	}

	/**
	 * Works the same way as AuthnationGoogleAccountByUUID, using the same 1 / returnCode / -999
	 * mapping, but calls authnationUUIDByGooleAccount and sends the result as
	 * onAuthnationUUIDByGoogleAccount.
	 */
	public void AuthnationUUIDByGooleAccount( final String callbackObjectName ,final String account) {
		Thread createThread = new Thread( new Runnable() {

			@Override
			public void run() {

				int result = -999;

				try {

					MobaFrameworkData data = lib.authnationUUIDByGooleAccount( account );
					result = (data.isEnable)?1:data.returnCode;

				} catch (MobaFrameworkException e) {
					e.printStackTrace();
					result = -999;
				}

				UnityPlayer.UnitySendMessage(callbackObjectName, "onAuthnationUUIDByGoogleAccount", "" + result);
			}

		});
		createThread.start();
	}

	public void IsRegistedGoogleAccountHandoverCode( final String callbackObjectName ,final String account) {
		Thread createThread = new Thread( new Runnable() {

			@Override
			public void run() {

				// The int from lib is sent unchanged.
				int result = lib.isRegistedGoogleAccountHandoverCode( account );

				UnityPlayer.UnitySendMessage(callbackObjectName, "onIsRegistedGoogleAccountHandoverCode", "" + result);
			}

		});
		createThread.start();
	}

	public void UnregistGoogleAccountHandover( final String callbackObjectName ,final String account) {
		Thread createThread = new Thread( new Runnable() {

			@Override
			public void run() {

				// As with the registration check, the library's int goes to Unity as decimal text;
				// this block has no exception handling.
				int result = lib.unregistGoogleAccountHandover( account );

				UnityPlayer.UnitySendMessage(callbackObjectName, "onUnregistGoogleAccountHandover", "" + result);
			}

		});
		createThread.start();
	}

	/**
	 * Static helper that gives Unity a product's fields as JSON under the keys product_id, price,
	 * description and title, and returns null if JSONObject.put throws JSONException.
	 */
	public static String FWProductInfoToJSON( FWProductInfo productInfo ){
		JSONObject json = new JSONObject();
		try {
			json.put("product_id", productInfo.productId);
			json.put("price",productInfo.price);
			json.put("description",productInfo.description);
			json.put("title", productInfo.title);
		} catch (JSONException e) {

			e.printStackTrace();
			return null;
		}

		return json.toString();
	}

	public void SetDebugLog( String debugFlg ) {
		// Only the exact, case-sensitive text "true" turns forced debug logging on; any other text
		// such as "True" or "1" turns it off, and a null argument throws NullPointerException.
		if ( debugFlg.equals( "true" ) ) {
			DLog.setForceDebugLog( true );
		}else{
			DLog.setForceDebugLog( false );
		}
	}
}
