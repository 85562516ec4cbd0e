/*
 * Callbacks for a streamed request. The tests see the status first, then data chunks, then finish.
 */
package jp.co.evrevan.framework.net;

public interface IFWHttpRequestListener {
	public void onReceiveResponce(FWHttpResponse res);
	public void onRecieveData(byte[] data);
	public void onFinishLoading();
	public void onFailed(FWHttpResponse res);
}
