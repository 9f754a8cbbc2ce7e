/*
 * Sends one form-encoded POST on the calling thread and returns the parsed JSON reply, or an
 * errorCode/error object on failure. postRequest does not use run(), which only runs an idle
 * looper. The first pair's value is taken as the path after the base URL. When auto-login is on,
 * the stored credentials are appended. All instances share one static client.
 */
package kr.co.belvano.web2app.util;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import kr.co.belvano.web2app.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SimpleRequestThread extends Thread {
	private static DefaultHttpClient sharedClient = null;
    public static final String COOKIE_POLICY = "http.protocol.cookie-policy";
    
    /**
     * Static and never reset, so a time_out given once is reused by later calls from any instance
     * until another time_out is supplied.
     */
    private static int timeoutOverride;
    private static int DEFAULT_TIMEOUT = 20 * 1000;
    private String url;
	/**
	 * Overwritten by each call, either with the parsed reply or with an error object.
	 */
	private JSONObject responseJson;
	
	private Context context;
	private String logTag = "";
	private String baseUrl;
	
	// Make sure prepare Looper to use Handler in Thread
	public SimpleRequestThread(Context context) {
		this.context     = context;
		this.baseUrl     = WebAppUtils.getBaseUrl(this.context);

		// The shared client is created on first construction with browser-compatible cookie
		// handling.
		if (sharedClient == null) {
			sharedClient = new DefaultHttpClient();
			sharedClient.getParams().setParameter(COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		}
	}
	
	public void resetClient() {
		if (sharedClient != null) sharedClient = null;
		
		sharedClient = new DefaultHttpClient();
		sharedClient.getParams().setParameter(COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
	}
	
	@Override
	public void run() {
		Looper.prepare();
		Looper.loop();	
	}

	/**
	 * The list must be mutable and non-empty. Its first pair's value is used as the path whatever
	 * its name, and that pair is also sent in the body. Credentials go under user_id and
	 * user_passwd, with the password as MD5 hex.
	 */
	public JSONObject postRequest(List<NameValuePair> params) {
		try {
			for (NameValuePair param : params) {
				if ("time_out".equals(param.getName())) {
					// A value that is not an integer throws NumberFormatException, which is
					// reported as ERR99999.
					timeoutOverride = Integer.valueOf(param.getValue());
				}
			}
			
			if ("Y".equals(WebAppUtils.getPreference(context, "autoLogin"))) {
				params.add(new BasicNameValuePair("user_id", WebAppUtils.getPreference(context, "user_id")));
				params.add(new BasicNameValuePair("user_passwd", WebAppUtils.md5Hex(WebAppUtils.getPreference(context, "passwd"))));
			}
	
			// Url setting
			url = params.get(0).getValue();
			
			// Time Out
			int timeout = timeoutOverride != 0 ? timeoutOverride : DEFAULT_TIMEOUT;
			
			// I/O
			HttpPost httpPost = new HttpPost(baseUrl + url);
			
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
	        while ((line = rd.readLine()) != null) {
	          builder.append(line);
	        }
	        WebAppUtils.logInfo("", url + ": " + builder.toString());
	        
	        JSONTokener tokenizer = new JSONTokener(builder.toString());
	        responseJson = (JSONObject) tokenizer.nextValue();
		} catch (IOException e) {
			String errorMessage = context.getResources().getString(R.string.network_error1);
			WebAppUtils.logInfo(logTag, "IOException Error ReadData : " + errorMessage);
			try {
				responseJson = new JSONObject();
				responseJson.put("errorCode", "ERR00001");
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
			resetClient();
		}
		return responseJson;
	}
}
