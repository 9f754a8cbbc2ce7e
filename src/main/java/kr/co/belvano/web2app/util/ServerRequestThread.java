/*
 * Sends POST requests to the app's base URL and reports JSON replies back through a
 * caller-supplied handler. A request arrives as a message whose obj is a list of name-value pairs
 * with "url" first. The handler adds the locale and, when auto-login is on, the stored
 * credentials, then reads the login, upload and time_out controls. It starts a worker thread that
 * sends the list as a form-encoded or multipart body through one static client shared by all
 * instances. The worker posts the parsed JSON, or an errorCode/error object on failure, to the
 * callback handler with the request code and thread number unchanged. abortRequest cancels the
 * post currently held in httpPost.
 */
package kr.co.belvano.web2app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import kr.co.belvano.web2app.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerRequestThread extends Thread {
	/**
	 * Static, so cookies and connections are shared by every instance of this class until
	 * resetClient replaces it for all of them.
	 */
	private static DefaultHttpClient sharedClient = null;
    public static final String COOKIE_POLICY = "http.protocol.cookie-policy";
    
    private static int DEFAULT_TIMEOUT = 20 * 1000;
	/**
	 * Set by a worker when its request starts and cleared when it ends. abortRequest aborts
	 * whichever post it holds at that moment.
	 */
	private HttpPost httpPost;
	
	private Context context;
	private String logTag = "";
	private String baseUrl;
	/**
	 * Set by abortRequest and cleared when the next message arrives. An IOException is reported as
	 * ERR99998 when this is set and as ERR00001 otherwise.
	 */
	private boolean stopped;
	private View view;
	
	private WindowManager windowManager;
	
	private String loginMode;

	private Handler callbackHandler;
	/**
	 * Written by run() on this thread and read by quit() from another thread.
	 */
	private volatile Looper looper;
	
	// Message Handler 
	public Handler handler = new Handler() {
		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			// Each request keeps its own values, so a message handled before the last worker is
			// done changes nothing that worker sends or reports.
			stopped = false;
			// Zero means the worker falls back to DEFAULT_TIMEOUT.
			int timeoutOverride = 0;
			// The list must be mutable because pairs are appended to it. An empty list throws
			// IndexOutOfBoundsException, and a list whose first pair is not named "url" is
			// ignored.
			final List<NameValuePair> params = (List<NameValuePair>) msg.obj;
			final int requestCode = msg.what;
			String uploadMode = null;
			
			Bundle bundleData = msg.getData();
			// Sent back unchanged so the caller can match each reply to the request that produced
			// it.
			final int threadNo = bundleData.getInt("http_threadno");

			if ("url".equals(params.get(0).getName())) {
				final String url = params.get(0).getValue();
				// Sends the device language code, such as "en".
				params.add(new BasicNameValuePair("my_locale", context.getResources().getConfiguration().locale.getLanguage()));
				
				// Credentials are added only when the stored autoLogin flag is "Y", and the
				// password is sent as its MD5 hex.
				if ("Y".equals(WebAppUtils.getPreference(context, "autoLogin"))) {
					params.add(new BasicNameValuePair("my_user_id", WebAppUtils.getPreference(context, "user_id")));
					params.add(new BasicNameValuePair("my_passwd", WebAppUtils.md5Hex(WebAppUtils.getPreference(context, "passwd"))));
				}
				// The scan also covers the pairs just added. If a name repeats, the last one wins.
				// Values are uppercased, so "upload" selects multipart. A time_out value that is
				// not an integer throws NumberFormatException on the handler's thread.
				for (NameValuePair param : params) {
					if ("login".equals(param.getName())) {
						loginMode = param.getValue().toUpperCase();
					}
					if ("upload".equals(param.getName())) {
						uploadMode = param.getValue().toUpperCase();
					}
					if ("time_out".equals(param.getName())) {
						timeoutOverride = Integer.valueOf(param.getValue());
					}
				}

				// Final copies let the worker keep this message's choices even if later messages
				// arrive.
				final boolean upload = "UPLOAD".equals(uploadMode);
				final int timeout = timeoutOverride;

				// Run the request off this thread and post the result to the callback handler
				Thread thread = new Thread() {
					@Override
					public void run() {
						// Send request
						JSONObject responseJson;
						if (upload) {
							responseJson = sendRequestWithFiles(url, params, timeout);
						} else {
							responseJson = sendRequest(url, params, timeout);
						}

						// Reset param
						loginMode = null;

						Message msg = Message.obtain();
						msg.what = requestCode;
						// arg1 is set to 1 on every reply, whether it succeeded or failed.
						msg.arg1 = 1;
						msg.obj = responseJson;

						Bundle bundleData = new Bundle();
						bundleData.putInt("http_threadno", threadNo);
						msg.setData(bundleData);
						callbackHandler.sendMessage(msg);
					}
				};

				thread.start();
			}
		}
	};

	/** Make sure prepare Looper to use Handler in Thread */
	public ServerRequestThread(Context context, Handler handler) {
		this.context     = context;
		this.baseUrl     = WebAppUtils.getBaseUrl(this.context);
		this.loginMode   = null;
		this.callbackHandler = handler;
		
		if (sharedClient == null) {
			sharedClient = createHttpClient();
			sharedClient.getParams().setParameter(COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		}
	}
	
	/**
	 * Replaces the client for all instances, dropping its cookies, and clears loginMode.
	 */
	public void resetClient() {
		if (sharedClient != null) sharedClient = null;
		
		sharedClient = createHttpClient();
		sharedClient.getParams().setParameter(COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		this.loginMode   = null;
	}
	
	/**
	 * The first client is built only to borrow its parameters and scheme registry. Wrapping them
	 * in ThreadSafeClientConnManager lets the concurrent workers use one client together.
	 */
	public DefaultHttpClient createHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
	}
		
	@Override
	public void run() {
		// looper is assigned before loop() blocks, so quit() can end the loop. A quit() before
		// this point finds null and does nothing.
		Looper.prepare();
		looper = Looper.myLooper();
		Looper.loop();	
	}
	
	/** Ends this thread's loop when the screen that made it is destroyed. */
	public void quit() {
		if (looper != null) {
			looper.quit();
		}
	}
	
	/**
	 * A timeout of 0 becomes 20000 ms, applied to both connect and read. The timeouts are set on
	 * the shared client's parameters, so they also affect other requests using it.
	 */
	private JSONObject sendRequest(String url, List<NameValuePair> params, int timeoutOverride) {
		JSONObject responseJson = null;
		try {
			int timeout = timeoutOverride != 0 ? timeoutOverride : DEFAULT_TIMEOUT;
			
			// I/O
			httpPost = new HttpPost(baseUrl + url);
			WebAppUtils.logInfo(logTag, "Url : " + baseUrl + url);
			
			// POST variable setting
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(entity);

			// HttpVersion
			HttpParams httpParams = sharedClient.getParams();
		    httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		    HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		    HttpConnectionParams.setSoTimeout(httpParams, timeout);

			HttpResponse response = sharedClient.execute(httpPost);
			InputStream in = response.getEntity().getContent();
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
	        StringBuilder builder = new StringBuilder();
	        String line;
	        // readLine drops line breaks, so a body of "{", "\"a\":1", "}" on three lines becomes
	        // {"a":1}, which still parses.
	        while ((line = rd.readLine()) != null) {
	          builder.append(line);
	        }
	        WebAppUtils.logInfo("", url + ": " + builder.toString());
	        
	        JSONTokener tokenizer = new JSONTokener(builder.toString());
	        // A body that is a JSON array or a bare value fails this cast, and an empty body makes
	        // nextValue throw. Both land in the generic catch as ERR99999.
	        responseJson = (JSONObject) tokenizer.nextValue();
		} catch (IOException e) {
			String errorMessage = "";
			String errorCode    = "";
			if (!stopped) {
				errorMessage   = context.getResources().getString(R.string.network_error1);
				errorCode      = "ERR00001";
			}else{
				errorMessage   = context.getResources().getString(R.string.network_error3);
				errorCode      = "ERR99998";
			}
			WebAppUtils.logInfo(logTag, "IOException Error ReadData : " + errorMessage);
			
			try {
				responseJson = new JSONObject();
				responseJson.put("errorCode", errorCode);
				responseJson.put("error", errorMessage);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			String errorMessage = context.getResources().getString(R.string.network_error2);
			WebAppUtils.logInfo(logTag, "Exception Error ReadData : " + errorMessage);
			
			try {
				responseJson = new JSONObject();
				responseJson.put("errorCode", "ERR99999");
				responseJson.put("error", errorMessage);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		// Cleared on both success and failure, so a later abortRequest does not touch a finished
		// post.
		httpPost = null;
		return responseJson;
	}
	
	@SuppressWarnings("resource")
	public JSONObject sendRequestWithFiles(String url, List<NameValuePair> params, int timeoutOverride) {
		JSONObject responseJson = null;
		try {
			int timeout = timeoutOverride != 0 ? timeoutOverride : DEFAULT_TIMEOUT;
			
			httpPost = new HttpPost(baseUrl + url);
			WebAppUtils.logInfo(logTag, "sendDataWithFiles : " + baseUrl + url);

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
	
			for (NameValuePair param : params) {
				if (param.getValue() != null) {
					if (param.getName().indexOf("file") == 0) {
						// The split keeps the leading slash in the name: "/sdcard/a/b.jpg" gives
						// folder "/sdcard/a" and name "/b.jpg", which File joins back to the full
						// path. A value without a slash makes substring throw, which is reported
						// as ERR99999.
						int cutStart    = param.getValue().lastIndexOf("/");
						String filePath = param.getValue().substring(0, cutStart);
						String fileName	= param.getValue().substring(cutStart);

						File newFile = new File(filePath, fileName);
	
						FileBody fileBody = new FileBody(newFile);
						entity.addPart(param.getName(), fileBody);
					}
					entity.addPart(param.getName(), new StringBody(param.getValue(), Charset.forName("UTF-8")));
				}
			}
	
			httpPost.setEntity(entity);
					
			// HttpVersion
			HttpParams httpParams = sharedClient.getParams();
			
		    httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		    HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		    HttpConnectionParams.setSoTimeout(httpParams, timeout);
		    
		    HttpResponse response = sharedClient.execute(httpPost);
		    InputStream in = response.getEntity().getContent();
		    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
	        StringBuilder builder = new StringBuilder();
	        String line;
	        while ((line = rd.readLine()) != null) {
	          builder.append(line);
	        }
	        
	        WebAppUtils.logInfo("", url + ": " + builder.toString());
	        
	        JSONTokener tokenizer = new JSONTokener(builder.toString());
	        responseJson = (JSONObject) tokenizer.nextValue();
		} catch (IOException e) {
			String errorMessage = "";
			String errorCode    = "";
			if (!stopped) {
				errorMessage   = context.getResources().getString(R.string.network_error1);
				errorCode      = "ERR00001";
			}else{
				errorMessage   = context.getResources().getString(R.string.network_error3);
				errorCode      = "ERR99998";
			}
			WebAppUtils.logInfo(logTag, "IOException Error ReadData : " + errorMessage);
	
			try {
				responseJson = new JSONObject();
				responseJson.put("errorCode", errorCode);
				responseJson.put("error", errorMessage);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			String errorMessage = context.getResources().getString(R.string.network_error1);
			WebAppUtils.logInfo(logTag, "Exception Error ReadData : " + errorMessage);
					
			try {
				responseJson = new JSONObject();
				responseJson.put("errorCode", "ERR99999");
				responseJson.put("error", errorMessage);
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}
		}
	
		httpPost = null;
		return responseJson;
	}

	/** Aborts the request in flight; its reply becomes ERR99998. (Thread.stop() is final.) */
	public void abortRequest() {
		// Set before the abort, so the IOException it causes is reported as ERR99998.
		stopped = true;
		if (httpPost != null) {
			httpPost.abort();
			WebAppUtils.logInfo("", "setStop");
		}
	}
}
