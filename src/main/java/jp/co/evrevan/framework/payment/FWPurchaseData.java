/*
 * Keeps the purchase text exactly as received, alongside a parsed object whose fields are read
 * with defaults.
 */
package jp.co.evrevan.framework.payment;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.evrevan.framework.DLog;

/**
 * ストアが返した購入データ (INAPP_PURCHASE_DATA の JSON)
 */
public class FWPurchaseData {
	private final String purchaseJsonText;
	private final JSONObject json;

	public FWPurchaseData(String jsonText) {
		this.purchaseJsonText = jsonText;
		// Null or unparsable text falls back to an empty object, so the accessors return "" or -1
		// instead of throwing.
		JSONObject parsed = new JSONObject();
		try {
			parsed = jsonText == null ? parsed : new JSONObject(jsonText);
		} catch (JSONException e) {
			DLog.error(e);
		}
		this.json = parsed;
	}

	public String productId() {
		return json.optString("productId");
	}

	public int purchaseState() {
		// Returns -1 when purchaseState is missing or not numeric.
		return json.optInt("purchaseState", -1);
	}

	public String purchaseToken() {
		return json.optString("purchaseToken");
	}

	/** 署名の対象なので受け取ったままの文字列 */
	public String getPurchaseJsonText() {
		return purchaseJsonText;
	}

	public String getJsonText() {
		// Re-serialized, so key order and spacing can differ from getPurchaseJsonText; it is "{}"
		// when parsing failed.
		return json.toString();
	}

	public void debugInfo() {
		DLog.debug("FWPurchaseData --");
		DLog.debug("  " + purchaseJsonText);
	}
}
