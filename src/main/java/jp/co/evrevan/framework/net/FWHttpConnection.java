/*
 * Sends one HTTP request through HttpURLConnection and returns the response body. fetchRequest
 * first folds params into a multipart body, a URL query string or a form-encoded body, and sets
 * Content-Type to match. It then connects using the shared default config's timeout, writes any
 * body and passes the response object to the listener. With a listener, the body is streamed to it
 * in chunks and an empty array is returned; without one, the whole body is returned. A status of
 * 400 or above calls onFailed and then throws FWHttpException.
 */
package jp.co.evrevan.framework.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrevan.framework.ByteBuilder;
import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.util.FrameworkUtility;

public class FWHttpConnection {
	
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_POST_MULTI = "POST-MULTI";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";

	
	/**
	 * Each multipart part is preceded by "\r\n--" plus this boundary, and the body ends with the
	 * boundary followed by "--".
	 */
	public static final String BOUNDARY = "--------------framework";
	
	/**
	 * Static and shared, so a change to its timeout applies to every later request, as both the
	 * connect and the read timeout.
	 */
	private static final FWHttpConfig defaultConfig = new FWHttpConfig();
	
	public static final FWHttpConfig getDefaultConfig(){
		return defaultConfig;
	}
	
	public static byte[] fetchRequest(String url, Map<String, Object> params, String method, Map<String, String> headers, byte[] body, FWHttpResponse res) throws FWHttpException{
		return fetchRequest(url, params, method, headers, body, res, null);
	}
	
	public static byte[] fetchRequest(String url, Map<String, Object> params, String method, Map<String, String> headers, byte[] body, FWHttpResponse res, final IFWHttpRequestListener listener) throws FWHttpException{
		boolean multi = false;
		// POST-MULTI is not an HTTP verb: it is sent as POST, and the flag switches on multipart
		// encoding.
		if( METHOD_POST_MULTI.equals(method) ){
			multi = true;
			method = METHOD_POST;
		}
		
		if( headers == null){
			headers = new HashMap<String, String>();
		}
		final boolean callback_flg = (listener != null);
		// A null listener is swapped for the no-op class so later calls need no null checks, while
		// callback_flg still records whether the caller wants streaming.
		final IFWHttpRequestListener f_listener = listener == null ? new FWHttpRequestListenerNull() : listener;
		
		if( params != null ){
			if( multi ){
				// The caller's body is kept as a prefix. For params {a:"x"} the bytes appended are
				// "\r\n--B\r\nContent-Disposition: form-data; name=\"a\"\r\nContent-Type:
				// text/plain\r\n\r\nx\r\n--B--\r\n", where B is BOUNDARY.
				ByteBuilder postData = new ByteBuilder(body);
				byte[] end = ("\r\n--" + BOUNDARY).getBytes();
				postData.append(end);
				for( Map.Entry<String, Object> e : params.entrySet() ){
					Object p = e.getValue();
					String start;
					String header;
					byte[] param;
					if( p instanceof String ){
						// getBytes() with no argument uses the platform's default charset, not
						// UTF-8.
						param = ((String)p).getBytes();
						start = "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n";
						header = "Content-Type: text/plain\r\n";
					}else if( p instanceof byte[]){
						param = (byte[])p;
						start = "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n";
						header = "Content-Length: " + param.length + "\r\n";
					}else{
						throw new FWHttpException("Incompatible param " + e.getKey() + " (please String/byte[] class object)");
					}
					postData.append("\r\n" + start);
					postData.append(header);
					postData.append("\r\n");
					postData.append(param);
					postData.append(end);
				}
				postData.append("--\r\n");
				body = postData.getBytes();
			}else{
				// Each pair ends with '&', so {a:"1 2"} becomes "a=1+2&", trailing ampersand
				// included.
				String param = "";
				for( Map.Entry<String, Object> e : params.entrySet() ){
					try {
						param += URLEncoder.encode(e.getKey(), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8") + "&";
					} catch (UnsupportedEncodingException ex) {
						throw new FWHttpException("encode error: " + ex.getMessage());
					}
				}
				// Params go into the query string when the caller supplied its own body or the
				// method is GET; otherwise they become the body.
				if( body != null || method.equals(METHOD_GET) ){
					if( url.indexOf('?') != -1 ){
						url += "&" + param;
					}else{
						url += "?" + param;
					}
				}else{
					body = param.getBytes();
				}
			}
		}
		// The caller's headers map is modified here. Multipart always overwrites Content-Type,
		// while form encoding is set only if the caller gave no Content-Type.
		if( !method.equals(METHOD_GET) ){
			if( multi ){
				headers.put("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			}else if( !headers.containsKey("Content-Type") ){
				headers.put("Content-Type", "application/x-www-form-urlencoded");
			}
		}
		
		HttpURLConnection conn = null;
		try{
			URL _url = new URL(url);
			
			conn = (HttpURLConnection)_url.openConnection();
			conn.setRequestMethod(method);
			// Output is enabled only for a non-empty body, which matches the write below.
			conn.setDoOutput(body != null && body.length > 0);
			// Redirects are not followed: a 3xx status is below 400, so its body is read and
			// returned like a success.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(defaultConfig.timeout);
			conn.setReadTimeout(defaultConfig.timeout);
			
			for( Map.Entry<String, String> e : headers.entrySet() ){
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
			
			conn.connect();
			
			if( body != null && body.length > 0 ){
				BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
				bos.write(body);
				bos.close();
			}
			
			// A fresh response is made when none is passed, so the listener still receives one.
			if( res == null ){
				res = new FWHttpResponse();
			}
			res.setConnectionResponce(conn);
			f_listener.onReceiveResponce(res);
			
			if( conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ){
				f_listener.onFailed(res);
				throw new FWHttpException(conn, "return code error: " + conn.getResponseCode());
			}
			
			InputStream is = conn.getInputStream();
			// Streaming path: each chunk goes to onRecieveData and the method returns an empty
			// array, not the data.
			if( callback_flg ){
				FrameworkUtility.readData(is, new FrameworkUtility.IReadDataListener() {
					@Override
					public void onReadData(byte[] b, int size) {
						f_listener.onRecieveData(b);
					}
				});
				
				f_listener.onFinishLoading();
				is.close();
				return new byte[0];
				
			}else{
				byte[] bs = FrameworkUtility.readData(is);
				is.close();
				return bs;
			}
			
		}catch( MalformedURLException e ){
			e.printStackTrace();
			throw new FWHttpException("mailformed error: " + e.getMessage());
		}catch( IOException e ){
			e.printStackTrace();
			throw new FWHttpException("io error: " + e.getMessage());
		}finally{
			DLog.debug("finally");
			if( conn != null ){
				conn.disconnect();
			}
		}
	}
	
	/**
	 * No-op listener used when the caller passes none.
	 */
	static class FWHttpRequestListenerNull implements IFWHttpRequestListener {

		@Override
		public void onReceiveResponce(FWHttpResponse res) {
		}
		
		@Override
		public void onRecieveData(byte[] data) {
		}
		
		@Override
		public void onFinishLoading() {
		}
		
		@Override
		public void onFailed(FWHttpResponse res) {
		}
	}
	
}
