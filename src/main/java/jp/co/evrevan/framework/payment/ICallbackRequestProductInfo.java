/*
 * Product lookup results: products without an id, products the store does not know, a map of
 * detailed products, an exception, or a failed bind.
 */
package jp.co.evrevan.framework.payment;

import java.util.ArrayList;
import java.util.Map;

public interface ICallbackRequestProductInfo {
	public void onProductRequestNotId(ArrayList<FWProductInfo> emptyIdProducts);
	public void onProductRequestInvalid(ArrayList<FWProductInfo> invalidProducts);
	public void onProductRequestInfo(Map<String, FWProductInfo> productMap);
	public void onProductRequestException(Exception e);
	public void onBindServiceFailed(int return_code);
}
