/*
 * Keeps login state and saved credentials in a private SharedPreferences file. Each setter writes
 * one key with commit(), which blocks until the write is done, and then copies the value into a
 * field. Each getter rereads its key when it exists and otherwise returns the field, which may
 * still be null. Logging out resets only the serial number and the login flag.
 */
package kr.co.belvano.web2app.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
	
	private Context context;
	private SharedPreferences prefs;
	
	private String userSrno;
	private String isLogin;
	private String isAdmin;
	
	private String userId;
	private String passwd;
	private String autoLogin;
	
    // Constructor
    public UserSession(Context context){
		this.context  = context;
		prefs = this.context.getSharedPreferences("kr.co.belvano.web2app", Context.MODE_PRIVATE);
		
		// The three saved-credential fields are loaded only when an autoLogin key exists. If it
		// does not, they start as null, although their getters still read their own keys
		// independently.
		if (prefs.contains("autoLogin")) {
			userId    = prefs.getString("user_id", "");
			passwd    = prefs.getString("passwd", "");
			autoLogin = prefs.getString("autoLogin", "");
		}
    }
    
	/**
     * Clear session details
     * */
	public void logout(){
		setUserSrno("");
		setIsLogin("N");
	}
	
	public String getUserId() {
		if (prefs.contains("user_id")) userId = prefs.getString("user_id", "");
		return userId;
	}

	public void setUserId(String userId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user_id", userId);
		editor.commit();
		this.userId = userId;
	}

	public String getPasswd() {
		if (prefs.contains("passwd")) passwd = prefs.getString("passwd", "");
		return passwd;
	}
	
	public void setPasswd(String passwd) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("passwd", passwd);
		editor.commit();
		this.passwd = passwd;
	}
	
	/**
	 * Writes in a fixed order: serial number, user id, admin flag, then isLogin "Y". If user_srno
	 * or user_id is missing, getString throws, the trace is printed, and any keys already written
	 * stay written while isLogin is left unchanged. A missing or JSON-null is_admin is stored as
	 * "N".
	 */
	public void saveLoginInfo(Context context, JSONObject aData, ImageView ivProfile) {
		try {
			setUserSrno(aData.getString("user_srno"));
			setUserId(aData.getString("user_id"));
			if (aData.isNull("is_admin")) {
				setIsAdmin("N");
			}else{
				setIsAdmin(aData.getString("is_admin"));
			}
			setIsLogin("Y");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	public void clearLogin(Context context) {
		setUserSrno("");
		setIsLogin("N");
	}
	
	public String getUserSrno() {
		if (prefs.contains("userSrno")) userSrno = prefs.getString("userSrno", "");
		return userSrno;
	}
	
	public void setUserSrno(String userSrno) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("userSrno", userSrno);
		editor.commit();
		this.userSrno = userSrno;
	}
	
	public String getAutoLogin() {
		if (prefs.contains("autoLogin")) autoLogin = prefs.getString("autoLogin", "");
		return autoLogin;
	}
	
	public void setAutoLogin(String autoLogin) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("autoLogin", autoLogin);
		editor.commit();
		this.autoLogin = autoLogin;
	}
	
	public String getIsLogin() {
		if (prefs.contains("isLogin")) {
			isLogin = prefs.getString("isLogin", "");
		}
		return isLogin;
	}

	public void setIsLogin(String isLogin) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("isLogin", isLogin);
		editor.commit();
		this.isLogin = isLogin;
	}

	public String getIsAdmin() {
		if (prefs.contains("isAdmin")) {
			isAdmin = prefs.getString("isAdmin", "");
		}
		return isAdmin;
	}

	public void setIsAdmin(String isAdmin) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("isAdmin", isAdmin);
		editor.commit();
		this.isAdmin = isAdmin;
	}
}
