/*
 * Connects to the in-app billing service and runs the purchase, restore and consume flows on it,
 * working with the app's own server. bindService binds the Android service, checks
 * isBillingSupported for "inapp" and reports through an ICallbackConnection. execServiceFunciton
 * runs an IRunnableBillingService at once when the service is connected, or after a bind
 * otherwise; product details, buy intents, purchase lists and consumes all go through it.
 * Purchases and restores post the signed purchase JSON and signature to the server, then either
 * consume the purchase or record its token in a SharedPreferences list that restores skip. The
 * null callback classes stand in for null callbacks, so each step can call back without checks.
 */
package jp.co.evrevan.framework;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.GooglePlayInAppBillingService;
import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackGetPurchases;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.IGooglePlayBillingService;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InApp billing API の接続管理クラス
 */
public class GooglePlayConnection {
	
	/** intent に渡す REQUEST_KEY を記載する文字列 */
	public static final String REQUEST_KEY_ITEM_LIST = "ITEM_ID_LIST";
	
	/** 商品情報を 定数 で記載する文字列 */
	public static final String TYPE_INAPP = "inapp";
	
	/** GETPURCHASES 購入情報 */
	public static final String RESPONCE_KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	
	/** 返却データの 決済結果 の項目名 */
	public static final String RESPONSE_KEY_RESULT_CODE = "RESPONSE_CODE";
	
	/** 返却リストの 詳細リスト の項目名 */
	public static final String RESPONSE_KEY_DETAIL_LIST = "DETAILS_LIST";

	/**
	 * Bundle keys read from getPurchases pages. The data and signature lists are paired by index
	 * during a restore, and the continuation token drives the paging loop in getPurchaseList.
	 */
	public static final String RESPONSE_KEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	/**
	 * Key of the signature extra in the purchase result Intent; it is posted to the server beside
	 * the purchase JSON.
	 */
	public static final String RESPONSE_KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	
	/** 接続コールバックの null 実装 */
	static class CallbackConnectionNull implements ICallbackConnection {
		@Override
		public void onServiceConnected() {}

		@Override
		public void onServiceDisconnected() {}

		/**
		 * Only the exception case acts: it prints the stack trace, so a failure with no caller
		 * callback still leaves a trace.
		 */
		@Override
		public void onServiceException(Exception e) { e.printStackTrace(); }

		@Override
		public void onServiceConnectFailed(int return_code) {}
	}
	/**
	 * bindCallback gets the result of the bind under way. unbindCallback is told when Android
	 * reports the service disconnected. Both start as null objects, so callers may pass null.
	 */
	private ICallbackConnection bindCallback = new CallbackConnectionNull();
	private ICallbackConnection unbindCallback = new CallbackConnectionNull();
	
	/** 接続待ちの二つのコールバックに同じ結果を渡す */
	static class CallbackConnectionPair implements ICallbackConnection {
		private final ICallbackConnection first;
		private final ICallbackConnection second;
		CallbackConnectionPair(ICallbackConnection first, ICallbackConnection second) {
			this.first = first;
			this.second = second;
		}
		/**
		 * first is always told before second. When a third call joins, first is itself a pair, so
		 * the callbacks are told in the order their bindService calls arrived.
		 */
		@Override public void onServiceConnected() { first.onServiceConnected(); second.onServiceConnected(); }
		@Override public void onServiceDisconnected() { first.onServiceDisconnected(); second.onServiceDisconnected(); }
		@Override public void onServiceException(Exception e) { first.onServiceException(e); second.onServiceException(e); }
		@Override public void onServiceConnectFailed(int return_code) { first.onServiceConnectFailed(return_code); second.onServiceConnectFailed(return_code); }
	}
	
	/**
	 * Returns true from the prepare and post hooks, so onActivityResultByBilling goes on to
	 * consume or record the purchase when no callback is given.
	 */
	static class CallbackPaymentProductNull implements ICallbackPaymentProduct {
		@Override public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData purcharseData) {return true;};
		@Override public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData purcharseData, MobaFrameworkData result, FWHttpResponse responce) {};
		@Override public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData purcharseData, MobaFrameworkData result, FWHttpResponse responce) { return true; };
		@Override public void onPaymentTransactionPurchasedFinished(FWPurchaseData purchaseData, MobaFrameworkData result){};
		@Override public void onPaymentTransactionCancel() { /* 購入処理をキャンセルした */ }
	}
	
	/**
	 * Its true returns let restorePayments continue through every purchase when the caller passed
	 * no restore callback.
	 */
	static class CallbackRestoreNull implements ICallbackRestore {
		@Override
		public boolean onRestorePrepareRequest(FWPurchaseData purcharseData) { return true; }

		@Override
		public boolean onRestorePostRequest(FWPurchaseData purcharseData, MobaFrameworkData result,
				FWHttpResponse responce) {
			return true;
		}
		
		@Override public boolean onRestoreFailed(FWPurchaseData purcharseData, MobaFrameworkData result, FWHttpResponse responce) { return true; };

		@Override
		public void onRestoreFinished() {}

		@Override
		public void onException(Exception e) {e.printStackTrace();}

		@Override
		public void onBindServiceFailed(int return_code) {}
		
	}
	
	/**
	 * Used when consumePurchase, onActivityResultByBilling or restorePayments get a null consume
	 * callback; only exceptions are printed.
	 */
	static class CallbackConsumePurchaseNull implements ICallbackConsumePurchase {
		@Override
		public void onConsumeSuccess() {}

		@Override
		public void onConsumeFailed(int code) {}

		@Override
		public void onConsumeException(Exception e) {e.printStackTrace();}

		@Override
		public void onBindServiceFailed(int return_code) {}
	}
	
	/**
	 * Used by getPurchaseList when it is given a null callback.
	 */
	static class CallbackGetPurchasesNull implements ICallbackGetPurchases {

		@Override
		public void onSuccess(Map<String, ArrayList<String>> list) {}

		@Override
		public void onException(Exception e) { e.printStackTrace(); }

		@Override
		public void onBindServiceFailed(int return_code) {}
	}
	
	/**
	 * Used by _startBillingByProduct when the purchase callback is null.
	 */
	static class CallbackStartBillingNull implements ICallbackStartBilling {
		@Override
		public void onSuccess(FWProductInfo info) {}

		@Override
		public void onItemAlreadyOwnerd(FWProductInfo info) {}

		@Override
		public void onIsPurchaseFailed(FWProductInfo info, MobaFrameworkData data, FWHttpResponse res) {}

		@Override
		public void onException(FWProductInfo info, Exception e) { e.printStackTrace(); }

		@Override
		public void onBindServiceFailed(int return_code) {}

	}
	
	/**
	 * execServiceFunction の引数用 
	 */
	public static interface IRunnableBillingService {
		/**
		 * Called with the connected service. When the service is already connected, it runs under
		 * syncBindLockObject on the caller's thread; otherwise it runs from the connection
		 * callback after a bind. A MobaFrameworkException it throws is routed to
		 * onFrameworkException.
		 */
		public void run(IGooglePlayBillingService billingService) throws MobaFrameworkException;
		/**
		 * Receives exceptions thrown by run, as well as exceptions raised while binding.
		 */
		public void onFrameworkException(Exception e);
		/**
		 * Receives the code from onServiceConnectFailed. This is either the non-zero
		 * isBillingSupported result or 1000, 1001 or 1002 from the checks in bindService.
		 */
		public void onFailed(int return_code);
	}
	
	private MobaFrameworkLib parent = null;
	public String packageName = "";
	
	/**
	 * Set from isBillingSupported on each connection. It stays false until a connection reports
	 * support.
	 */
	private boolean canBilling;
	/**
	 * Created on the first bindService and reused afterwards. Its isConnected state decides
	 * whether execServiceFunciton runs at once or binds first.
	 */
	private IGooglePlayBillingService billingService;
	/**
	 * Kept so that unbindService can pass the same object to Context.unbindService. It is null
	 * when no bind is held.
	 */
	private ServiceConnection billingServiceConn;
	/** bindService を呼び、onServiceConnected を待っている間 true */
	private boolean binding;
	/**
	 * Guards billingService connect and disconnect, the binding flag and billingServiceConn across
	 * callers and the service connection callbacks.
	 */
	private Object syncBindLockObject = new Object();
	
	/**
	 * packageName is read once from parent and passed to the billing service when
	 * createBillingService builds it.
	 */
	public GooglePlayConnection(MobaFrameworkLib parent) {
		this.parent = parent;
		packageName = parent.getPackageName();
	}
	
	/**
	 * IBillingService の作成の薄いラッパー
	 */
	protected IGooglePlayBillingService createBillingService() { return new GooglePlayInAppBillingService(3, packageName); }
	
	/** 購入時に使う payment モジュール名を取得する */
	protected String getPaymentModuleName() { return "payment"; }
	
	/** 購入時に使う payment ページ名を取得する */
	protected String getPaymentPageName() { return "paymentgoogle"; }
	
	/** 購入完了リスト保存用の SharedPreferences 名 */
	protected String getFinishPurchaseListName() { return "finish_purchaselist"; };
	

	/**
	 * GooglePlayBillingService に接続する
	 * 
	 * 接続は失敗するかもしれない
	 * 接続に成功しても IAP(InApp Billing) が利用できるかは別なので isBillingSupported() で確認し、
	 * 結果をコールバックで通知する
	 */
	public void bindService(ICallbackConnection callback) {
		// If bindService is called again before the connection completes, no second connection is
		// bound: the earlier and the new callback both get the result of the bind under way.
		ICallbackConnection earlier = bindCallback;
		// The new callback replaces the stored one first. The connection listener reads the field
		// only when it fires, so it reports to whichever callback is stored at that moment.
		bindCallback = (callback == null ? new CallbackConnectionNull() : callback);

		// Created only once; later binds reuse the same instance and only reconnect it.
		if (billingService == null) {
			// インスタンスの生成
			billingService = createBillingService();
		}

		DLog.debug("start bindService");
		billingService.debugInfo();
		// Check and bind happen under the lock. A second caller therefore sees binding already
		// true and joins the pending bind instead of starting another.
		synchronized (syncBindLockObject) {
			// An already connected service needs no bind; the callback is only stored here.
			// execServiceFunciton runs its task directly in that case and does not call this
			// method.
			if (! billingService.isConnected()) {
				if (binding) {
					// Example: call A starts a bind, and call B arrives before onServiceConnected.
					// bindCallback becomes a pair of A and B, so both receive the single result.
					bindCallback = new CallbackConnectionPair(earlier, bindCallback);
					return;
				}
				try {
					billingServiceConn = new ServiceConnection() {
						// Resets the service so the next execServiceFunciton binds again, then
						// tells unbindCallback, which is the null object unless unbindService set
						// one.
						@Override public void onServiceDisconnected(ComponentName name) {
							synchronized (syncBindLockObject) {
								DLog.info("disconnect billing service");
								
								billingService.disconnect();
								// 切断時のコールバック
								unbindCallback.onServiceDisconnected();
							}
						}
		
						@Override 
						public void onServiceConnected(ComponentName name, IBinder service) {
							// Connects and clears binding under the lock. The support check after
							// it runs outside the lock.
							synchronized(syncBindLockObject) {
								billingService.connect(service);
								binding = false;
								DLog.info("connect billing service");
							}
							
							int ret = -1;
							try {
								
								ret = billingService.isBillingSupported(TYPE_INAPP);
								canBilling = (ret == 0); // Billing が サポートされているか
								
								DLog.debug("is billing: " + canBilling);
								// Only result 0 counts as connected. Any other code goes to
								// onServiceConnectFailed, which execServiceFunciton turns into
								// onFailed.
								if (canBilling) {
									bindCallback.onServiceConnected();
								} else {
									bindCallback.onServiceConnectFailed(ret);
								}
								
							} catch (RemoteException e) {
								// A RemoteException from the support check marks billing
								// unavailable and reaches the callback as a service exception.
								e.printStackTrace();
								canBilling = false;
								bindCallback.onServiceException(e);
							}
						}
					};

					// The checks below report fixed codes through onServiceConnectFailed without
					// binding: 1001 when isInstalledRAM fails, 1002 when verifyRAMFingerPrint
					// fails, and 1000 when no service matches the intent.
					Context c = parent.getContext();

					// RAM がインストールされているかチェック
					if (!billingService.isInstalledRAM(c)) {
						bindCallback.onServiceConnectFailed(1001);
					// RAM のフィンガープリントをチェック
					} else if (!billingService.verifyRAMFingerPrint(c)) {
						bindCallback.onServiceConnectFailed(1002);
					// 通常の処理
					} else {
						Intent i = billingService.getIntent();
						// A null or empty list from queryIntentServices means nothing on the
						// device answers the billing intent, so no bind is attempted.
						if (c.getPackageManager().queryIntentServices(i, 0) == null || c.getPackageManager().queryIntentServices(i, 0).isEmpty() == true ) {
							// サービスが無い場合はエラーに
							DLog.error("empty intent " + i);
							bindCallback.onServiceConnectFailed(1000);
						
						} else {
							// GPLAY のサービスへの接続
							DLog.debug("conn intent " + i);
							// binding takes the return value of Context.bindService. Later calls
							// join this bind only when the system accepted it.
							binding = c.bindService(i, billingServiceConn, Context.BIND_AUTO_CREATE);
						}
					}

				} catch (Exception e) {
					// Any exception while preparing or binding drops the connection object, resets
					// the service and reports through onServiceException.
					e.printStackTrace();
					billingServiceConn = null;
					billingService.disconnect();
					bindCallback.onServiceException(e);
				}

			}
		}
		
	}
	
	/**
	 * unbind service connection
	 */
	public void unbindService(ICallbackConnection callback) {
		// Stored before unbinding, so a later disconnect report goes to this callback.
		unbindCallback = (callback == null ? new CallbackConnectionNull() : callback);
		
		DLog.info("unbind play service");
		synchronized (syncBindLockObject) {
			// Acts only when a connection object is held. An exception from unbindService is
			// swallowed, so the local state below is reset in every case.
			if (billingServiceConn != null) {
				try {
					parent.getContext().unbindService(billingServiceConn); 
				} catch (Exception e) {}
				billingServiceConn = null;
				binding = false;
				// Android reports no disconnect for an unbind, so the service state is reset here.
				if (billingService != null) billingService.disconnect();
			}						
		}
	}
	
	
	/**
	 * Run a function for Google play billing service(with connect service / checked isBillingSupported)
	 */
	public void execServiceFunciton(final IRunnableBillingService callback) {
		DLog.debug("start execServiceFunction");
		// A null callback does nothing.
		if (callback != null) {
			synchronized (syncBindLockObject) {
				// The condition reads "service exists and is connected". In that case run is
				// called directly while the lock is held. Otherwise bindService is called from
				// inside the same lock, which Java's reentrant monitors allow, and run waits for
				// the connection.
				if (! (billingService == null || ! billingService.isConnected())) {
					try {
						DLog.debug("execServiceFunciton run");
						callback.run(billingService);
					} catch (MobaFrameworkException e) {
						e.printStackTrace();
						callback.onFrameworkException(e);
					}
				} else {
					// Maps the connection results onto the task's hooks: connected runs the task,
					// an exception goes to onFrameworkException, and a failed code goes to
					// onFailed.
					bindService(new ICallbackConnection() {
						@Override
						public void onServiceDisconnected() {
							DLog.debug("execServiceFunciton onServiceDisconnected");
						}
						
						@Override
						public void onServiceConnected() {
							DLog.debug("execServiceFunciton onServiceConnected");
							try {
								// Runs from onServiceConnected, which Android delivers on the main
								// thread, outside syncBindLockObject.
								callback.run(billingService);
							} catch (MobaFrameworkException e) {
								e.printStackTrace();
								callback.onFrameworkException(e);
							}							
						}
						@Override public void onServiceException(Exception e) { callback.onFrameworkException(e); }
	
						@Override public void onServiceConnectFailed(int return_code) {
							callback.onFailed(return_code);
						}
					});
				}
			}
		}		
	}
	
	/**
	 * 課金が利用できるか 
	 */
	public boolean canBilling() {return canBilling;}


	/**
	 * サーバから商品情報を取得する
	 * @param item_type 取得する商品タイプ
	 * @return サーバの商品リストのキーがキー 値が 商品情報の Map
	 */
	public Map<String, FWProductInfo> pullItemListFromServer(String item_type) throws MobaFrameworkException {

		// Performs a blocking GET to payment/itemlist with the requested type; requestGet fills
		// res with the HTTP response.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", item_type);

		FWHttpResponse res = new FWHttpResponse();
		byte[] data = parent.getFrameworkConnection().requestGet("payment", "itemlist", params, res);
		MobaFrameworkData retdata = new MobaFrameworkData(data);

		// サーバデータが受信可能
		if (retdata.isEnable == true) {
			// Example: list {"a":{"product_id":"x"}} gives a map with key "a" whose info.productId
			// is "x". Entries that are not JSON objects are skipped.
			JSONObject list = retdata.returnDataJson.optJSONObject("list");
			HashMap<String, FWProductInfo> map = new HashMap<String, FWProductInfo>();

			JSONArray idlist = list == null ? null : list.names();

			// An empty or missing list gives an empty map.
			int len = idlist == null ? 0 : idlist.length();
			for (int i = 0; i < len; ++i) {
				String id = idlist.optString(i);
				JSONObject json = list.optJSONObject(id);
				if (json != null) {
					FWProductInfo info = new FWProductInfo();
					// 基本情報
					info.id = json.optString("id");
					info.productId = json.optString("product_id");
					info.name = json.optString("name");
					info.icon = json.optString("icon");
					info.message = json.optString("message");

					map.put(id, info);
				}
			}

			return map;
		}

		// null means the server reply was not enabled. This differs from the empty map returned
		// when the list is missing or empty.
		return null;
	}

	
	/** 商品情報のリクエスト */
	public void requestProductInfo(final Map<String, FWProductInfo> item_list, final ICallbackRequestProductInfo callback) throws FWBillingServiceException {
		DLog.debug("start requestProductInfo");
		// A null callback is rejected with code 3 before anything runs, because every result is
		// delivered through it.
		if (callback == null) throw new FWBillingServiceException(3);

		
		// 商品情報のリスト
		final HashMap<String, FWProductInfo> newList = new HashMap<String, FWProductInfo>();

		// Empty input answers at once with an empty map and never touches the billing service.
		if (item_list == null || item_list.size() == 0) {
			callback.onProductRequestInfo(newList);
			return;
		}

		// id リスト
		final ArrayList<String> idlist = new ArrayList<String>();
		// Entries with no productId are cloned into emptyIdList; the others provide the SKU ids to
		// query. The same productId from two entries is queried twice.
		final ArrayList<FWProductInfo> emptyIdList = new ArrayList<FWProductInfo>();
		for (Map.Entry<String, FWProductInfo> e : item_list.entrySet()) {
			String product_id = e.getValue().productId;
			if (FrameworkUtility.empty(product_id) == true) {
				emptyIdList.add(e.getValue().clone());
			} else {
				DLog.debug("add product id: " + product_id);
				idlist.add(product_id);
			}
		}

		// id が 0 になっていたらリクエストは投げない
		if (idlist.size() == 0) {
			// When every entry lacks a productId, only the empty map is reported, and
			// onProductRequestNotId is not called.
			callback.onProductRequestInfo(newList);
			return;
		}
		// Reported before the query, so callers hear about id-less entries ahead of the product
		// details.
		if (emptyIdList.size() > 0) {
			callback.onProductRequestNotId(emptyIdList);
		}

		execServiceFunciton(new IRunnableBillingService() {

			@Override
			public void run(IGooglePlayBillingService billingService) throws FWBillingServiceException {

				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList(REQUEST_KEY_ITEM_LIST, idlist);

				try {
					// A non-zero RESPONSE_CODE makes validateBillingBundle throw code 103.
					// execServiceFunciton routes that to onProductRequestException.
					Bundle skuDetails = billingService.getSkuDetails(TYPE_INAPP, querySkus);

					validateBillingBundle(skuDetails);

					ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_KEY_DETAIL_LIST);
					HashMap<String, JSONObject> responseJsons = new HashMap<String, JSONObject>();
					// Each detail JSON is indexed by its productId. Unparsable entries are printed
					// and dropped, so their items end up in invalidList.
					for (String responseText : responseList) {
						JSONObject json;
						try {
							json = new JSONObject(responseText);
							String productId = json.optString("productId");
							responseJsons.put(productId, json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					ArrayList<FWProductInfo> invalidList = new ArrayList<FWProductInfo>();
					// Every input entry is cloned into newList under its original key, so the
					// result has the same keys as item_list. Only entries whose productId came
					// back gain price, title and description.
					for (Map.Entry<String, FWProductInfo> e : item_list.entrySet()) {
						FWProductInfo info = e.getValue().clone();
						newList.put(e.getKey(), info);

						// リスト内に同名アイテムが存在する場合のみマージする
						if (FrameworkUtility.empty(info.productId) == false) {
							JSONObject json = responseJsons.get(info.productId);
							if (json == null) {
								// An id the service did not return is reported as invalid, but it
								// stays in newList without price data.
								invalidList.add(info);
								continue;
							}

							info.price = json.optString("price");
							info.title = json.optString("title");
							info.description = json.optString("description");
						}
					}

					if (invalidList.size() > 0) callback.onProductRequestInvalid(invalidList);
					callback.onProductRequestInfo(newList);
					
				} catch (RemoteException e) {
					e.printStackTrace();
					// A RemoteException becomes code 102, so it reaches onProductRequestException
					// through execServiceFunciton.
					throw new FWBillingServiceException(102, Error.ERROR_MSG.get(102), e);
				}
			}

			@Override
			public void onFrameworkException(Exception e) { callback.onProductRequestException(e); }

			@Override
			public void onFailed(int return_code) {
				callback.onBindServiceFailed(return_code);
				
			}

		});
	}

	/**
	 * 購入
	 * 既に購入済みで未消費のアイテムがある場合は onItemAlreadyOwnerd を呼び出す
	 */
	public void startBillingByProduct(final StartBillingActivity activity, final FWProductInfo info, final ICallbackStartBilling callback) {
		
		try {
			// The owned purchases are fetched first. The server pre-check and buy flow start only
			// if no purchased entry matches this product.
			getPurchaseList(new ICallbackGetPurchases() {
				@Override
				public void onSuccess(Map<String, ArrayList<String>> list) {
					ArrayList<String> datalist = list.get(RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);

					for (String text : datalist) {
						FWPurchaseData data = new FWPurchaseData(text);
						data.debugInfo();
						
						// 購入済みで未消費の場合はそれを処理する
						if (data.productId().equals(info.productId) && data.purchaseState() == 0) {
							// A matching productId with purchaseState 0 counts as owned. The first
							// match stops the loop and skips the buy.
							callback.onItemAlreadyOwnerd(info);
							return;
						}
					}
					
					_startBillingByProduct(activity, info, callback);
				}

				@Override
				public void onException(Exception e) {
					callback.onException(info, e);
					
				}

				@Override
				public void onBindServiceFailed(int return_code) {
					callback.onBindServiceFailed(return_code);
				}
			}, RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
		} catch (FWBillingServiceException e) {
			// getPurchaseList declares FWBillingServiceException; it is reported through
			// onException together with the product info.
			e.printStackTrace();
			callback.onException(info, e);
		}

	}

	private void _startBillingByProduct(final StartBillingActivity activity, final FWProductInfo info, final ICallbackStartBilling callback) {
		// A null callback is replaced so the background steps can call back without checks.
		final ICallbackStartBilling f_callback = (callback == null ? new CallbackStartBillingNull() : callback);

		DLog.debug("start BillingByProduct: " + info.productId);
		DLog.printStackTrace();
		// The server pre-check is a blocking request, so it runs in doInBackground. The billing
		// task is then started from that background thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				// 購入前にサーバで購入可能か事前チェック
				try {

					HashMap<String, Object> req_params = new HashMap<String, Object>();
					req_params.put("product_id", info.productId);

					FWHttpResponse res = new FWHttpResponse();
					// POST to payment/ispurchase with product_id. A reply that is not enabled
					// stops the purchase through onIsPurchaseFailed, before the billing service is
					// used.
					byte[] retDataBin = parent.getFrameworkConnection().requestPost("payment", "ispurchase", req_params, res);
					
					MobaFrameworkData retData = new MobaFrameworkData(retDataBin);
					if (! retData.isEnable) {
						f_callback.onIsPurchaseFailed(info, retData, res);
						return null;
					}
				} catch (MobaFrameworkException e) {
					// ネットワークエラー処理は上位処理で実行する
					f_callback.onException(info, e);
					return null;
				}

				// 本処理
				execServiceFunciton(new IRunnableBillingService() {
					@Override
					public void run(IGooglePlayBillingService billingService) throws MobaFrameworkException {
						DLog.debug("intent BUY_INTENT to service");
						DLog.debug("activity: " + activity);
						DLog.debug("  isPaused: " + activity.paused());
						DLog.debug("  isDestroyed: " + activity.destroyed());
						
						// A destroyed activity cannot start the purchase screen, so run returns
						// without calling f_callback.
						if (activity.destroyed() == true) {
							DLog.debug("activity is destroyed");
							return;
						}
						
						// 現在時刻から developerPayload を生成する
						String developerPayload = FrameworkUtility
								.digestMD5String(System.currentTimeMillis());

						try {
							// RESPONSE_CODE is checked for 7 before validateBillingBundle, so an
							// already owned item is reported as such instead of being thrown as
							// error 103.
							Bundle buyIntentBundle = billingService.getBuyIntent(info.productId, TYPE_INAPP, developerPayload);
							
							// 購入済みで消費されていない場合は 所持済みとして扱う
							int retCode = buyIntentBundle.getInt(RESPONSE_KEY_RESULT_CODE);
							DLog.debug("billing response code: " + retCode + " item:" + info.productId);
							// BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
							if (retCode == 7) {
								f_callback.onItemAlreadyOwnerd(info);
								return;						
							}							

							// 通常購入処理
							validateBillingBundle(buyIntentBundle);

							PendingIntent intent = buyIntentBundle.getParcelable("BUY_INTENT");
							// Must equal the requestCode checked in onActivityResultByBilling,
							// which ignores every other code.
							int REQUEST_CODE = 1000;

							activity.startIntentSenderForResult(
									intent.getIntentSender(), REQUEST_CODE, new Intent(),
									0, 0, 0);
							
							// onSuccess means only that the purchase screen was launched. The
							// outcome arrives later through onActivityResultByBilling.
							f_callback.onSuccess(info);

						} catch (RemoteException e) {
							e.printStackTrace();
							// Code 102 covers service errors and 104 an intent that cannot be
							// sent. Both reach onException through execServiceFunciton.
							throw new FWBillingServiceException(102, e);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
							throw new FWBillingServiceException(104, e);
						}
						
					}

					@Override public void onFrameworkException(Exception e) { f_callback.onException(info, e); }

					@Override
					public void onFailed(int return_code) {
						f_callback.onBindServiceFailed(return_code);	
					}
				});				
				
				return null;
			}

		};
		// execute() starts doInBackground, and the caller returns before the pre-check finishes.
		task.execute();
	}

	/**
	 * Returns true for request codes it does not own, for a cancel, and once the server accepted
	 * the purchase. Returns false when a hook refuses or the server reply is not enabled. Throws
	 * code 105 when a non-cancel result has no data Intent. The server POST runs on the calling
	 * thread.
	 */
	public boolean onActivityResultByBilling(int requestCode, int resultCode, Intent data, ICallbackPaymentProduct callback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		// 購入リクエスト以外の結果は対象外
		if (requestCode != 1000) return true;
		
		DLog.debug("result code: " + resultCode + " request code: " + requestCode);
		DLog.debug("  data response code: " + (data == null ? -1 : data.getIntExtra(RESPONSE_KEY_RESULT_CODE, -1)));
				
		// Null callbacks are replaced. resultCode 0 ends here with true before the data Intent is
		// needed; any other resultCode is handled as a purchase.
		final ICallbackPaymentProduct f_callback = (callback == null ? new CallbackPaymentProductNull() : callback);
		final ICallbackConsumePurchase f_consumeCallback = (consumeCallback == null ? new CallbackConsumePurchaseNull() : consumeCallback);
		// RESULT_CANCELED -> 0 -- ユーザが購入をキャンセルした場合
		if (resultCode == 0) {
			f_callback.onPaymentTransactionCancel();
			return true;
		}

		// 買い物購入結果のイベントが起こったのでイベント処理
		if (data == null) {
			throw new FWBillingServiceException(105, String.format(Error.ERROR_MSG.get(105), "data intent null"));
		}

		// 各種データを取得する
		String jsonText = data.getStringExtra(RESPONCE_KEY_INAPP_PURCHASE_DATA);
		// The purchase JSON and its signature are taken from the same Intent and posted together.
		String sig = data.getStringExtra(RESPONSE_KEY_INAPP_DATA_SIGNATURE);
		final FWPurchaseData returnData = new FWPurchaseData(jsonText);

		// 課金成功処理 コールバックの呼び出し
		// サーバにリクエストするデータを整理する
		if (f_callback.onPaymentTransactionPurchasedPrepareRequest(returnData) == false) {
			DLog.debug("onActivityResult onPaymentTransactionPurchasedPrepareRequest failed");
			return false;
			
		} else {

			// サーバに問い合わせる
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The JSON text held by FWPurchaseData and the signature as received are sent as the
			// two request parameters.
			params.put("signatedData", returnData.getPurchaseJsonText());
			params.put("signature", sig);

			FWHttpResponse res = new FWHttpResponse();
			FrameworkConnection conn = parent.getFrameworkConnection();

			// The module and page come from overridable getters, which default to
			// payment/paymentgoogle.
			byte[] retDataBin = conn.requestPost(getPaymentModuleName(), getPaymentPageName(), params, res);// send
			final MobaFrameworkData retData = new MobaFrameworkData(retDataBin);
			// サーバに報告できなかった場合

			if (retData.isEnable == false) {
				DLog.debug("onActivityResult request post failed");
				f_callback.onPaymentTransactionPurchasedRequestFailed(returnData, retData, res);
				return false;

			// サーバへの書き込みが正常に終了した場合
			} else if (f_callback.onPaymentTransactionPurchasedPostRequest(returnData, retData, res) == false) {
				DLog.debug("onActivityResult onPaymentTransactionPurchasedPostRequest failed");
				return false;

			// 消費アイテム判定
			} else {
				// return_sys_data の nonconsumable が空でも 0 でもない場合は消費せず完了リストに登録する
				if (FrameworkUtility.empty(retData.returnSysDataJson.optString("nonconsumable")) == false && retData.returnSysDataJson.optString("nonconsumable").equals("0") == false) {
					// Example: nonconsumable "1" calls the finished hook at once and records the
					// token. "" or "0" takes the consume branch instead, where the finished hook
					// waits for onConsumeSuccess.
					f_callback.onPaymentTransactionPurchasedFinished(returnData, retData);
					
					// 復元対象に含まれないアイテムを完了リストに登録する
					addFinishPurchaseList(returnData.purchaseToken());

				}  else {
					// A consume failure or exception goes only to the consume callback, so
					// onPaymentTransactionPurchasedFinished is not called then. The method returns
					// true whether the consume runs at once or waits for a bind.
					consumePurchase(returnData.purchaseToken(), new ICallbackConsumePurchase() {
						@Override public void onConsumeSuccess() { f_consumeCallback.onConsumeSuccess();f_callback.onPaymentTransactionPurchasedFinished(returnData, retData); }
						@Override public void onConsumeFailed(int code) { f_consumeCallback.onConsumeFailed(code); }
						@Override public void onConsumeException(Exception e) { f_consumeCallback.onConsumeException(e); }
						@Override public void onBindServiceFailed(int return_code) { f_consumeCallback.onBindServiceFailed(return_code); }
					});
				}
			}
		}

		return true;
	}


	/**
	 * Counts the owned purchases whose tokens are not in the finished list. A null callback
	 * returns at once without querying.
	 */
	public void restoreItemNum(final ICallbackRestorePaymentNum callback) throws FWBillingServiceException {
		if (callback == null) return;
		DLog.debug("call restoreItemNum");
		getPurchaseList(new ICallbackGetPurchases() {
			@Override
			public void onSuccess(Map<String, ArrayList<String>> list) {
				ArrayList<String> datalist = list.get(RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);

				// Example: three owned purchases, one of whose tokens was recorded by
				// addFinishPurchaseList, give onRestoreNum(2).
				int count = 0;
				for (int i = 0; i < datalist.size(); ++i) {
					String text = datalist.get(i);
					FWPurchaseData data = new FWPurchaseData(text);
					// 既に完了リストに登録されているかチェック
					if (isFinishedPurchaseProduct(data.purchaseToken()) == false) {
						++count;
					}
				}
				callback.onRestoreNum(count);
			}
			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				callback.onException(e);
			}
			@Override
			public void onBindServiceFailed(int return_code) {
				callback.onBindServiceFailed(return_code);
			}
		}, RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
	}
	
	/**
	 * 指定したプロダクトを復元する
	 */
	public void restoreProduct(final FWProductInfo product, final ICallbackRestore callback, final ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		// The product's productId narrows the restore to matching purchases; purchases in the
		// finished list are still skipped.
		restorePayments(callback, product.productId, consumeCallback, false);
	}
	
	public void restorePayments(final ICallbackRestore callback, final ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		// An empty product_id restores every owned purchase and skips the finished ones.
		restorePayments(callback, "", consumeCallback, false);
	}
	public void restorePayments(final ICallbackRestore callback, final ICallbackConsumePurchase consumeCallback, boolean force_restore) throws MobaFrameworkException {
		// With force_restore true, purchases already in the finished list are posted and handled
		// again.
		restorePayments(callback, "", consumeCallback, force_restore);
	}
	
	/**
	 * @param callback 復元処理のコールバック
	 * @param product_id 
	 * 	復元するプロダクト ID 未指定の場合 自身の所持アイテムをすべて復元する
	 * @param consumeCallback 消費完了時のコールバック
	 * @param force_restore true の場合 完了リストに含まれるアイテムも復元する
	 */
	private void restorePayments(final ICallbackRestore callback, final String product_id, final ICallbackConsumePurchase consumeCallback, final boolean force_restore) throws MobaFrameworkException {
		// Null callbacks are replaced so the worker thread can call back without checks.
		final ICallbackRestore f_callback = (callback == null ? new CallbackRestoreNull() : callback);
		final ICallbackConsumePurchase f_consumeCallback = (consumeCallback == null ? new CallbackConsumePurchaseNull() : consumeCallback);
		
		// Module and page names are read on the calling thread before the worker thread uses them.
		final String payment_module_name = getPaymentModuleName();
		final String payment_page_name = getPaymentPageName();
		getPurchaseList(new ICallbackGetPurchases() {
			
			@Override
			public void onException(Exception e) { f_callback.onException(e); }
			
			@Override public void onSuccess(final Map<String, ArrayList<String>> list) {
				// The per-purchase server requests block, so they run on a new thread started from
				// the purchase list callback.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						
						ArrayList<String> datalist = list.get(RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
						// The signature list is read by the same index as the data list. Both
						// lists are requested together below and built page by page in the same
						// order.
						ArrayList<String> siglist = list.get(RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST);

						for (int i = 0; i < datalist.size(); ++i) {
							String text = datalist.get(i);
							String sig = siglist.get(i);
							FWPurchaseData data = new FWPurchaseData(text);

							data.debugInfo();
							
							// 特定のプロダクト ID を復元対象とする場合
							if (FrameworkUtility.empty(product_id) == false && product_id.equals(data.productId()) == false) continue;
							
							// 強制復元フラグが立っていない、 かつ既に完了リストに登録されているかチェック
							if (force_restore == false && isFinishedPurchaseProduct(data.purchaseToken())) {
								DLog.debug("product_id " + data.productId() + " already purchased");
								continue;
							}

							// 課金成功処理 コールバックの呼び出し
							if (f_callback.onRestorePrepareRequest(data) == false) {
								// A false from onRestorePrepareRequest ends the whole restore, and
								// onRestoreFinished is not called.
								DLog.debug("restore onRestorePrepareRequest failed");
								return;
							}
							
							// サーバに問い合わせる
							HashMap<String, Object> req_params = new HashMap<String, Object>();
							req_params.put("signatedData", data.getPurchaseJsonText());
							req_params.put("signature", sig);

							FWHttpResponse res = new FWHttpResponse();
							byte[] retDataBin;
							try {
								// A network failure ends the restore through onException, again
								// without onRestoreFinished.
								FrameworkConnection conn = parent.getFrameworkConnection();
								retDataBin = conn.requestPost(payment_module_name, payment_page_name, req_params, res);// send
							} catch (MobaFrameworkException e) {
								e.printStackTrace();
								f_callback.onException(e);
								return;
							}
							MobaFrameworkData retData = new MobaFrameworkData(retDataBin);
							// サーバに報告できなかった場合

							if (retData.isEnable == false) {
								// A reply that is not enabled stops at this purchase, and later
								// purchases are not restored.
								DLog.debug("restore request post failed");
								if (f_callback != null) {
									f_callback.onRestoreFailed(data, retData, res);
								}
								return;

							// サーバへの書き込みが正常に終了した場合
							} else if (f_callback.onRestorePostRequest(data, retData, res) == false) {
								DLog.debug("restore onRestorePostRequest failed");
								return;

							// 消費アイテム判定
							} else {
								DLog.debug("consumable: " + retData.returnSysDataString);
								DLog.debug("          : " + retData.returnSysDataJson.optString("nonconsumable"));

								// return_sys_data の nonconsumable が空でも 0 でもない場合は消費せず完了リストに登録する
								if (FrameworkUtility.empty(retData.returnSysDataJson.optString("nonconsumable")) == false && retData.returnSysDataJson.optString("nonconsumable").equals("0") == false) {
									DLog.debug("non-consume item " + data.productId());
									// 復元対象に含まれないアイテムを完了リストに登録する
									addFinishPurchaseList(data.purchaseToken());

								// 消費アイテムは消費処理を行う
								} else {
									DLog.debug("consume item " + data.productId());
									// When the service is connected, the consume runs on this
									// worker thread. Its result goes to f_consumeCallback, not to
									// the restore callback.
									consumePurchase(data.purchaseToken(), f_consumeCallback);
								}
							}
						} 
						// Reached only when the loop passes all purchases without an early return.
						f_callback.onRestoreFinished();
					}
				});
				thread.start();

			}
			
			@Override
			public void onBindServiceFailed(int return_code) {
				f_callback.onBindServiceFailed(return_code);
			}
		}, RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST, RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST);
	}
	
	/** 商品の消費処理 */
	public void consumePurchase(final String purchaseToken, ICallbackConsumePurchase callback) {
		// Return code 0 counts as success; any other code is passed unchanged to onConsumeFailed.
		final ICallbackConsumePurchase f_callback = (callback == null ? new CallbackConsumePurchaseNull() : callback);

		execServiceFunciton(new IRunnableBillingService() {
			@Override
			public void run(IGooglePlayBillingService billingService) throws MobaFrameworkException {
				try {
					int ret = billingService.consumePurchase(purchaseToken);
					if (ret != 0) {
						f_callback.onConsumeFailed(ret);
					} else {
						f_callback.onConsumeSuccess();
					}

				} catch (RemoteException e) {
					e.printStackTrace();
					throw new FWBillingServiceException(102, e);
				}
			}
			@Override public void onFrameworkException(Exception e) {
				f_callback.onConsumeException(e);
			}
			@Override public void onFailed(int return_code) {
				f_callback.onBindServiceFailed(return_code);
			}
		});
	}
	
	/** 登録済み課金完了リストを初期化する */
	public void clearFinishPurchaseList() {
		// Removes every recorded token, so later restores post purchases that were recorded as
		// finished again.
		String listname = getFinishPurchaseListName();
		
		SharedPreferences pref = parent.getContext().getSharedPreferences(listname, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();

		e.clear();
		// commit writes synchronously, so the list is cleared when the method returns.
		e.commit();

		DLog.debug("clear finish list: " + listname);
	}
	
	/**
	 * レスポンスコードが 0 以外の場合は例外を投げる
	 */
	private static void validateBillingBundle(Bundle bundle) throws FWBillingServiceException {
		// Bundle.getInt gives 0 when RESPONSE_CODE is absent, so a bundle without a code passes.
		int resCode = bundle.getInt(RESPONSE_KEY_RESULT_CODE);
		if (resCode != 0) {
			// resCode is formatted into message 103 and also kept on the exception.
			throw new FWBillingServiceException(103, String.format(Error.ERROR_MSG.get(103), resCode), resCode);
		}
	}
	
	private void getPurchaseList(final ICallbackGetPurchases callback, final String... keylist) throws FWBillingServiceException {
		// Gathers the string lists for each requested key across all getPurchases pages and hands
		// them to onSuccess as one map keyed by those names.
		final ICallbackGetPurchases f_callback = (callback == null ? new CallbackGetPurchasesNull() : callback);

		execServiceFunciton(new IRunnableBillingService() {

			@Override
			public void run(IGooglePlayBillingService billingService) throws MobaFrameworkException {
				// A null token asks for the first page.
				String continuationToken = null;
				HashMap<String, ArrayList<String>> returnlist = new HashMap<String, ArrayList<String>>();

				try {
					do {
						// 購入アイテム返却
						Bundle ownerlist = billingService.getPurchases(TYPE_INAPP, continuationToken);

						// エラーチェック
						validateBillingBundle(ownerlist);
						// Bundle が持っているキー一覧を表示してみる
						for (String key : ownerlist.keySet()) {
							DLog.debug("bundle key: " + key);
						}
						
						// continuation token がなくなるまで取得を繰り返す
						for (String key : keylist) {
							// Pages are appended in order, so index i in the data list still
							// matches index i in the signature list across pages.
							ArrayList<String> list = ownerlist.getStringArrayList(key);
							if (returnlist.get(key) == null) {
								returnlist.put(key, new ArrayList<String>());
							}
							DLog.debug("key: " + key + " list: " + list + " / retrn:" + returnlist.get(key));
							returnlist.get(key).addAll(list);
						}
						
						// The loop stops when the token is missing or empty according to
						// FrameworkUtility.empty.
						continuationToken = ownerlist.getString(RESPONSE_KEY_INAPP_CONTINUATION_TOKEN);
					} while (FrameworkUtility.empty(continuationToken) == false);
					
				} catch (RemoteException e) {
					e.printStackTrace();
					throw new FWBillingServiceException(102, Error.ERROR_MSG.get(102), e);
				}

				// Called on the thread that runs the task, and only after every page has been
				// gathered.
				f_callback.onSuccess(returnlist);
				
			}

			@Override
			public void onFrameworkException(Exception e) {
				e.printStackTrace();
				f_callback.onException(e);
			}

			@Override
			public void onFailed(int return_code) {
				f_callback.onBindServiceFailed(return_code);
			}
		});
	}
	
	/**
	 * 復元対象から外す購入トークンを完了リストに登録する
	 */
	private void addFinishPurchaseList(String product_token) {
		String listname = getFinishPurchaseListName();
		// The token is stored hashed by digestMD5String_old with "1" as the value.
		// isFinishedPurchaseProduct must hash the same way to find it.
		String key = FrameworkUtility.digestMD5String_old(product_token);

		SharedPreferences pref = parent.getContext().getSharedPreferences(listname, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();

		e.putString(key, "1");
		e.commit();
		DLog.debug("add finish list: " + listname);
	}
	
	/**
	 * Looks up the hashed token in the same preferences file that addFinishPurchaseList writes.
	 */
	private boolean isFinishedPurchaseProduct(String product_token) {
		String listname = getFinishPurchaseListName();
		String key = FrameworkUtility.digestMD5String_old(product_token);

		SharedPreferences pref = parent.getContext().getSharedPreferences(listname, Context.MODE_PRIVATE);
		DLog.debug("check  finish list: " + listname);
		// Any non-empty stored value marks the token finished. A missing key gives "" and so
		// false.
		return FrameworkUtility.empty(pref.getString(key, "")) == false;
	}

}
