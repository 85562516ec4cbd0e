// Stand-in (stubs/), not the real code: see the comment on the class and the README.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play store's billing service (not the real store), kept in memory. It
 * knows the products of products.json that are in_store, signs each purchase with a key of its
 * own, and answers unpaid: a purchase completes only through pay(), a test's own call.
 */
public class BillingStore extends IInAppBillingService.Stub {
	private final Context context;
	private final KeyPair keys;
	/** purchase token to {purchase data, signature} */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private String pendingSku;
	private String pendingPayload;

	public BillingStore(Context context) throws Exception {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		this.keys = generator.generateKeyPair();
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only inapp is reported as supported here, while the Play billing service can also report
		// subs as supported at API version 3.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				JSONObject p = inStore(sku);
				if (p != null) {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", p.getString("price"))
							.put("title", p.getString("title")).put("description", p.getString("description")).toString());
				}
			}
		} catch (Exception e) {
			return response(6);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (inStore(sku) == null) {
			return response(4);
		}
		for (String[] purchase : owned.values()) {
			if (productOf(purchase[0]).equals(sku)) {
				return response(7);
			}
		}
		pendingSku = sku;
		pendingPayload = developerPayload;
		// The buy intent points at a standin.BUY activity in the app's own package, not at the
		// Play purchase screen. Nothing is bought until a test calls pay().
		Intent buy = new Intent("standin.BUY").setPackage(context.getPackageName());
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			items.add(productOf(purchase[0]));
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) == null ? 8 : 0;
	}

	/**
	 * The buyer pays for the product of the last buy intent: it becomes owned, and the result
	 * Intent that the purchase screen gives back is returned.
	 */
	public synchronized Intent pay() throws Exception {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "order." + token).put("packageName", context.getPackageName())
				.put("productId", pendingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", pendingPayload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] { data, signature });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private static String productOf(String data) {
		try {
			return new JSONObject(data).getString("productId");
		} catch (Exception e) {
			return "";
		}
	}

	private static JSONObject inStore(String sku) {
		try {
			JSONObject p = GameServer.Products.find(sku);
			return p != null && p.getBoolean("in_store") ? p : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
