/*
 * Parses a server reply into public fields, keeping the defaults wherever the bytes are absent or
 * not usable.
 */
package jp.co.evrevan.framework;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバの応答 {"result": int, "message": "...", "return_data": {...}, "return_sys_data": {...}}
 * result が 0 のとき isEnable
 */
public class MobaFrameworkData {
	public boolean isEnable = false;
	/**
	 * -1 stays when the data is null, is not JSON, or has no result.
	 */
	public int returnCode = -1;
	public String message = "";
	public JSONObject returnDataJson = new JSONObject();
	public JSONObject returnSysDataJson = new JSONObject();
	public String returnSysDataString = "";

	public MobaFrameworkData() {
	}

	public MobaFrameworkData(byte[] data) {
		if (data == null) {
			DLog.debug("no response data");
			return;
		}
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			// A missing or non-numeric result throws here, before any other field is set, so
			// everything keeps its default.
			returnCode = json.getInt("result");
			message = json.optString("message");
			JSONObject returnData = json.optJSONObject("return_data");
			if (returnData != null) {
				returnDataJson = returnData;
			}
			JSONObject returnSysData = json.optJSONObject("return_sys_data");
			if (returnSysData != null) {
				returnSysDataJson = returnSysData;
			}
			// Once result is read this is at least "{}", while it stays "" when parsing failed;
			// e.g. {"result":0} gives isEnable true and "{}".
			returnSysDataString = returnSysDataJson.toString();
			// Set last, so true only when the whole parse got this far and result was 0;
			// {"result":3,"message":"x"} gives false with returnCode 3.
			isEnable = (returnCode == 0);
		} catch (JSONException e) {
			DLog.debug("response is not framework data: " + e.getMessage());
		} catch (java.io.UnsupportedEncodingException e) {
			DLog.error(e);
		}
	}
}
