/*
 * Drives a settings screen that handles sign-in, sign-up, password change, logout, account
 * removal, Facebook login, local database backup and restore, and an image quality preference.
 * Each account action validates dialog input and builds a list of name-value pairs whose "url"
 * entry names a server path. It posts that list with a numeric what code to a background
 * ServerRequestThread, and handleMessage in the handler field dispatches replies on the same code.
 * UserSession and the updated flag are shared state: a successful login, logout or restore sets
 * updated. closeScreen turns that flag into RESULT_OK or RESULT_CANCELED for the caller, and
 * refreshButtons keeps button labels in line with the session's login flag.
 */
package kr.co.belvano.web2app.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.users.AccountDialogs;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.WizardDialogBuilder;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Activity {

    /**
     * Holds the login flag ("Y" when signed in), the user id and the stored password; every button
     * label and every branch in the account handlers reads it at click time.
     */
    private UserSession userSession;
    /**
     * Shows the login, join, change-password and reset dialogs; the click handlers read the
     * dialog's text fields back through its getters after a button is pressed.
     */
    private AccountDialogs loginForm;
    private AlertDialogs dialogHelper;
    private WizardDialogBuilder qualityPicker;

    private Button signButton;
    private Button joinButton;
    private Button dropOutButton;
    private LinearLayout dropOutLayout;

    private TextView qualityView;

    /**
     * Last login or join dialog returned by loginForm, kept so the Facebook button inside it can
     * dismiss that dialog before the Facebook flow starts.
     */
    private AlertDialog dialog;

    /**
     * Set to true after a successful login, logout, drop-out or database restore; closeScreen
     * reports RESULT_OK only when it is true and RESULT_CANCELED otherwise.
     */
    private boolean updated;

    /**
     * Filled only by the basic login dialog; showJoinDialog and the Facebook callback declare
     * local variables with the same name, so they leave this field unchanged.
     */
    private String userId;
    /**
     * Raw password from the last login or join form; requests send only its md5Hex, and the raw
     * value goes to userSession.setPasswd once the server replies.
     */
    private String password;
    /**
     * Holds the new password between sending a change request and its reply, when case 103 stores
     * it in the session.
     */
    private String newPassword;

    /**
     * Auto-login checkbox from the last basic login dialog; onLoginSucceeded reads it for basic
     * and Facebook replies alike, and the Facebook path never sets it, so it stays false until a
     * basic login dialog is confirmed.
     */
    private boolean rememberId;

    /**
     * Daemon worker that takes request lists through its handler and answers through this
     * activity's handler field; every server call in this class goes through it.
     */
    private ServerRequestThread requestThread;
	
	// Facebook Login
    private AccessTokenTracker tokenTracker;
    /**
     * Assigned from the current Facebook token just before it is needed; requestFacebookLogin
     * reads its token string, so it must be set before that call.
     */
    private AccessToken accessToken;
    /**
     * Receives Facebook login results forwarded from onActivityResult and passes them to the
     * callback registered in loginWithFacebook.
     */
    private CallbackManager callbackManager;
    
    /**
     * Request code for the UseAgree activity; onActivityResult sends every other request code to
     * the Facebook callback manager.
     */
    private final int useAgreeRequestCode = 10;
    
    /**
     * Bundle key under which onSaveInstanceState stores the pending action name and from which
     * onCreate reads it back.
     */
    private final String pendingActionKey = "kr.co.belvano.web2app:PendingAction";
    private PendingAction pendingAction = PendingAction.NONE;
    
    /**
     * Records an action to run after Facebook login; handlePendingAction and the cancel and error
     * callbacks reset it to NONE once it has been handled.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE;

        /**
         * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
         * null, so the name must come from name() on a constant.
         */
        public static PendingAction fromName(String name) {
            return PendingAction.valueOf(PendingAction.class, name);
        }
    }
	
	// Analytics
    String pageName;
    /**
     * One-element array reused for every analytics event; the reply handler overwrites index 0
     * with "Basic" or "Facebook" before each send.
     */
    String[] params = {""};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView adds content, or the platform
        // throws. Newer versions get an action bar. Older ones get no title bar and use the
        // in-layout title row that initViews shows instead.
        if(WebAppUtils.isJellyBeanOrLater()){
        	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }else{
        	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.setting);

        // The worker starts before any button is wired, so every click handler can post to it; as
        // a daemon thread it does not keep the process alive on its own.
        requestThread = new ServerRequestThread(this, handler);
        requestThread.setDaemon(true);
        requestThread.start();

        // User Session
        userSession = new UserSession(this);
        loginForm = new AccountDialogs(this);
        dialogHelper = new AlertDialogs(this);
        qualityPicker = new WizardDialogBuilder(this);
        
        // Facebook Login
		callbackManager = CallbackManager.Factory.create();
        // When the tracker reports that the Facebook token has become null, the local session is
        // logged out without a toast, keeping the local login state in step with Facebook.
        tokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null) {
                    onLogoutComplete(false);
                }
            }
        };
        
        // If restore the parameter
        if (savedInstanceState != null) { 
            // onSaveInstanceState always writes this key, so a restored bundle holds a name that
            // fromName accepts.
            String name = savedInstanceState.getString(pendingActionKey);
            pendingAction = PendingAction.fromName(name);
        }
        
        // Logs a Base64 SHA digest of each signing certificate of the package; a failed package
        // lookup or digest algorithm is caught and nothing is logged.
        try {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                "kr.co.belvano.web2app",
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            WebAppUtils.logInfo("", "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {

	    } catch (NoSuchAlgorithmException e) {

	    }

        // A fresh screen starts unchanged, so closing it at once yields RESULT_CANCELED.
        updated = false;

        // initViews ends by calling refreshButtons, which reads userSession, so the session object
        // must exist before this call.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so Facebook app events see each time the screen
        // comes to the front.
        AppEventsLogger.activateApp(this);
        refreshProfile();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored by name so onCreate can rebuild the enum with fromName after the activity is
        // recreated.
        outState.putString(pendingActionKey, pendingAction.name());
    }
    
    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first sets the result through closeScreen and only then runs the default key
        // handling, so the caller always receives the result extras.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeScreen();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar exists only where onCreate requested it; the up arrow set here arrives as
        // android.R.id.home in onOptionsItemSelected.
        if(WebAppUtils.isJellyBeanOrLater()){
            ActionBar actionBar = getActionBar();
            actionBar.setIcon(R.drawable.action_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up item closes the screen the same way the back key does; every item is reported as
        // handled by returning true.
        switch(menuItem.getItemId()) {
            case android.R.id.home:
                closeScreen();
                break;
        }
        return true;
    }

    /**
     * Wires every control once. Each account handler picks its branch from the session's login
     * flag when clicked, not at setup, so the actions stay in line with the labels that
     * refreshButtons sets.
     */
    public void initViews() {
        LinearLayout titleLayout = (LinearLayout) this.findViewById(R.id.layoutTitle);
        // Below Jelly Bean there is no action bar, so the layout's own title row with its back
        // button is shown instead.
        if(!WebAppUtils.isJellyBeanOrLater()){
	        titleLayout.setVisibility(View.VISIBLE);
        }else{
	        titleLayout.setVisibility(View.GONE);
        }
        
        // Back Button
        ImageButton backInfo = (ImageButton) findViewById(R.id.ibBack);
        backInfo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                closeScreen();
            }

        });

        // Sign Button
        signButton = (Button) findViewById(R.id.btnSign);
        signButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Three cases. When not logged in, it shows the login dialog. When logged in
                // without a Facebook token, it shows change-password, which needs the current
                // password. When logged in with a token, it shows reset, which identifies the user
                // by Facebook id instead.
                String isLogin = userSession.getIsLogin();
                if(!"Y".equals(isLogin)) {
                	//Login
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            userId = loginForm.getUserIdText();
                            password = loginForm.getCurrentPasswdText();
                            rememberId = loginForm.isAutoLoginChecked();

                            // An empty id or password stops here with a toast, and nothing is
                            // sent.
                            if(userId == null || "".equals(userId)) {
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.login_message1));
                            } else if(password == null || "".equals(password)) {
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.login_message2));
                            } else {
                                List<BasicNameValuePair> loginList = new ArrayList<BasicNameValuePair>();
                                loginList.add(new BasicNameValuePair("url", "/app/login.ax"));
                                loginList.add(new BasicNameValuePair("user_id", userId));
                                // Only the md5Hex of the password is sent; the raw value stays in
                                // the password field for onLoginSucceeded to store if remember is
                                // checked.
                                loginList.add(new BasicNameValuePair("user_passwd", WebAppUtils.md5Hex(password)));
                                loginList.add(new BasicNameValuePair("app_code", WebAppUtils.getNickname(Setting.this)));
                                loginList.add(new BasicNameValuePair("app_version", WebAppUtils.getAppVersionName(Setting.this)));

                                Message message = Message.obtain();
                                message.what = 102;
                                message.obj = loginList;
                                // The request goes to the worker's own handler; the worker was
                                // given this activity's handler field at construction, and the
                                // reply with code 102 lands in case 102, which calls
                                // onLoginSucceeded.
                                requestThread.handler.sendMessage(message);
                            }
                        }

                    };

                    View.OnClickListener facebookListener = new View.OnClickListener() {
                        public void onClick(View v) {
                        	// Closes the login dialog kept in the dialog field before the Facebook
                        	// login screen opens.
                        	dialog.dismiss();
                        	loginWithFacebook();
                        }
                    };

                    dialog = loginForm.showLoginDialog(listener, facebookListener);
                } else if (AccessToken.getCurrentAccessToken() == null) {
                	//Change Password
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            password = loginForm.getCurrentPasswdText();
                            String passwd1 = loginForm.getNewPasswdText();
                            String passwd2 = loginForm.getConfirmPasswdText();

                            // Checks run in order, so an empty current password is reported before
                            // the new ones; when the two new passwords differ, both inputs are
                            // cleared and nothing is sent.
                            if (password == null || "".equals(password)) {
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.change_message1));
                            } else if (passwd1 == null || "".equals(passwd1)) {
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.change_message2));
                            } else if (passwd2 == null || "".equals(passwd2)) {
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.change_message3));
                            } else if (!passwd1.equals(passwd2)) {
                                loginForm.clearPasswdInputs();
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.change_message4));
                            } else {
                                // Kept raw for case 103, which saves it to the session only after
                                // the server accepts the change.
                                newPassword = passwd1;
                                List<BasicNameValuePair> loginList = new ArrayList<BasicNameValuePair>();
                                loginList.add(new BasicNameValuePair("url", "/app/changePasswd.ax"));
                                loginList.add(new BasicNameValuePair("current_passwd", WebAppUtils.md5Hex(password)));
                                loginList.add(new BasicNameValuePair("user_passwd", WebAppUtils.md5Hex(passwd1)));

                                Message message = Message.obtain();
                                message.what = 103;
                                message.obj = loginList;
                                requestThread.handler.sendMessage(message);
                            }
                        }

                    };

                    loginForm.showChangePasswdDialog(listener);
                } else {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        	// Read at click time; getUserId supplies the facebook_id that this
                        	// request sends in place of a current password.
                        	AccessToken currentToken = AccessToken.getCurrentAccessToken();
                            String passwd1 = loginForm.getNewPasswdText();
                            String passwd2 = loginForm.getConfirmPasswdText();

                            if (passwd1 == null || "".equals(passwd1)) {
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.change_message2));
                            } else if (passwd2 == null || "".equals(passwd2)) {
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.change_message3));
                            } else if (!passwd1.equals(passwd2)) {
                                loginForm.clearPasswdInputs();
                                WebAppUtils.showToast(Setting.this, getResources().getString(R.string.change_message4));
                            } else {
                                newPassword = passwd1;
                                List<BasicNameValuePair> loginList = new ArrayList<BasicNameValuePair>();
                                loginList.add(new BasicNameValuePair("url", "/app/changePasswdFacebook.ax"));
                                loginList.add(new BasicNameValuePair("facebook_id", currentToken.getUserId()));
                                loginList.add(new BasicNameValuePair("user_passwd", WebAppUtils.md5Hex(passwd1)));

                                Message message = Message.obtain();
                                // Shares code 103 with the ordinary change, so both replies save
                                // newPassword the same way.
                                message.what = 103;
                                message.obj = loginList;
                                requestThread.handler.sendMessage(message);
                            }
                        }

                    };

                    loginForm.showResetPasswdDialog(listener);
                }
            }
        });

        // Join Button
        joinButton = (Button) findViewById(R.id.btnJoin);
        joinButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String isLogin = userSession.getIsLogin();
                if(!"Y".equals(isLogin)) {
                    // Only a locale whose language code starts with "ko" passes through the
                    // UseAgree screen first, and its RESULT_OK reaches onActivityResult, which
                    // opens the join dialog; other languages go straight to the join dialog.
                    Locale locale = getResources().getConfiguration().locale;
                    String language = locale.getLanguage();

                    if(language.indexOf("ko") == 0) {
                        Intent intent = new Intent(Setting.this, UseAgree.class);
                        startActivityForResult(intent, useAgreeRequestCode);
                    } else {
                        showJoinDialog();
                    }
                }else{
                    // When logged in, this button acts as Logout. After confirmation it closes the
                    // Facebook session if one exists, then sends the server logout with code 104,
                    // which ends in onLogoutComplete(true).
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        	accessToken = AccessToken.getCurrentAccessToken();
                        	if(accessToken != null){
                        		LoginManager.getInstance().logOut();
                        	}
                            List<BasicNameValuePair> logoutList = new ArrayList<BasicNameValuePair>();
                            logoutList.add(new BasicNameValuePair("url", "/app/logout.ax"));

                            Message message = Message.obtain();
                            message.what = 104;
                            message.obj = logoutList;
                            requestThread.handler.sendMessage(message);
                        }

                    };

                    String title = getResources().getString(R.string.alert_title);
                    String positive = getResources().getString(R.string.alert_positive1);
                    String negative = getResources().getString(R.string.alert_negative1);
                    String message = getResources().getString(R.string.alert_message1);

                    dialogHelper.showTwoButtonAlert(title, message, positive, negative, listener);
                }
            }
        });

        // Drop Out Button
        dropOutButton = (Button) findViewById(R.id.btnDropOut);
        dropOutButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Drop-out reuses code 104, so the handler treats a successful account removal
                // exactly like a logout.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        List<BasicNameValuePair> logoutList = new ArrayList<BasicNameValuePair>();
                        logoutList.add(new BasicNameValuePair("url", "/user/dropoutUser.ax"));

                        Message message = Message.obtain();
                        message.what = 104;
                        message.obj = logoutList;
                        requestThread.handler.sendMessage(message);
                    }

                };

                String title = getResources().getString(R.string.alert_title);
                String positive = getResources().getString(R.string.alert_positive1);
                String negative = getResources().getString(R.string.alert_negative1);
                String message = getResources().getString(R.string.alert_drop_out);

                dialogHelper.showTwoButtonAlert(title, message, positive, negative, listener);
            }
        });

        // Shown and hidden together with the drop-out button by refreshButtons.
        dropOutLayout = (LinearLayout) this.findViewById(R.id.layoutDropOut);

        // Backup Button
        Button backupButton = (Button) this.findViewById(R.id.btnBackup);
        backupButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The live database sits in the app's database directory, and the single backup
                // copy is old_web2app.db under DIY2App, the app nickname and Backup on external
                // storage. The same two paths are rebuilt in the restore handler, backupDatabase
                // and restoreDatabase, so all of them must change together.
                String inFileName = getDatabasePath("Web2App.db").getParent() + "/";
                String outFileName =  Environment.getExternalStorageDirectory().toString()
                        + "/DIY2App/" + WebAppUtils.getNickname(Setting.this) + "/Backup/";

                File inFile = new File(inFileName, "Web2App.db");
                File oldFile = new File(outFileName, "old_web2app.db");

                // With no live database there is nothing to copy; otherwise the confirmation text
                // depends on whether an existing backup will be overwritten.
                if (!inFile.exists()) {
                    dialogHelper.showSimpleAlert(getResources().getString(R.string.db_alert_message1), null, null);
                } else {
                    String message;

                    if(oldFile.exists())
                        message = getResources().getString(R.string.db_alert_message2);
                    else
                        message = getResources().getString(R.string.db_alert_message3);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            backupDatabase();
                        }

                    };

                    dialogHelper.showTwoButtonAlert(null, message, null, null, listener);
                }

            }
        });

        // Restore Button
        Button restoreButton = (Button) this.findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String inFileName = getDatabasePath("Web2App.db").getParent() + "/";
                String outFileName =  Environment.getExternalStorageDirectory().toString()
                        + "/DIY2App/" + WebAppUtils.getNickname(Setting.this) + "/Backup/";

                File inFile = new File(inFileName, "Web2App.db");
                File oldFile = new File(outFileName, "old_web2app.db");

                // Restore needs an existing backup, and the alert names the path where it was
                // expected; the confirmation text then depends on whether a live database will be
                // replaced.
                if (!oldFile.exists()) {
                    dialogHelper.showSimpleAlert(getResources().getString(R.string.db_alert_message4, outFileName + "/old_web2app.db"), null, null);
                } else {
                    String message;

                    if(inFile.exists())
                        message = getResources().getString(R.string.db_alert_message11);
                    else
                        message = getResources().getString(R.string.db_alert_message12);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            restoreDatabase();
                        }

                    };

                    dialogHelper.showTwoButtonAlert(null, message, null, null, listener);
                }

            }
        });

        // The label doubles as the stored value: its text seeds the picker through
        // Integer.valueOf, so it must always hold a decimal integer.
        qualityView = (TextView) this.findViewById(R.id.tvQuality);
        String quality = WebAppUtils.getImageQuality(this);
        qualityView.setText(quality);

        LinearLayout qualityLayout = (LinearLayout) this.findViewById(R.id.layoutQuality);
        qualityLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked number is shown in the label and saved as a string under
                        // "image_quality", so the next screen and the label read the same value.
                        String value = String.valueOf(qualityPicker.getNumber());
                        qualityView.setText(value);
                        WebAppUtils.putPreference(Setting.this, "image_quality", value);
                    }

                };

                String title = getResources().getString(R.string.image_quality);
                qualityPicker.showNumberDialog(listener, title, Integer.valueOf(qualityView.getText().toString()), 100);
            }

        });

        TextView versionTextView = (TextView) this.findViewById(R.id.tvVersion);
        if(!WebAppUtils.isJellyBeanOrLater()){
        	versionTextView.setTextColor(Color.parseColor("#000000"));
        }
        versionTextView.setText(WebAppUtils.getAppVersionName(this));

        // Sets the button labels and the drop-out row to match the current login state once all
        // views have been found.
        refreshButtons();
    }

    public void showJoinDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String userId = loginForm.getUserIdText();
                String passwd1 = loginForm.getNewPasswdText();
                String passwd2 = loginForm.getConfirmPasswdText();

                // getBytes counts bytes in the platform charset, so an id with multi-byte
                // characters reaches the 90 limit sooner than its character count suggests.
                if(userId.getBytes().length > 90) {
                    WebAppUtils.showToast(Setting.this, getResources().getString(R.string.join_message1));
                } else if(userId.length() < 6) {
                    WebAppUtils.showToast(Setting.this, getResources().getString(R.string.join_message2));
                } else if(!WebAppUtils.isValidEmail(userId)) {
                    WebAppUtils.showToast(Setting.this, getResources().getString(R.string.join_message3));
                } else if (passwd1 == null || passwd1.length() < 6) {
                    WebAppUtils.showToast(Setting.this, getResources().getString(R.string.join_message4));
                } else if (passwd1.length() > 16) {
                    WebAppUtils.showToast(Setting.this, getResources().getString(R.string.join_message5));
                } else if (passwd2 == null || passwd2.length() < 6) {
                    WebAppUtils.showToast(Setting.this, getResources().getString(R.string.join_message6));
                } else if (!passwd1.equals(passwd2)) {
                    WebAppUtils.showToast(Setting.this, getResources().getString(R.string.join_message7));
                } else {
                    // Stored raw so case 101 can save it in the session if the server logs the new
                    // user in at once.
                    password = passwd1;
                    List<BasicNameValuePair> joinList = new ArrayList<BasicNameValuePair>();
                    joinList.add(new BasicNameValuePair("url", "/app/saveUsers.ax"));
                    joinList.add(new BasicNameValuePair("mode", "A"));
                    joinList.add(new BasicNameValuePair("user_id", userId));
                    joinList.add(new BasicNameValuePair("user_passwd", WebAppUtils.md5Hex(passwd1)));
                    // Unlike login, join also sends the device UUID.
                    joinList.add(new BasicNameValuePair("user_uuid", WebAppUtils.getDeviceUuid(Setting.this)));

                    Message message = Message.obtain();
                    message.what = 101;
                    message.obj = joinList;
                    requestThread.handler.sendMessage(message);
                }
            }

        };

        View.OnClickListener facebookListener = new View.OnClickListener() {
            public void onClick(View v) {
              // Same pattern as in the login dialog: the join dialog kept in the dialog field is
              // closed before Facebook login starts.
              dialog.dismiss();
              loginWithFacebook();
            }
        };
        
        dialog = loginForm.showJoinDialog(listener, facebookListener);
    }

    public void refreshButtons() {
        String isLogin = userSession.getIsLogin();
        // Only the exact flag "Y" counts as logged in; null or any other value shows Login and
        // Make Account and hides the drop-out row.
        if(!"Y".equals(isLogin)) {
            signButton.setText(this.getResources().getString(R.string.login));
            joinButton.setText(this.getResources().getString(R.string.make_account));
            dropOutButton.setVisibility(View.GONE);
            dropOutLayout.setVisibility(View.GONE);
        } else {
            signButton.setText(this.getResources().getString(R.string.change_passwd));
            joinButton.setText(this.getResources().getString(R.string.logout));
            dropOutButton.setText(this.getResources().getString(R.string.drop_out));
            dropOutButton.setVisibility(View.VISIBLE);
            dropOutLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both extras are always present, empty here, so the caller can read them without checks; only
     * the updated flag decides the result code.
     */
    public void closeScreen() {
        Intent intent = new Intent();
        intent.putExtra("update", "");
        intent.putExtra("error_code", "");

        if(updated)
            setResult(RESULT_OK, intent);
        else
            setResult(RESULT_CANCELED, intent);

        this.finish();
    }

    /**
     * Always RESULT_OK, with the server's message under "update" and its code under "error_code",
     * so the caller tells this apart from a normal close by the non-empty error_code.
     */
    public void finishWithError(String errorCode, String errorMessage) {
        Intent intent = new Intent();
        intent.putExtra("update", errorMessage);
        intent.putExtra("error_code", errorCode);
        setResult(RESULT_OK, intent);

        this.finish();
    }

    /**
     * Replaces the backup with a copy of the live database. The old backup is deleted and an empty
     * file is created, then the bytes are moved through file channels. If creating the file fails,
     * an alert is shown and nothing is copied.
     */
    public void backupDatabase() {
        String inFileName = getDatabasePath("Web2App.db").getParent() + "/";
        String outFileName =  Environment.getExternalStorageDirectory().toString()
                + "/DIY2App/" + WebAppUtils.getNickname(this) + "/Backup/";

        File inFile = new File(inFileName, "Web2App.db");
        File oldFile = new File(outFileName, "old_web2app.db");

        if(oldFile.exists()) {
            oldFile.delete();
        }

        try {
            oldFile.createNewFile();
        } catch(IOException ioe) {
            ioe.printStackTrace();
            dialogHelper.showSimpleAlert(getResources().getString(R.string.db_alert_message5), null, null);
            return;
        }

        // If the live database is gone by the time this runs, the empty backup file created above
        // stays and no alert follows.
        if(inFile.exists()) {
            try {
                FileChannel fIn = new FileInputStream(inFile).getChannel();
                FileChannel fOut = new FileOutputStream(oldFile).getChannel();
                // One transferFrom call moves up to fIn.size() bytes, starting at position 0 of
                // the destination file.
                fOut.transferFrom(fIn, 0, fIn.size());

                fIn.close();
                fOut.close();

                dialogHelper.showSimpleAlert(getResources().getString(R.string.db_alert_message6, outFileName), null, null);
            } catch (Exception e) {
                // Any exception during the copy, including a failure to open either stream, ends
                // in the same alert.
                dialogHelper.showSimpleAlert(getResources().getString(R.string.db_alert_message7), null, null);
            }
        }
    }

    /**
     * Works like backupDatabase in the other direction. The live database file is deleted and
     * recreated, then filled from the backup. Only a completed copy sets updated, so the caller
     * then receives RESULT_OK.
     */
    public void restoreDatabase() {
        String inFileName = getDatabasePath("Web2App.db").getParent() + "/";
        String outFileName =  Environment.getExternalStorageDirectory().toString()
                + "/DIY2App/" + WebAppUtils.getNickname(this) + "/Backup/";

        File inFile = new File(inFileName, "Web2App.db");
        File oldFile = new File(outFileName, "old_web2app.db");

        if(inFile.exists()) {
            inFile.delete();
        }

        try {
            inFile.createNewFile();
        } catch(IOException ioe) {
            ioe.printStackTrace();
            dialogHelper.showSimpleAlert(getResources().getString(R.string.db_alert_message8), null, null);
            return;
        }

        try {
                FileChannel fIn = new FileInputStream(oldFile).getChannel();
                FileChannel fOut = new FileOutputStream(inFile).getChannel();
                fOut.transferFrom(fIn, 0, fIn.size());

                fIn.close();
                fOut.close();

                // Reached only after both channels have closed without an exception.
                updated = true;
                dialogHelper.showSimpleAlert(getResources().getString(R.string.db_alert_message9), null, null);
            } catch (Exception e) {
            dialogHelper.showSimpleAlert(getResources().getString(R.string.db_alert_message10), null, null);
        }
    }

    /**
     * Receives replies from requestThread on the thread that built this activity, since a Handler
     * with no looper argument binds to the creating thread. The reply is cast to JSONObject. A
     * non-null "error" entry is handled first for every request; otherwise msg.what selects the
     * success step for the request sent with that code.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonObject = (JSONObject)msg.obj;

            try {
                if(!jsonObject.isNull("error")) {
                    // A missing errorCode or error entry leaves its variable null, and a null code
                    // then falls through to the general error dialog.
                    String errorCode = null;
                    String error = null;
                    try {
                        errorCode = jsonObject.getString("errorCode");
                        error = jsonObject.getString("error");
                    } catch(JSONException jsonx) {
                        jsonx.printStackTrace();
                    }

                    // These two codes close the screen through finishWithError instead of showing
                    // a dialog, handing the error to the calling screen.
                    if("EXC00209".equals(errorCode)) {
                        finishWithError(errorCode, error);
                    } else if("EXC00212".equals(errorCode)) {
                        finishWithError(errorCode, error);
                    } else {
                        dialogHelper.showError(null, error, errorCode);
                    }
                        
                } else {
                    // A code not listed below matches no case, and the reply is ignored.
                    switch (msg.what) {
                        case 101:
                            // A join reply may log the user in directly when LOGIN is "OK";
                            // otherwise only the new user_srno is stored and the user stays logged
                            // out. The success toast shows in both cases.
                            if(!jsonObject.isNull("LOGIN") &&
                                    "OK".equals(jsonObject.getString("LOGIN"))) {
                                userSession.saveLoginInfo(Setting.this, jsonObject, null);
                                userSession.setPasswd(password);
                                refreshButtons();
                            } else {
                                userSession.setUserSrno(jsonObject.getString("user_srno"));
                            }

                            WebAppUtils.showToast(Setting.this, getResources().getString(R.string.join_message8));

                            //Analytics.
                            params[0] = "Basic";
                            pageName = "SignUp";
                            WebAppUtils.sendFabricEvent(Setting.this, pageName , params);
                            break;

                        case 102:
                            onLoginSucceeded(jsonObject);
                            
                            //Analytics.
                            params[0] = "Basic";
                            pageName = "Login";
                            WebAppUtils.sendFabricEvent(Setting.this, pageName , params);
                            
                            break;
                            
                        // Facebook login replies share onLoginSucceeded with basic login and
                        // differ only in the analytics label.
                        case 112:
                            onLoginSucceeded(jsonObject);
                            
                            //Analytics.
                            params[0] = "Facebook";
                            pageName = "Login";
                            WebAppUtils.sendFabricEvent(Setting.this, pageName , params);
                            
                            break;

                        case 103:
                            // The session takes the new raw password only once the server has
                            // accepted the change.
                            userSession.setPasswd(newPassword);
                            WebAppUtils.showToast(Setting.this, getResources().getString(R.string.change_message5));
                            break;

                        // Logout and drop out
                        case 104:
                            onLogoutComplete(true);
                            break;
                    }
                }
            } catch(JSONException jsonx) {
                jsonx.printStackTrace();
            }
        }
    };

	// Facebook Login
    private void refreshProfile() {
        boolean enableButtons = (AccessToken.getCurrentAccessToken() != null);
        Profile profile = Profile.getCurrentProfile();
	}
	
	/**
	 * Starts Facebook login asking for the email permission, then registers the callback on the
	 * shared LoginManager. The result arrives later, on this same thread, through onActivityResult
	 * and callbackManager, so registering after the call still comes before delivery. Each call
	 * registers the callback again on the same callbackManager.
	 */
	private void loginWithFacebook() {
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						handlePendingAction();
		                refreshProfile();
		                
		                // Fetches the user's profile. Both id and email are required; without
		                // either, the user sees a toast and the Facebook session is closed, so no
		                // Facebook login is left open without a server login.
		                GraphRequest request = GraphRequest.newMeRequest(
		                        loginResult.getAccessToken(),
		                        new GraphRequest.GraphJSONObjectCallback() {
		                            @Override
		                            public void onCompleted(JSONObject object, GraphResponse response) {
		                                try {
		                                	String facebookId = null;
		                                	String userId = null;
		                                	
		                                	// The response's own JSON object is checked for null
		                                	// before each read, so a response with no body leaves
		                                	// both values null and takes the toast branch.
		                                	if(response.getJSONObject() != null && !response.getJSONObject().isNull("id")) {
		                                		facebookId = (String)response.getJSONObject().get("id");
		                                    }
		                                	if(response.getJSONObject() != null && !response.getJSONObject().isNull("email")) {
		                                		userId = (String)response.getJSONObject().get("email");
		                                    }
		                                	
		                                	if(facebookId == null || "".equals(facebookId) || 
		                                			userId == null || "".equals(userId)) {
		                                		WebAppUtils.showToast(Setting.this, getResources().getString(R.string.build_message21));
		                                		accessToken = AccessToken.getCurrentAccessToken();
		                                    	if(accessToken != null){
		                                    		LoginManager.getInstance().logOut();
		                                    	}
		                                	}else{
		                                		
		                                		accessToken = AccessToken.getCurrentAccessToken();
		                                		final String tempEmail = userSession.getUserId();
		                                		// If the session already holds a different user id
		                                		// than the Facebook email, the user must confirm
		                                		// before logging in as the Facebook account, and
		                                		// declining closes the Facebook session; with no
		                                		// stored id or the same id, login proceeds at once.
		                                		if(tempEmail != null && !"".equals(tempEmail) && !userId.equals(tempEmail)){
		                                			final String emailValue = userId;
		                                			final String idValue = facebookId;
		                                			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
						                                @Override
						                                public void onClick(DialogInterface dialog, int which) {
						                                	requestFacebookLogin(emailValue, idValue);
						                                }
						                            };
						                            
						                            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener(){
						                                @Override
						                                public void onClick(DialogInterface dialog, int which) {
						                                	LoginManager.getInstance().logOut();
						                                }
						                            };
							                            
							                        String title = getResources().getString(R.string.build_message20);
								                    String message = getResources().getString(R.string.facebook_button);
								                    
								                    dialogHelper.showTwoListenerAlert(null, title, message, null, listener, negativeListener);
		                                		}else{
		                                			requestFacebookLogin(userId, facebookId);
		                                		}
		                                	}
		                                	
		                                } catch(JSONException jsonx) {
	                                        jsonx.printStackTrace();
		                                }
		                            }
		                        });

		                Bundle parameters = new Bundle();
		                // Parameters must be set before executeAsync; the callback above reads
		                // only id and email from the response.
		                parameters.putString("fields", "id,name,email,gender, birthday");
		                request.setParameters(parameters);
		                request.executeAsync();
					}

					@Override
					public void onCancel() {
		                // Cancel, and an authorization error below, show the permission dialog
		                // only while an action is pending, then reset it to NONE.
		                if (pendingAction != PendingAction.NONE) {
		                    showPermissionDialog();
		                    pendingAction = PendingAction.NONE;
		                }
		                refreshProfile();
					}

					@Override
					public void onError(FacebookException exception) {
		                if (pendingAction != PendingAction.NONE
		                        && exception instanceof FacebookAuthorizationException) {
		                    showPermissionDialog();
		                    pendingAction = PendingAction.NONE;
		                }
		                refreshProfile();
		                WebAppUtils.showToast(Setting.this, "Facebook 오류: " + exception.getLocalizedMessage());
					}

									
		            private void showPermissionDialog() {
		                new AlertDialog.Builder(Setting.this)
		                        .setTitle(R.string.cancelled)
		                        .setMessage(R.string.permission_not_granted)
		                        .setPositiveButton(R.string.ok, null)
		                        .show();
		            }

					
				});
	}
	
	/**
	 * Sends code 112 with the Facebook email as user_id, plus the Facebook id, app code and
	 * version, device UUID and the current token string. It reads the accessToken field, which
	 * onCompleted assigns before either call path reaches this method.
	 */
	private void requestFacebookLogin(String userId, String facebookId) {
		List<BasicNameValuePair> loginList = new ArrayList<BasicNameValuePair>();
		loginList.add(new BasicNameValuePair("url","/app/loginFacebook.ax"));
		loginList.add(new BasicNameValuePair("user_id", userId));
		loginList.add(new BasicNameValuePair("facebook_id", facebookId));
		loginList.add(new BasicNameValuePair("app_code", WebAppUtils.getNickname(this)));
		loginList.add(new BasicNameValuePair("app_version", WebAppUtils.getAppVersionName(Setting.this)));
    	loginList.add(new BasicNameValuePair("user_uuid", WebAppUtils.getDeviceUuid(this)));
    	loginList.add(new BasicNameValuePair("facebook_token", accessToken.getToken()));
		
		Message message = Message.obtain();
		message.what = 112;
		message.obj = loginList;
		requestThread.handler.sendMessage(message);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK from UseAgree opens the join dialog, and a cancel there does nothing;
	    // every other request code belongs to the Facebook SDK and goes to callbackManager.
	    switch (requestCode) {
	        case useAgreeRequestCode:
	            if (resultCode == Activity.RESULT_OK) {
	            	switch (requestCode) {
	                    case useAgreeRequestCode:
	                    	showJoinDialog();
	                        break;
	                }
	            }
	            break;
	        default:
	        	callbackManager.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	private void handlePendingAction() {
        // Reads and clears pendingAction before switching, so the recorded action is consumed once
        // and any later callback sees NONE.
        PendingAction previouslyPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_PHOTO:
                break;
            case POST_STATUS_UPDATE:
                break;
        }
    }
    
    // Login Success
    private void onLoginSucceeded(JSONObject jsonObject) {
        // Saves the reply's login data first. With remember checked, the raw password is stored
        // and auto-login is set to "Y". Otherwise auto-login is "N", and the stored password is
        // not touched here.
        userSession.saveLoginInfo(Setting.this, jsonObject, null);

        if(rememberId) {
            userSession.setPasswd(password);
            userSession.setAutoLogin("Y");
        } else {
            userSession.setAutoLogin("N");
        }

        // Subscribes to push messages under the user id that was just saved to the session, so
        // this must follow saveLoginInfo.
        PushHelper.subscribeUser(this, userSession.getUserId());

        refreshButtons();
        updated = true;
        WebAppUtils.showToast(Setting.this, getResources().getString(R.string.login_message3));
    }

    // Logout
    private void onLogoutComplete(boolean showMessage) {
        // Only the login and auto-login flags are changed here; the stored user id and password
        // are not touched by this method.
        userSession.setIsLogin("N");
        userSession.setAutoLogin("N");

        refreshButtons();
        updated = true;
       
        // Loss of the Facebook token passes false, so only explicit logout and drop-out replies
        // show this toast.
        if(showMessage) {
        	WebAppUtils.showToast(Setting.this, getResources().getString(R.string.logout_message1));
        }
    }
}
