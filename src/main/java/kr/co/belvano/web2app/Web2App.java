/*
 * Runs the main screen, which lists the user's apps, shows a paged carousel of apps picked by the
 * server, and builds an app into an APK. The list is built by readAppsFromDb from the local
 * database and then merged with the server's list in reply code 201. Every server call is a
 * Message sent to serviceHolder's handler, holding a what code and a list of name-value pairs. The
 * reply comes back to `handler` under the same code, and that case starts the next step, so a
 * build runs as a chain: upload method, reply case, next upload method. State shared between steps
 * lives in the static lists apps, bestApps, buildItems, items and iconDownloads and in
 * selectedIndex, while threadNo and the active flag let a stopped build ignore replies that arrive
 * late. An export path, code 501, writes a server copy back into the local tables and queues its
 * images for download.
 */
package kr.co.belvano.web2app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import javax.security.auth.x500.X500Principal;
import kr.co.belvano.web2app.asp.MarketReg;
import kr.co.belvano.web2app.asp.MarketUpdate;
import kr.co.belvano.web2app.billing.AspRegOptions;
import kr.co.belvano.web2app.preview.Splash;
import kr.co.belvano.web2app.setting.Setting;
import kr.co.belvano.web2app.users.UserQuestion4App;
import kr.co.belvano.web2app.users.UserQuestion;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.CustomTextView;
import kr.co.belvano.web2app.util.ImageLoader;
import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.SimpleRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @description
 * 어플 메인 화면으로 어플 리스트를 관리 해준다
 */
public class Web2App extends Activity {

	/**
	 * Receives every reply from serviceHolder. msg.what repeats the request code that was sent and
	 * msg.obj holds the reply JSONObject. The handler is created in the constructor, so it binds
	 * to the looper of the thread that constructs the activity.
	 */
	Handler handler;

	/**
	 * Sent as the time_out parameter with every build-step request and with the post-install
	 * report.
	 */
	private static String timeOut = "600000";
	/**
	 * Kept from onCreateOptionsMenu so that case 211 can add the admin-only server switch item
	 * later. While it is still null, that item is simply not added.
	 */
	private Menu optionsMenu = null;

	/**
	 * Created by initHandler on the UI thread. A Message whose obj is "run" starts
	 * loadAppsInBackground, and refreshTask is also posted here, so list refreshes always end up
	 * on this thread.
	 */
	private static Handler mainHandler;
	/**
	 * Request thread started in onCreate. Every server call is queued on its handler, replies
	 * arrive on `handler`, and onDestroy asks it to quit.
	 */
	private static ServerRequestThread serviceHolder;
	/**
	 * Static so that the static AppListAdapter code and the reply cases share one instance. It
	 * holds its own copy of apps, which refreshes through replaceItems.
	 */
	private static AppListAdapter adapter;

	private ListView listView;
	private PopupWindow popupWindow;

	private LinearLayout listLayout;
	private LinearLayout bottomLayout;
	/**
	 * True while an APK picked from the carousel is being fetched or installed. It switches
	 * downloadApkFile and installApk from the build-dialog path to the carousel path, and
	 * installApk clears it again.
	 */
	private boolean installing;
	
	private final int codeStatus = 11;
	private final int codeBuild = 13;
	private final int codeUpload = 14;
	private final int codeDownload = 15;
	private final int codeIcon = 16;
	private final int codeRelease = 17;
	private final int cancelCode = 10;
	private final int cancelCode2 = 18;
		
	/**
	 * Menu rows of the selected app, in setup_order, filled by loadAppData and sent one per
	 * request by uploadContentFiles using uploadIndex.
	 */
	private static List<ContentItem> buildItems = new ArrayList<ContentItem>();
	/**
	 * Index into apps of the row tapped last. The popup actions and every build step read
	 * apps.get(selectedIndex), so apps must not be reordered or shrunk while a build or dialog is
	 * using it.
	 */
	private static int selectedIndex;

	/**
	 * Rows of the main list. postRunMessage reloads them only after a caller has cleared the list,
	 * because readAppsFromDb and case 201 only append.
	 */
	private static List<AppInfo> apps = new ArrayList<AppInfo>();
	/**
	 * Carousel entries added by case 211 and shown three per pager page. refreshTask clears the
	 * list just before it requests them.
	 */
	private static List<AppInfo> bestApps = new ArrayList<AppInfo>();
	/**
	 * Paragraph setup rows of the selected app, filled by loadAppData and sent one image per
	 * request by uploadNextSetup.
	 */
	private static List<PageItem> items = new ArrayList<PageItem>();

	private static Web2AppDatabase database;

	/**
	 * One menu entry from Contents_Setup: its icon or image, its menu name, URL and page, the keys
	 * it is uploaded under, and the local temp copy that gets uploaded.
	 */
	class ContentItem implements Comparable<Object> {
		String localFile;
		String image;
		String menuName;
		String menuUrl;
		String pageSrno;
		int priority;
		int appSrno;
		int setupSrno;
		int contentsSrno;

		@Override
		public int compareTo(Object o) {
			// The cast means comparing with anything that is not a ContentItem throws
			// ClassCastException.
			return compareOrder((ContentItem) o);
		}

		public int compareOrder(ContentItem newData) {
			// Compares priority values directly and returns -1, 0 or 1, so no subtraction that
			// could overflow is involved.
			return (priority < newData.priority ? -1 :
					(priority > newData.priority ? 1 : 0));
		}
	}

	/**
	 * Facebook token last read through AccessToken.getCurrentAccessToken. When it is null,
	 * sendLoginRequest uses the password login and the share and build-complete paths skip
	 * Facebook.
	 */
	private AccessToken accessToken;
	private UserSession userInfo;
	
	private static AlertDialogs dialogHelper;
	
	/**
	 * Filled by case 310 or 405 with the APK date, the file name and the previous file name, in
	 * that order. PostInstallTask then sends the first two to the server.
	 */
	private String[] buildInfo = new String[3];

	/**
	 * Build generation number, starting at 1. Each request carries it as http_threadno, and Stop
	 * increments it, so handleMessage drops replies tagged with a lower, older number.
	 */
	private int threadNo;
	/**
	 * Starts as "YES" and becomes "Completed" once the best-app reply has been handled without
	 * error. onActivityResult reloads the list only after it has left "YES".
	 */
	private String buildState = "YES";
	/**
	 * Static and shared by the build dialog and the export dialog. Whichever dialog was created
	 * last owns these views, and the reply cases write into them.
	 */
	private static CustomTextView statusView;
	private static CustomTextView messageView;
	/**
	 * Local path of the temp icon made by loadAppData. When it is null or empty, uploadIcon skips
	 * straight to the splash step.
	 */
	private String iconFile;
	private String profileFile;
	/**
	 * Full server URL of the uploaded icon from reply 302, or null when that reply had no
	 * app_icon.
	 */
	private String iconPath = null;
	/**
	 * Temp copies made by loadAppData through copySetupImage. A null value skips the matching
	 * upload step in the chain.
	 */
	private String introBackFile;
	private String menuAllIconFile;
	private String splashFile;
	private String introBackAddFile1;
	/**
	 * Shared cursor. It first indexes buildItems in uploadContentFiles and then items in
	 * uploadNextSetup, and reply cases 304 and 305 advance it.
	 */
	private int uploadIndex;
	/**
	 * Progress points per uploaded file, worked out before each phase from progressTotal and the
	 * number of rows, then added to that phase's base of 20 or 40.
	 */
	private float progressPerStep;
	/**
	 * Width, in progress points, of one upload phase: content files move the bar from about 20
	 * toward 40, and paragraph setups from about 40 toward 60.
	 */
	private int progressTotal = 20;
	private static ProgressBar progressBar;
	/**
	 * Carousel interval in milliseconds, used both as the first delay and as the period.
	 */
	private int delayMs = 5000;
	/**
	 * Index into bestApps of the app tapped in the carousel. The Parse download and the
	 * notification title read it later.
	 */
	private int bestAppIndex;
	private String introBackAddFile2;
	/**
	 * Dialog currently in use for a build, export, share or download. Listeners close it through
	 * this static field, so opening a new one replaces the reference.
	 */
	private static AlertDialog dialog;
	private RadioButton noButton;
	private RadioButton yesButton;
	/**
	 * True only while a build is running. Reply cases 301 to 3035 do nothing when it is false,
	 * Stop clears it, and loadAppData stops collecting rows once it goes false.
	 */
	private boolean active;

	/**
	 * Sorts ascending by setup order, with the same cast rule and overflow-free comparison as
	 * ContentItem.
	 */
	class PageItem implements Comparable<Object> {
		/**
		 * For image setups this is the original device file path. loadAppData copies that file
		 * into localFile only when it exists.
		 */
		String setupValue;
		String localFile;
		String setupType;
		int setupOrder;
		int pagesSrno;
		int appSrno;
		int setupSrno;
		int paraSrno;
		String setupName;

		@Override
		public int compareTo(Object o) {
			return compareOrder((PageItem) o);
		}

		public int compareOrder(PageItem newData) {
			return (setupOrder < newData.setupOrder ? -1 :
					(setupOrder > newData.setupOrder ? 1 : 0));
		}
	}

	class AppInfo implements Comparable<Object> {
		/**
		 * Always 22 slots. Rows from readAppsFromDb leave fields[21] null, and carousel rows from
		 * case 211 fill only 0 to 9, in a different layout than list rows.
		 */
		String[] fields = new String[22];

		@Override
		public int compareTo(Object o) {
			return compareByDate((AppInfo) o);
		}

		// Newer dates sort first.
		public int compareByDate(AppInfo newData) {
			Date newDate = new Date(0);
			// A new formatter is made on every call, so a sort creates one for each comparison.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date postDate = new Date(0);

			// A timestamp that fails to parse keeps the epoch, so that entry sorts last.
			try {
				postDate = dateFormat.parse(fields[3]);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			try {
				newDate = dateFormat.parse(newData.fields[3]);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			// Reverses Date.compareTo: a later postDate returns -1, so the newer app goes first in
			// Collections.sort.
			int result = postDate.compareTo(newDate);
			return (result > 0 ? -1 : (result < 0 ? 1 : 0));
		}
	}

	class StringPair {
		/**
		 * values[0] is the remote file name relative to the base URL, and values[1] is the local
		 * path it will be saved to.
		 */
		String[] values = new String[2];
	}

	/**
	 * Download queue filled by the restore methods through addIconPair and worked through by
	 * restoreIcons. restoreApps clears it when it meets an app icon.
	 */
	private static List<StringPair> iconDownloads = new ArrayList<StringPair>();

	private ViewPager pager;
	private AppListView appListView;
	/**
	 * Set once the best-app request has been sent, or skipped while offline, so later list
	 * refreshes do not ask again for the life of this activity.
	 */
	private boolean bestAppsLoaded;
	private int currentPage;
	/**
	 * Carousel timer. It is null whenever the slideshow is stopped, which onResume relies on
	 * before restarting it.
	 */
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Posted to mainHandler after the list data changes. It pushes apps into the adapter, switches
	 * between the list and the first-app prompt, and asks once for best apps.
	 */
	private Runnable refreshTask;

    // ==========================================================================================
    // Constructors of the class
    // ==========================================================================================
    public Web2App() {
        // Every branch below runs on this handler's thread. The replies steer the build chain by
        // calling the next upload method directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Build-step codes 301 to 405 carry the threadNo they were sent with. A tag above
                // 0 but below the current threadNo comes from a stopped build and is dropped.
                // Codes 3031 to 3035 are outside this range, so only the active flag gates them.
                int threadNo = msg.getData().getInt("http_threadno");
                if (msg.what >= 301 && msg.what <= 405) {
                    if ((threadNo > 0) && (threadNo < Web2App.this.threadNo)) {
                        // too old message
                        return;
                    }
                }

                // Assumes the request thread always puts a non-null JSONObject in msg.obj.
                JSONObject json = (JSONObject) msg.obj;
                String errorCode;

                // A reply with a non-null "error" member is reported here and then returns, so
                // none of the success cases below run for it.
                if (!json.isNull("error")) {
                    String strError = null;
                    errorCode = null;
                    try {
                        errorCode = json.getString("errorCode");
                        strError = json.getString("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    WebAppUtils.logInfo("", String.format("strError: %s / strErrorCode: %s", strError, errorCode));

                    // A failed app-list request clears the stored login and empties the list
                    // before reloading it.
                    if (msg.what == 201) {
                        Web2App.this.userInfo.clearLogin(Web2App.this);

                        Web2App.apps.clear();
                        postRunMessage();
                    }

                    // For login errors only EXC00209, which offers an update, and EXC00212, which
                    // shows an error that ends the activity, produce a dialog. Any other login
                    // error code is only logged.
                    if (msg.what == 102) {
                        if ("EXC00209".equals(errorCode)) {
                            showUpdateDialog(strError);
                        } else if ("EXC00212".equals(errorCode)) {
                            showErrorDialog(strError);
                        }
                    } else {
                        dialogHelper.showError(null, strError, errorCode);
                        // A failed build step also closes the build dialog and reports a
                        // BuildError event with the app name and the server message.
                        if (msg.what >= 301 && msg.what <= 405) {
                            if (Web2App.dialog != null)
                                Web2App.dialog.dismiss();
                            String[] strVals = {"", "", ""};
                            strVals[0] = "BuildError";
                            strVals[1] = Web2App.apps.get(Web2App.selectedIndex).fields[1];
                            strVals[2] = strError;
                            WebAppUtils.sendFabricEvent(Web2App.this, "Custom", strVals);
                        }
                    }

                    return;
                }

                switch (msg.what) {
                    // Successful login: the session is saved, push notifications are subscribed
                    // for the user id, and the list is rebuilt from scratch.
                    case 102:
                        Web2App.this.userInfo.saveLoginInfo(Web2App.this, json, null);
                        WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.login_message3));
                        PushHelper.subscribeUser(Web2App.this, Web2App.this.userInfo.getUserId());
                        Web2App.apps.clear();
                        postRunMessage();
                        break;
                    case 201:
                        // Merges the server's apps into rows that readAppsFromDb has already
                        // loaded. Each report entry is matched by APP_SRNO against fields[5], the
                        // local row's server srno. A match is updated in place and marked "B"
                        // (local and server); an unmatched entry becomes a new server-only row
                        // marked "N".
                        try {
                            if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                int size = Web2App.apps.size();
                                // The "pkg_" flags are rebuilt from scratch, so only packages
                                // named in this report are flagged "Y".
                                WebAppUtils.removePreferencesWithPrefix(Web2App.this, "pkg_");

                                JSONArray jsonArray = json.getJSONArray("report");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    // Linear search over the rows already in the list; x == size
                                    // means no local row carries this server srno. With 3 rows and
                                    // no match, x ends at 3 and a new row is added.
                                    int x = 0;
                                    while (x < size && !jo.getString("APP_SRNO").equals(Web2App.apps.get(x).fields[5]))
                                        x++;

                                    WebAppUtils.putPreference(Web2App.this, "pkg_" + jo.getString("APP_ENG_NAME"), "Y");

                                    if (x < size) {
                                        Web2App.apps.get(x).fields[5] = jo.getString("APP_SRNO");
                                        Web2App.apps.get(x).fields[6] = jo.getString("APP_VERSION");
                                        Web2App.apps.get(x).fields[7] = "B";
                                        // The pay counters arrive as numeric strings and any count
                                        // above 0 becomes "Y". A value that is not a number throws
                                        // NumberFormatException.
                                        if (Integer.valueOf(jo.getString("APP_PAY1")).intValue() > 0)
                                            Web2App.apps.get(x).fields[8] = "Y";
                                        else
                                            Web2App.apps.get(x).fields[8] = "N";
                                        if (Integer.valueOf(jo.getString("APP_PAY2")).intValue() > 0)
                                            Web2App.apps.get(x).fields[9] = "Y";
                                        else
                                            Web2App.apps.get(x).fields[9] = "N";
                                        if (Integer.valueOf(jo.getString("APP_PAY3")).intValue() > 0)
                                            Web2App.apps.get(x).fields[10] = "Y";
                                        else
                                            Web2App.apps.get(x).fields[10] = "N";
                                        Web2App.apps.get(x).fields[11] = jo.getString("APP_LOCATION");
                                        Web2App.apps.get(x).fields[12] = jo.getString("APP_SHAREABLE_URL");
                                        Web2App.apps.get(x).fields[13] = jo.getString("APP_DEPLOYMENT");
                                        // A JSON null or the text "null" becomes "". The popup
                                        // reads an empty fields[14] as having no market
                                        // registration.
                                        if (jo.isNull("APP_PAY4") || jo.getString("APP_PAY4") == null || "null".equals(jo.getString("APP_PAY4")))
                                            Web2App.apps.get(x).fields[14] = "";
                                        else
                                            Web2App.apps.get(x).fields[14] = jo.getString("APP_PAY4");
                                        // A JSON null or a count of 0 or less gives "N".
                                        if (jo.isNull("APP_PAY5") || Integer.valueOf(jo.getString("APP_PAY5")).intValue() <= 0)
                                            Web2App.apps.get(x).fields[15] = "N";
                                        else
                                            Web2App.apps.get(x).fields[15] = "Y";
                                        if (jo.isNull("APP_PAY6") || Integer.valueOf(jo.getString("APP_PAY6")).intValue() <= 0)
                                            Web2App.apps.get(x).fields[16] = "N";
                                        else
                                            Web2App.apps.get(x).fields[16] = "Y";

                                        // Same null rule as APP_PAY4: JSON null or the text "null"
                                        // is stored as "".
                                        if (jo.isNull("APPLICATION_KEY") || jo.getString("APPLICATION_KEY") == null || "null".equals(jo.getString("APPLICATION_KEY")))
                                            Web2App.apps.get(x).fields[17] = "";
                                        else
                                            Web2App.apps.get(x).fields[17] = jo.getString("APPLICATION_KEY");

                                        if (jo.isNull("BAASIO_ID") || jo.getString("BAASIO_ID") == null || "null".equals(jo.getString("BAASIO_ID")))
                                            Web2App.apps.get(x).fields[18] = "";
                                        else
                                            Web2App.apps.get(x).fields[18] = jo.getString("BAASIO_ID");

                                        // fields[21] gets the server icon path, while fields[4]
                                        // keeps the local icon path of the merged row.
                                        Web2App.apps.get(x).fields[19] = jo.getString("APP_PARSE_ID");
                                        Web2App.apps.get(x).fields[20] = jo.getString("MAKER_DESC");
                                        Web2App.apps.get(x).fields[21] = jo.getString("APP_ICON");
                                    } else {
                                        // Server-only row. Both fields[0] and fields[5] hold
                                        // APP_SRNO because there is no local app_srno, which is
                                        // why requestReBuild can send fields[0] for such rows.
                                        AppInfo item = new AppInfo();
                                        item.fields[0] = jo.getString("APP_SRNO");
                                        item.fields[1] = jo.getString("APP_NAME");
                                        item.fields[2] = jo.getString("APP_ENG_NAME");
                                        item.fields[3] = jo.getString("APP_CREATE_DATE");
                                        item.fields[4] = jo.getString("APP_ICON");
                                        item.fields[5] = jo.getString("APP_SRNO");
                                        item.fields[6] = jo.getString("APP_VERSION");
                                        // "N" marks a row that exists only on the server. The
                                        // popup disables edit and preview for it and offers
                                        // rebuild, and the list row shows the export tag.
                                        item.fields[7] = "N";
                                        if (Integer.valueOf(jo.getString("APP_PAY1")).intValue() > 0)
                                            item.fields[8] = "Y";
                                        else
                                            item.fields[8] = "N";
                                        if (Integer.valueOf(jo.getString("APP_PAY2")).intValue() > 0)
                                            item.fields[9] = "Y";
                                        else
                                            item.fields[9] = "N";
                                        if (Integer.valueOf(jo.getString("APP_PAY3")).intValue() > 0)
                                            item.fields[10] = "Y";
                                        else
                                            item.fields[10] = "N";
                                        item.fields[11] = jo.getString("APP_LOCATION");
                                        item.fields[12] = jo.getString("APP_SHAREABLE_URL");
                                        item.fields[13] = jo.getString("APP_DEPLOYMENT");

                                        if (jo.isNull("APP_PAY4") || jo.getString("APP_PAY4") == null || "null".equals(jo.getString("APP_PAY4")))
                                            item.fields[14] = "";
                                        else
                                            item.fields[14] = jo.getString("APP_PAY4");

                                        if (jo.isNull("APP_PAY5") || Integer.valueOf(jo.getString("APP_PAY5")).intValue() <= 0)
                                            item.fields[15] = "N";
                                        else
                                            item.fields[15] = "Y";

                                        if (jo.isNull("APP_PAY6") || Integer.valueOf(jo.getString("APP_PAY6")).intValue() <= 0)
                                            item.fields[16] = "N";
                                        else
                                            item.fields[16] = "Y";

                                        if (jo.isNull("APPLICATION_KEY") || jo.getString("APPLICATION_KEY") == null || "null".equals(jo.getString("APPLICATION_KEY")))
                                            item.fields[17] = "";
                                        else
                                            item.fields[17] = jo.getString("APPLICATION_KEY");

                                        if (jo.isNull("BAASIO_ID") || jo.getString("BAASIO_ID") == null || "null".equals(jo.getString("BAASIO_ID")))
                                            item.fields[18] = "";
                                        else
                                            item.fields[18] = jo.getString("BAASIO_ID");

                                        item.fields[19] = jo.getString("APP_PARSE_ID");
                                        item.fields[20] = jo.getString("MAKER_DESC");
                                        item.fields[21] = jo.getString("APP_ICON");
                                        apps.add(item);
                                    }
                                }
                                // This sorts newest first by fields[3] in yyyyMMddHHmmss. An
                                // entry whose fields[3] does not parse in that pattern sorts last.
                                Collections.sort(apps);
                                // mainHandler is bound to the UI thread, so refreshTask and the
                                // adapter update run there.
                                mainHandler.post(refreshTask);
                                WebAppUtils.logInfo("", "ReadDataCount:" + apps.size());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // The server confirmed the delete. The row at selectedIndex is removed, so
                    // selectedIndex must still point at the row whose delete was requested.
                    case 202:
                        try {
                            if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                Web2App.apps.remove(Web2App.selectedIndex);
                                Web2App.adapter.replaceItems(Web2App.apps);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Best apps: the carousel is shown only for a non-empty report. bestApps is
                    // filled, the pager refreshed, the slideshow started, and any stored push
                    // notification counted.
                    case 211:
                        try {
                            if (!json.isNull("success")) {
                                if ("complete".equals(json.getString("success"))) {
                                    JSONArray jsonArray = json.getJSONArray("report");
                                    if (jsonArray.length() > 0) {
                                        LinearLayout landing = (LinearLayout) findViewById(R.id.layoutPager);
                                        landing.setVisibility(View.VISIBLE);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jo = jsonArray.getJSONObject(i);
                                            AppInfo info = new AppInfo();
                                            info.fields[0] = jo.getString("APP_SRNO");
                                            // The text "null" becomes "" for fields 1 to 6.
                                            // fields[7] to fields[9] keep the raw text, which is
                                            // why onBestAppClick compares them with "null".
                                            if (!"null".equals(jo.getString("APP_NAME")))
                                                info.fields[1] = jo.getString("APP_NAME");
                                            else
                                                info.fields[1] = "";

                                            if (!"null".equals(jo.getString("APP_ENG_NAME")))
                                                info.fields[2] = jo.getString("APP_ENG_NAME");
                                            else
                                                info.fields[2] = "";

                                            if (!"null".equals(jo.getString("APP_CREATE_DATE")))
                                                info.fields[3] = jo.getString("APP_CREATE_DATE");
                                            else
                                                info.fields[3] = "";

                                            if (!"null".equals(jo.getString("APP_ICON")))
                                                info.fields[4] = jo.getString("APP_ICON");
                                            else
                                                info.fields[4] = "";

                                            if (!"null".equals(jo.getString("MAKER_NAME")))
                                                info.fields[5] = jo.getString("MAKER_NAME");
                                            else
                                                info.fields[5] = "";

                                            if (!"null".equals(jo.getString("APP_LOCATION")))
                                                info.fields[6] = jo.getString("APP_LOCATION");
                                            else
                                                info.fields[6] = "";

                                            // fields[7] repeats APP_LOCATION without blanking;
                                            // onBestAppClick treats its "null" text as having no
                                            // APK to offer.
                                            info.fields[7] = jo.getString("APP_LOCATION");
                                            info.fields[8] = jo.getString("APP_SHAREABLE_URL");
                                            info.fields[9] = jo.getString("APP_PARSE_ID");
                                            bestApps.add(info);
                                        }

                                        // A no-op on the UI thread, because this handler already
                                        // runs there.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                appListView.notifyDataSetChanged();
                                            }
                                        });

                                        startSlideshow();
                                        checkPushNotification();
                                    }
                                    WebAppUtils.logInfo("", "BestApp ReadDataCount:" + bestApps.size());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after every 211 reply that had no error, including an empty report.
                        // Admins get the server-switch menu item, and buildState leaves "YES".
                        if ("Y".equals(Web2App.this.userInfo.getIsAdmin()) && Web2App.this.optionsMenu != null)
                            Web2App.this.optionsMenu.add(0, R.id.build, 4, "서버변경");
                        Web2App.this.buildState = "Completed";
                        break;
                    // App info accepted: the server app_srno is stored in fields[5] and in the App
                    // table, so that later uploads and rebuilds address the server copy. The bar
                    // is then set to 20% and the icon upload starts.
                    case 301:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                    if (!json.isNull("app_srno") && !"".equals(json.getString("app_srno"))) {
                                        String serverAppSrno = json.getString("app_srno");
                                        Web2App.apps.get(Web2App.selectedIndex).fields[5] = serverAppSrno;

                                        Web2App.database.open();
                                        // Only the server value is escaped; fields[0] here is the
                                        // local numeric app_srno.
                                        String sql = "Update App Set server_app_srno = " + DatabaseUtils.sqlEscapeString(serverAppSrno) + " Where app_srno = " + Web2App.apps.get(Web2App.selectedIndex).fields[0];
                                        Web2App.database.execSql(sql);
                                        Web2App.database.close();
                                    }
                                    progressBar.setProgress(20);
                                    uploadIcon();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Icon uploaded. iconPath keeps the server URL when one came back, and the
                    // splash upload follows only on success.
                    case 302:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("app_icon") && !"".equals(json.getString("app_icon"))) {
                                    Web2App.this.iconPath = WebAppUtils.getBaseUrl(Web2App.this) + json.getString("app_icon");
                                } else {
                                    Web2App.this.iconPath = null;
                                }
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadSplash();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Splash done, so the intro background comes next. Each later case continues
                    // the fixed order: background, extra backgrounds 1 and 2, profile, menu-all
                    // icon, content files.
                    case 303:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadIntroBack();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // One content file stored: the shared index moves on and the next item is
                    // sent. uploadContentFiles moves on to paragraph setups once the index passes
                    // the end.
                    case 304:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                    Web2App.this.uploadIndex++;
                                    // uploadIndex was reset to 0 in case 3035 and keeps counting
                                    // across cases 304 and 305. With progressPerStep 6, the second
                                    // step gives 6 * 2 + 20 = 32.
                                    int progress = (int) (progressPerStep * Web2App.this.uploadIndex) + 20;
                                    progressBar.setProgress(progress);
                                    uploadContentFiles();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // One paragraph setup image stored. uploadNextSetup sends the next one, or
                    // asks for the build once items is exhausted.
                    case 305:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                    Web2App.this.uploadIndex++;
                                    // This uses the same step size on a base of 40. For example,
                                    // uploadIndex 4 gives 6 * 4 + 40 = 64. Case 310 or 405 then
                                    // sets the bar to 80.
                                    int progress = (int) (progressPerStep * Web2App.this.uploadIndex) + 40;
                                    progressBar.setProgress(progress);
                                    uploadNextSetup();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Build finished on the server. path, apk_date and file_name must all be
                    // non-empty; otherwise no next step is started and the bar stays at 70%.
                    case 310:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))
                                        && !json.isNull("path") && !"".equals(json.getString("path"))
                                        && !json.isNull("apk_date") && !"".equals(json.getString("apk_date"))
                                        && !json.isNull("file_name") && !"".equals(json.getString("file_name"))) {
                                    String strApkPath = json.getString("path");
                                    String strApkDate = json.getString("apk_date");
                                    String strApkFile = json.getString("file_name");
                                    String prevFile = "";
                                    // previous_file is optional and stays "" when absent.
                                    if (!json.isNull("previous_file") && !"".equals(json.getString("previous_file")))
                                        prevFile = json.getString("previous_file");
                                    Web2App.this.buildInfo[0] = strApkDate;
                                    Web2App.this.buildInfo[1] = strApkFile;
                                    Web2App.this.buildInfo[2] = prevFile;
                                    progressBar.setProgress(80);
                                    prepareApkDownload(strApkPath);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Rebuild reply. Only path is checked; apk_date and file_name are read with
                    // getString, which throws JSONException when either key is missing.
                    case 405:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))
                                        && !json.isNull("path") && !"".equals(json.getString("path"))) {
                                    String strDownloadPath = json.getString("path");
                                    String strApkDate = json.getString("apk_date");
                                    String strApkFile = json.getString("file_name");
                                    String prevFile = "";
                                    if (!json.isNull("previous_file") && !"".equals(json.getString("previous_file")))
                                        prevFile = json.getString("previous_file");
                                    Web2App.this.buildInfo[0] = strApkDate;
                                    Web2App.this.buildInfo[1] = strApkFile;
                                    Web2App.this.buildInfo[2] = prevFile;
                                    progressBar.setProgress(80);
                                    prepareApkDownload(strDownloadPath);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Export reply. The seven table arrays are written into local tables after 500
                    // ms. restoreApps runs first because every later step needs the new local
                    // appSrno it returns.
                    case 501:
                        try {
                            if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                progressBar.setProgress(30);

                                // json객체중 테이블별로 따로 받기
                                final JSONArray appArray = json.getJSONArray("app");
                                final JSONArray appSetupArray = json.getJSONArray("app_setup");
                                final JSONArray useContentsArray = json.getJSONArray("use_contents");
                                final JSONArray contentsSetupArray = json.getJSONArray("contents_setup");
                                final JSONArray pagesArray = json.getJSONArray("pages");
                                final JSONArray paragraphArray = json.getJSONArray("paragraph");
                                final JSONArray paraSetupArray = json.getJSONArray("para_setup");

                                Runnable restoreThread = new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(50);
                                        // One open and close covers all seven inserts;
                                        // restoreIcons then runs after the database is closed.
                                        database.open();
                                        // 테이블별로 insert
                                        long appSrno = restoreApps(appArray);
                                        restoreAppSetups(appSrno, appSetupArray);
                                        restoreContents(appSrno, useContentsArray);
                                        // The returned count (custom menu icons plus 7) is handed
                                        // on as the start index for paragraph setups.
                                        int menuCount = restoreMenuSetups(appSrno, contentsSetupArray);
                                        restorePages(appSrno, pagesArray);
                                        restoreParagraphs(appSrno, paragraphArray);
                                        restoreParaSetups(appSrno, paraSetupArray, menuCount);
                                        database.close();
                                        restoreIcons();
                                    }
                                };

                                // This Handler binds to the current thread's looper, the same UI
                                // thread that handleMessage runs on.
                                Handler handler = new Handler();
                                handler.postDelayed(restoreThread, 500);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Intro background stored: the first extra background comes next.
                    case 3031:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadIntroBackAdd1();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // First extra background stored: the second one comes next.
                    case 3032:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadIntroBackAdd2();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Second extra background stored: the profile image comes next.
                    case 3033:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadIntroProfile();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Profile stored: the menu-all icon comes next, or the content files when
                    // there is none.
                    case 3034:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadMenuAllIcon();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 3035:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                    Web2App.this.uploadIndex = 0;
                                    // progress step per build item (integer division)
                                    Web2App.this.progressPerStep = Web2App.this.progressTotal / Web2App.buildItems.size() * 10 / 10;
                                    uploadContentFiles();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // mainHandler is bound to the UI thread, so the whole task runs there. runOnUiThread then
        // runs the adapter update at once.
        refreshTask = new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.replaceItems(apps);
                    }
                });

                WebAppUtils.logInfo("", "notifyDataSetChanged !!!");
                // An empty list hides the list layout and shows the first-app prompt, with a
                // no-data toast.
                if (apps.size() < 1) {
                    listLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);

                    String message = getResources().getString(R.string.alert_nodata);
                    WebAppUtils.showToast(Web2App.this, message);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                }

                // Best apps are requested at most once per activity instance and only while
                // online. bestAppsLoaded is set even when offline, so a start without a network
                // never asks for them later.
                if (!bestAppsLoaded) {
                    if (WebAppUtils.isOnline(Web2App.this)) {
                        bestApps.clear();

                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("url", "/app/listBestApp.ax"));
                        params.add(new BasicNameValuePair("class_code", WebAppUtils.getNickname(Web2App.this)));
                        Message msg = Message.obtain();
                        msg.what = 211;
                        msg.obj = params;
                        Web2App.serviceHolder.handler.sendMessage(msg);
                    }
                    bestAppsLoaded = true;
                }
            }
        };
    }

    /**
     * Orders by order ascending; the raw Comparable type makes compareTo take Object and cast it.
     */
    class SortableEntry implements Comparable {
        String name;
        String value;
        String extra;
        int count;
        int order;

        @Override
        public int compareTo(Object another) {
            return compareOrder((SortableEntry) another);
        }

        public int compareOrder(SortableEntry item) {
            if (this.order < item.order) {
                return -1;
            } else if (this.order > item.order) {
                return 1;
            }

            return 0;
        }
    }

	/**
	 * Sets up the window, the request thread, session, dialogs and database, then seeds the tables
	 * and starts the agreement, login and list flow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView. On Jelly Bean or later the
		// indeterminate progress feature is enabled so setProgressBarIndeterminateVisibility can
		// be used; on older versions the title is removed and setupViews shows layoutTitle
		// instead.
		if(WebAppUtils.isJellyBeanOrLater()){
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		}else{
			if(WebAppUtils.isJellyBeanOrLater())
				getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			else
				getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.web_app);
		// The Facebook SDK must be initialised before AccessToken is read in checkAccessToken or
		// sendLoginRequest.
		FacebookSdk.sdkInitialize(getApplicationContext());

		// As a daemon, the request thread does not keep the process alive. It has to be running
		// before any request is queued on its handler.
		serviceHolder = new ServerRequestThread(this, handler);
		serviceHolder.setDaemon(true);
		serviceHolder.start();

		userInfo = new UserSession(this);
		// The session is logged out at every start. checkAccessToken logs in again when auto-login
		// is set or a Facebook token exists.
		userInfo.logout();
		dialogHelper = new AlertDialogs(this);
		database = new Web2AppDatabase(this);
		
		// 디렉토리 작성
		WebAppUtils.createAppDirectories(this);
		// threadNo starts at 1, so replies tagged 0 or 1 are never dropped as stale during the
		// first build.
		threadNo = 1;
		bestAppsLoaded = false;
		active = false;
		// initHandler must run before showAgreementThenCheck, which can reach postRunMessage and
		// its mainHandler.
		initHandler();
		setupViews();
		// Seeds the contents and common code tables on first run. createAppDraft later copies one
		// App_Setup row from each common code.
		initDatabase();

		String agreement = WebAppUtils.loadVersionedValue(this);
		if (!"Y".equals(agreement)) {
		}
		// Shows the agreement popup until it is accepted for this version, then logs in or loads
		// the list.
		showAgreementThenCheck();
		PushHelper.initParse(this);
		ParseAnalytics.trackAppOpened(getIntent());
		WebAppUtils.logInfo("", "onCreate !!!");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the carousel that onPause stopped, but only after best apps were requested and
		// no timer is running.
		if (timer == null && bestAppsLoaded) {
			startSlideshow();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;
		switch (keyCode) {

		// Back asks for confirmation and always consumes the key; finish runs only from the
		// dialog's positive button.
		case KeyEvent.KEYCODE_BACK:
			// 뒤로 버튼 눌렀을때 종료 확인
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			dialogHelper.showTwoButtonAlert(null,
					getResources().getString(R.string.alert_finish_main), null,
					null, yesListener);
			ret = true;
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer is cancelled and set to null so onResume knows it has to restart.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The request thread is told to quit. Requests queued after this are not expected to run.
		serviceHolder.quit();
		WebAppUtils.logInfo("", "onDestroy !!!");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so case 211 can add the admin item after the best-app reply, which usually arrives
		// after this method.
		optionsMenu = menu;

		MenuItem miEdit, miConf;

		// On Jelly Bean or later two action-bar items with ids 101 and 102 repeat the wizard and
		// settings entries. onOptionsItemSelected handles both ids in the same cases.
		if (WebAppUtils.isJellyBeanOrLater()) {
			miEdit = menu.add(0, 101, 1, getResources().getString(
					R.string.main_menu1));
			miEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			miEdit.setIcon(R.drawable.ic_edit_dis);

			miConf = menu.add(0, 102, 2, getResources().getString(R.string.main_menu2));
			miConf.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			miConf.setIcon(R.drawable.action_settings);

			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
		}

		// These three items are added on every version. R.id.build is added later, for admins
		// only, by case 211.
		menu.add(0, R.id.action_settings, 0, R.string.action_settings).setIcon(
				R.drawable.action_settings_23);
		menu.add(0, R.id.wizard, 1, R.string.edit_wizard).setIcon(R.drawable.ic_edit_23);
		menu.add(0, R.id.etc, 2, R.string.etc).setIcon(R.drawable.ic_launcher);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		DialogInterface.OnClickListener dialogListener;
		// Always returns true, so even an id not handled here is reported as consumed.
		switch (item.getItemId()) {
		case 101:
		case R.id.wizard:
			// A new app first inserts a local draft, then opens the wizard with its srno. Request
			// code 11 reloads the list when the wizard returns RESULT_OK.
			dialogListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					long appSrno = createAppDraft();
					Intent intent = new Intent(Web2App.this, Wizard.class);
					intent.putExtra("app_srno", appSrno);
					intent.putExtra("pay_user", "N");
					startActivityForResult(intent, 11);
				}
			};
			dialogHelper.showTwoButtonAlert(null,
					getResources().getString(R.string.alert_message2), null,
					null, dialogListener);
			break;
		case 102:
		case R.id.action_settings:
			// Request code 10: onActivityResult handles any update or error message, or reloads
			// the list after a login.
			Intent intent = new Intent(this, Setting.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.etc:
			dialogHelper.showNotice();
			break;
		case R.id.build:
			// Cycles the "server" preference between 1, 2 and 3.
			String server = WebAppUtils.getPreference(this, "server");
			if ("1".equals(server)) {
				WebAppUtils.putPreference(this, "server", "2");
			} else if ("2".equals(server)) {
				WebAppUtils.putPreference(this, "server", "3");
			} else {
				WebAppUtils.putPreference(this, "server", "1");
			}
			// Shows the base URL that the new server setting produces.
			dialogHelper.showSimpleAlert(WebAppUtils.getBaseUrl(this), null, null);
			break;
		}

		return true;
	}


	/**
	 * Sets up the title bar buttons, the app list and the banner pager.
	 */
	public void setupViews() {
		// layoutTitle is the in-layout title bar used below Jelly Bean, where no action bar is
		// requested.
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTitle);
		if (!WebAppUtils.isJellyBeanOrLater()) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
		ImageButton ib = (ImageButton) findViewById(R.id.ibWizard);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same confirm-then-create flow as the wizard menu item.
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						long appSrno = createAppDraft();
						Intent intent = new Intent(Web2App.this, Wizard.class);
						intent.putExtra("app_srno", appSrno);
						intent.putExtra("pay_user", "N");
						startActivityForResult(intent, 11);
					}
				};
				dialogHelper.showTwoButtonAlert(null,
						getResources().getString(R.string.alert_message2),
						null, null, dialogListener);
			}
		});

		ib = (ImageButton) findViewById(R.id.ibSetting);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Web2App.this, Setting.class);
				startActivityForResult(intent, 10);
			}
		});

		// Opens the list of APK files; this view has no request code and no result.
		ImageView iv = (ImageView) findViewById(R.id.ivApkList);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Web2App.this, ApkList.class);
				startActivity(intent);

			}
		});

		listLayout = (LinearLayout) findViewById(R.id.layoutList);
		bottomLayout = (LinearLayout) findViewById(R.id.layoutFirstApp);
		ImageView ivFirstApp = (ImageView) findViewById(R.id.ivFirstApp);
		// The first-app image skips the confirmation and creates a draft right away.
		ivFirstApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				long appSrno = createAppDraft();
				Intent intent = new Intent(Web2App.this, Wizard.class);
				intent.putExtra("app_srno", appSrno);
				intent.putExtra("pay_user", "N");
				startActivityForResult(intent, 11);
			}
		});

		adapter = new AppListAdapter(this);
		listView = (ListView) findViewById(R.id.lvList);
		// A tap selects the row, replaces any missing image files of that app with a placeholder,
		// and then opens the action popup. A false return means at least one file was missing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				selectedIndex = position;

				if (!cleanupMissingFiles()) {
					WebAppUtils.showToast(
							Web2App.this,
							getResources().getString(
									R.string.alert_image_not_exist));
				}
				showPopupMenu(view);
			}
		});
		listView.setAdapter(adapter);

		currentPage = 0;
		bestAppIndex = 0;
		// The carousel starts at page 0. bestAppIndex is only meaningful once a carousel app has
		// been tapped.
		pager = (ViewPager) findViewById(R.id.pager);
		appListView = new AppListView(this);
		pager.setAdapter(appListView);
		// A manual swipe cancels the timer and starts a new one, so the next automatic move waits
		// a full interval.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int pos, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int pageIndex) {
				currentPage = pageIndex;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				startSlideshow();
			}
		});
	}

	/**
	 * Makes a new Timer on every call. The timer thread only posts page changes to the UI thread,
	 * where currentPage and the pager are touched.
	 */
	public void startSlideshow() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The bound is the page count, three apps a page: with 7 apps pages cycle
						// 0, 1, 2, 0. With 3 apps or fewer the page stays at 0.
						if (currentPage + 1 >= (int) Math.ceil(bestApps.size() / 3.0)) {
							currentPage = 0;
						} else {
							currentPage++;
						}
						pager.setCurrentItem(currentPage);
					}

				});
			}
		};
		// The first automatic page change comes after delayMs, then every delayMs.
		timer.scheduleAtFixedRate(timerTask, delayMs, delayMs);
	}

	/**
	 * If an opened notification left its object id behind, the Parse PushInfo object's receivedNo
	 * is incremented. The stored id is cleared only on success, so a failed lookup is retried on
	 * the next best-app reply.
	 */
	public void checkPushNotification() {
		String noti = WebAppUtils.getPreference(this, "NotiObjectid");
		if (noti != null && !"".equals(noti)) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("PushInfo");
			query.getInBackground(noti, new GetCallback<ParseObject>() {
				public void done(ParseObject object, ParseException e) {
					if (e == null) {
						object.increment("receivedNo");
						object.saveInBackground();
						WebAppUtils
								.putPreference(Web2App.this, "NotiObjectid", "");
					}
				}
			});
		}
	}

	/**
	 * A Facebook token selects the Facebook login endpoint; without one, the stored password is
	 * sent as an MD5 hex digest. Both requests carry the user id, nickname and app version, and
	 * the reply arrives as code 102.
	 */
	public void sendLoginRequest() {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			data.add(new BasicNameValuePair("url", "/app/login.ax"));
			data.add(new BasicNameValuePair("user_passwd", WebAppUtils
					.md5Hex(userInfo.getPasswd())));
		} else {
			data.add(new BasicNameValuePair("url", "/app/loginFacebook.ax"));
			data.add(new BasicNameValuePair("facebook_id", accessToken
					.getUserId()));
			data.add(new BasicNameValuePair("facebook_token", accessToken
					.getToken()));
		}
		data.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
		data.add(new BasicNameValuePair("app_code", WebAppUtils
				.getNickname(this)));
		data.add(new BasicNameValuePair("app_version", WebAppUtils
				.getAppVersionName(this)));

		Message msg = Message.obtain();
		msg.what = 102;
		msg.obj = data;
		serviceHolder.handler.sendMessage(msg);
	}

	/** Seeds the local database with default contents and setup codes on first run. */
	public void initDatabase() {
		database.open();
		Cursor contentsCursor = database.rawContentsQuery("Select count(*) From Contents");
		int contentsCount = contentsCursor.getInt(0);
		contentsCursor.close();
		if (contentsCount < 1) {
			// The default contents row uses contents srno 2, the same number createAppDraft links
			// a new app to.
			database.insertContents(2L, WebAppUtils.getNickname(this));
		}
		Cursor codeCursor = database.rawCommonCodeQuery("Select count(*) From Common_Code");
		int codeCount = codeCursor.getInt(0);
		codeCursor.close();
		if (codeCount < 1) {
			// Seeds 32 setup codes with sort orders 1 to 32; createAppDraft walks them in this
			// order to create an app's settings.
			database.insertCommonCode("APP_SETUP_WEB2APP", "SPLASH", "\ub85c\ub529\uc774\ubbf8\uc9c0", "", 1);
			database.insertCommonCode("APP_SETUP_WEB2APP", "SPLASH_USE", "\ub85c\ub529\uc774\ubbf8\uc9c0\uc0ac\uc6a9\uc5ec\ubd80", "", 2);
			database.insertCommonCode("APP_SETUP_WEB2APP", "VERSION", "\ubc84\uc83c", "", 3);
			database.insertCommonCode("APP_SETUP_WEB2APP", "VERSION_CODE", "\ubc84\uc83c\ucf54\ub4dc", "", 4);
			database.insertCommonCode("APP_SETUP_WEB2APP", "BACKGROUND_COLOR", "\ubc30\uacbd\uc0c9", "", 5);
			database.insertCommonCode("APP_SETUP_WEB2APP", "DENSITY", "\ubc00\ub3c4", "", 6);
			database.insertCommonCode("APP_SETUP_WEB2APP", "DISPLAY_PUBLISHING", "\uc81c\uc791\uc815\ubcf4\ud45c\uc2dc", "", 7);
			database.insertCommonCode("APP_SETUP_WEB2APP", "DISPLAY_TITLE", "\ud0c0\uc774\ud2c0\ud45c\uc2dc", "", 8);
			database.insertCommonCode("APP_SETUP_WEB2APP", "TITLE_COLOR", "\ud0c0\uc774\ud2c0\uc0c9\uc0c1", "", 9);
			database.insertCommonCode("APP_SETUP_WEB2APP", "ZOOM_PERCENT", "\uc90c", "", 10);
			database.insertCommonCode("APP_SETUP_WEB2APP", "LINE_MENU_BG_COLOR", "\uba54\ub274\ubc30\uacbd\uc0c9", "", 11);
			database.insertCommonCode("APP_SETUP_WEB2APP", "LINE_MENU_TEXT_COLOR", "\uba54\ub274\ubc84\ud2bc\uae00\uc790\uc0c9", "", 12);
			database.insertCommonCode("APP_SETUP_WEB2APP", "LINE_MENU_BTN_BG_COLOR", "\uba54\ub274\ubc84\ud2bc\ubc30\uacbd\uc0c9", "", 13);
			database.insertCommonCode("APP_SETUP_WEB2APP", "MENU_TYPE", "\uba54\ub274\ud0c0\uc785", "", 14);
			database.insertCommonCode("APP_SETUP_WEB2APP", "MENU_ARC_POSITION", "\uba54\ub274\uc544\ud06c\uc704\uce58", "", 15);
			database.insertCommonCode("APP_SETUP_WEB2APP", "MENU_OPTION", "\uc635\uc158\uba54\ub274\uc0ac\uc6a9\uc5ec\ubd80", "", 16);
			database.insertCommonCode("APP_SETUP_WEB2APP", "MENU_ALL", "\uc804\uccb4\uba54\ub274\uc0ac\uc6a9\uc5ec\ubd80", "", 17);
			database.insertCommonCode("APP_SETUP_WEB2APP", "MENU_FINISH", "\uc571\uc885\ub8cc\uba54\ub274\uc0ac\uc6a9\uc5ec\ubd80", "", 18);
			database.insertCommonCode("APP_SETUP_WEB2APP", "HOME_URL_USE", "\ud648\ud398\uc774\uc9c0\uc0ac\uc6a9\uc5ec\ubd80", "", 19);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_BACK_IMAGE", "\ubc30\uacbd\uc774\ubbf8\uc9c0", "", 20);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_PROFILE_IMAGE", "\ud504\ub85c\ud544\uc774\ubbf8\uc9c0", "", 21);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_COMPANY", "\uc18c\uc18d", "", 22);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_ADDRESS", "\uc8fc\uc18c", "", 23);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_BLOG", "\ube14\ub85c\uadf8", "", 24);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_FACEBOOK", "\ud398\uc774\uc2a4\ubd81", "", 25);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_TWITTER", "\ud2b8\uc704\ud130", "", 26);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_KAKAOTALK", "\uce74\uce74\uc624\ud1a1", "", 27);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_GOOGLEPLUS", "\uad6c\uae00\ud50c\ub7ec\uc2a4", "", 28);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_BACK_IMAGE_ADD1", "\ubc30\uacbd\uc774\ubbf8\uc9c0\ucd94\uac001", "", 29);
			database.insertCommonCode("APP_SETUP_WEB2APP", "INTRO_BACK_IMAGE_ADD2", "\ubc30\uacbd\uc774\ubbf8\uc9c0\ucd94\uac002", "", 30);
			database.insertCommonCode("APP_SETUP_WEB2APP", "MENU_ALL_ICON", "\uc804\uccb4\uba54\ub274\uc544\uc774\ucf58", "", 31);
			database.insertCommonCode("APP_SETUP_WEB2APP", "TALK_WITH_ADMIN", "\uad00\ub9ac\uc790\uc5d0\uac8c\ubb38\uc758", "", 32);
		}
		database.close();
	}

	class ItemEntry implements Comparable {
		String name;
		String value;
		String text;
		int order;
		int count;
		int level;
		int position;
		int size;
		String extra;

		@Override
		public int compareTo(Object o) {
			ItemEntry other = (ItemEntry) o;
			return this.compareOrder(other);
		}

		public int compareOrder(ItemEntry other) {
			return this.order < other.order ? -1 : this.order > other.order ? 1
					: 0;
		}
	}

	class DetailEntry implements Comparable {
		String name;
		String value;
		String text;
		String path;
		String tag;
		int order;
		int count;
		int level;
		int size;

		@Override
		public int compareTo(Object o) {
			DetailEntry other = (DetailEntry) o;
			return this.compareOrder(other);
		}

		public int compareOrder(DetailEntry other) {
			return this.order < other.order ? -1 : this.order > other.order ? 1
					: 0;
		}
	}

    /**
     * Creates a local draft app and returns its local app_srno. It inserts the app with status
     * "edit", fills maker info with hint text, links contents 2, adds one setting per common code,
     * writes default values and adds three built-in menus.
     */
    public long createAppDraft()
    {
        database.open(); 
        long appSrno;
        // The creation time uses yyyyMMddHHmmss, the pattern AppInfo.compareByDate and the list
        // adapter parse.
        String strNow  = WebAppUtils.formatDate(System.currentTimeMillis( ),"yyyyMMddHHmmss");
        appSrno = database.insertApp("","","","edit",strNow,0);
        database.updateMakerInfo(appSrno, getResources().getString(R.string.publisher_hint), getResources().getString(R.string.email_address_hint), getResources().getString(R.string.contact_number_hint), getResources().getString(R.string.message_hint), getResources().getString(R.string.website_hint),"","");

        int count=0;
        long setupSrno = 1;
    	String sqlUseContents =  "Select count(*) From Use_Contents Where app_srno = " + appSrno;
    	
		Cursor cur = database.rawUseContentsQuery(sqlUseContents);
		count = cur.getInt(0);
		cur.close();
		// Links the app to contents 2 only when it has no link yet; a new draft never has one.
		if( count < 1 ) {
			database.insertUseContents(appSrno,2);
		}

        
		String sqlCommonCode = "Select common_clss_cd, Common_detail_cd From Common_Code"
	    		+ " Where common_clss_cd = '"+"APP_SETUP_WEB2APP" + "' Order By sort_order ";

		cur = database.rawCommonCodeQuery(sqlCommonCode);
		count = cur.getCount();
		cur.moveToFirst();
		
		// setupSrno counts from 1 in sort_order, so with the seeded codes SPLASH gets 1 and
		// TALK_WITH_ADMIN gets 32. Each row starts with a null value.
		for(int i=0; i<count; i++)
		{
			database.insertAppSetting(setupSrno, appSrno,cur.getString(1),null); 
			cur.moveToNext();
			setupSrno = setupSrno+1;
		}
		cur.close();

		// The updates below replace those null values. Colors are stored as hex strings of
		// resource colors, and DENSITY as the device's densityDpi.
		String strUpdate = "Set setup_value = " + "'"+"N"+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "SPLASH_USE"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+WebAppUtils.colorToHex(getResources().getColor(R.color.ibviewer_background))+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "BACKGROUND_COLOR"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+String.valueOf(getResources().getDisplayMetrics().densityDpi)+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "DENSITY"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+"Y"+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "DISPLAY_PUBLISHING"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+"Y"+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "DISPLAY_TITLE"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+WebAppUtils.colorToHex(getResources().getColor(R.color.ibviewer_title_color))+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "TITLE_COLOR"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+"0"+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "ZOOM_PERCENT"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+WebAppUtils.colorToHex(getResources().getColor(R.color.ibwebviewer_menubg_color))+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "LINE_MENU_BG_COLOR"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+WebAppUtils.colorToHex(getResources().getColor(R.color.ibwebviewer_menutext_color))+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "LINE_MENU_TEXT_COLOR"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+WebAppUtils.colorToHex(getResources().getColor(R.color.ibwebviewer_menubtnbg_color))+"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "LINE_MENU_BTN_BG_COLOR"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+ "none" +"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "MENU_TYPE"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+ "arc_right_bottom" +"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "MENU_ARC_POSITION"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		

		strUpdate = "Set setup_value = " + "'"+ "N" +"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "MENU_OPTION"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+ "N" +"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "MENU_ALL"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);

		strUpdate = "Set setup_value = " + "'"+ "Y" +"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "MENU_FINISH"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+ "N" +"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "HOME_URL_USE"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		
		strUpdate = "Set setup_value = " + "'"+ "Y" +"'"+" Where app_srno = " + appSrno + " and " + " setup_name" + " = '" + "TALK_WITH_ADMIN"+"'";
		database.execSql("Update " + "App_Setup" + " " + strUpdate);
		

  	   
	   	// Each built-in menu (talk with admin, publisher, finish) is added only when no
	   	// Contents_Setup value of this app contains its marker. Its srno is the current maximum
	   	// plus one and also serves as its setup_order, so it sorts after the menus already
	   	// present.
	   	String queryTalk = "Select setup_value From Contents_Setup"
	    		+" Where app_srno = "+appSrno + " and contents_srno = " +WebAppUtils.getContentsSrno(this) + " and setup_value like '%ib_talkwithadmin%'";
			
		cur = database.rawAppSettingQuery(queryTalk);
		int rowCount = cur.getCount();
		cur.close();
		if( rowCount < 1 ) 
		{
		
		
		
	   	String sqlTalk = "Select max(setup_srno) From Contents_Setup"
	    		+" Where app_srno = "+appSrno + " and contents_srno = " +WebAppUtils.getContentsSrno(this);
			
		cur = database.rawContentsQuery(sqlTalk);
		int contentsSetupSrno  = cur.getInt(0) + 1;
		cur.close();
		
		// The value packs icon id, marker and name separated by "!!", the format that loadAppData
		// and cleanupMissingFiles split.
		database.insertContentsSetting(contentsSetupSrno,appSrno,Long.valueOf(WebAppUtils.getContentsSrno(this)).longValue(),"Menu","ic_menu_talkwithadmin!!ib_talkwithadmin!!Web2app_talkwithadmin",contentsSetupSrno,0);
		}

		
	   	String queryPublisher = "Select setup_value From Contents_Setup"
	    		+" Where app_srno = "+appSrno + " and contents_srno = " +WebAppUtils.getContentsSrno(this) + " and setup_value like '%ib_publisher%'";
			
		cur = database.rawAppSettingQuery(queryPublisher);
		rowCount = cur.getCount();
		cur.close();
		if( rowCount < 1 ) 
		{

		
	   	String sqlPublisher = "Select max(setup_srno) From Contents_Setup"
	    		+" Where app_srno = "+appSrno + " and contents_srno = " +WebAppUtils.getContentsSrno(this);
			
		cur = database.rawContentsQuery(sqlPublisher);
		int contentsSetupSrno  = cur.getInt(0) + 1;
		cur.close();
		
		database.insertContentsSetting(contentsSetupSrno,appSrno,Long.valueOf(WebAppUtils.getContentsSrno(this)).longValue(),"Menu","ic_menu_publisher!!ib_publisher!!Web2app_publisher",contentsSetupSrno,0);
		}		
		
		
	   	String queryFinish = "Select setup_value From Contents_Setup"
	    		+" Where app_srno = "+appSrno + " and contents_srno = " +WebAppUtils.getContentsSrno(this) + " and setup_value like '%ib_finish%'";
			
		cur = database.rawAppSettingQuery(queryFinish);
		rowCount = cur.getCount();
		cur.close();
		if( rowCount < 1 ) 
		{

	   	String sqlFinish = "Select max(setup_srno) From Contents_Setup"
	    		+" Where app_srno = "+appSrno + " and contents_srno = " +WebAppUtils.getContentsSrno(this);
			
		cur = database.rawContentsQuery(sqlFinish);
		int contentsSetupSrno  = cur.getInt(0) + 1;
		cur.close();
		database.insertContentsSetting(contentsSetupSrno,appSrno,Long.valueOf(WebAppUtils.getContentsSrno(this)).longValue(),"Menu","ic_menu_finish!!ib_finish!!Web2app_finish",contentsSetupSrno,0);
		
		}
		
		
		database.close();
		return appSrno;
    }
    /**
     * Orders by sortOrder ascending; compareTo casts its argument, so mixing types throws
     * ClassCastException.
     */
    class SortedEntry implements Comparable {
    	String key;
    	String value;
    	int sortOrder;
    	int level;
    	String extra;

    	 @Override
    	 public int compareTo(Object o) {
    	         return compareBySortOrder((SortedEntry) o);
    	 }

    	 public int compareBySortOrder(SortedEntry other) {
    		 if( sortOrder < other.sortOrder ) return -1;
    		 if( sortOrder > other.sortOrder ) return 1;
    		 return 0;
    	 }
    }


    class SortedRow implements Comparable {
    	String key;
    	String value;
    	String title;
    	int sortOrder;
    	int level;
    	int position;
    	int width;
    	int height;
    	String extra;

    	 @Override
    	 public int compareTo(Object o) {
    	         return compareBySortOrder((SortedRow) o);
    	 }

    	 public int compareBySortOrder(SortedRow other) {
    		 if( sortOrder < other.sortOrder ) return -1;
    		 if( sortOrder > other.sortOrder ) return 1;
    		 return 0;
    	 }
    }


    class SortedRecord implements Comparable {
    	String key;
    	String value;
    	String title;
    	String text;
    	String extra;
    	int sortOrder;
    	int level;
    	int position;
    	int type;

    	 @Override
    	 public int compareTo(Object o) {
    	         return compareBySortOrder((SortedRecord) o);
    	 }

    	 public int compareBySortOrder(SortedRecord other) {
    		 if( sortOrder < other.sortOrder ) return -1;
    		 if( sortOrder > other.sortOrder ) return 1;
    		 return 0;
    	 }
    }
    /**
     * The handler is created on the UI thread inside onCreate, so loadAppsInBackground is always
     * started from there.
     */
    private void initHandler() {
    	mainHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			WebAppUtils.logInfo("", "handleMessage " + msg.obj );

				if( "run".equals(msg.obj )){
		    		loadAppsInBackground();				
				}
				
    		}
    	};
    }
    
    /**
     * Every list reload goes through here. Callers clear apps first because readAppsFromDb only
     * appends.
     */
    private void postRunMessage() {
    	Message msg  = Message.obtain();
    	msg.obj = "run";
    	mainHandler.sendMessage(msg);
    }
    
    /**
     * Runs on a new thread: it reads the local apps, then either requests the server list, whose
     * reply 201 merges, sorts and refreshes, or sorts and refreshes at once. Any exception is only
     * logged, and the list then stays as it is.
     */
    public void loadAppsInBackground() {
    	Thread t = new Thread() {
    		@Override
    		public void run() {
    			try {
					readAppsFromDb();
					
					// The server list is requested only when online and either logged in or set to
					// auto-login.
					if((WebAppUtils.isOnline(Web2App.this)&& ("Y".equals(userInfo.getIsLogin()) || "Y".equals(userInfo.getAutoLogin()) ))) {
						requestAppList();
					} else {
						Collections.sort(apps);
						mainHandler.post(refreshTask);
					}
					
				} catch (Exception e) {
					   WebAppUtils.logInfo("", e.getMessage() );
				}
    		   WebAppUtils.logInfo("", "RunThreadData run finsh" );
    		}     		
    	};
    		  
    	t.start();
    	WebAppUtils.logInfo("", "threadReadData.start" );
    	
    }

    public void requestAppList() {
    	List<BasicNameValuePair> nvps;
		Message msg;
    	nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("url", "/app/listApp.ax"));
		nvps.add(new BasicNameValuePair("class_code", WebAppUtils.getNickname(this)));
		msg = Message.obtain();
		msg.what = 201;
		msg.obj = nvps;
		serviceHolder.handler.sendMessage(msg);
    }
    
    
    /**
     * Appends every named, non-deleted local app as a row marked "Y" (local only), with empty or
     * "N" defaults for the server-side slots. Case 201 later turns matching rows into "B".
     */
    public void readAppsFromDb() {
    	database.open();
    	
    	String query = "Select app_srno, app_name, app_eng_name, app_create_date, app_icon, server_app_srno, maker_desc "
    			+ "From App Where app_name <> '' and app_status <> '"+"delete"+"' order by app_create_date desc ";
    	
    	Cursor cur = database.rawAppQuery(query);
    	int count = cur.getCount(); 
    	cur.moveToFirst();
    	for(int i = 0; i < count; i++) {
    		AppInfo a = new AppInfo();
    		a.fields[0]    = String.valueOf(cur.getInt(0));
    		a.fields[1]    = cur.getString(1);
    		a.fields[2]    = cur.getString(2);
    		a.fields[3] = cur.getString(3);
			a.fields[4] = cur.getString(4);
			a.fields[5] = cur.getString(5);
			a.fields[6] = "";
			a.fields[7] = "Y";
			a.fields[8] = "N";
			a.fields[9] = "N";
			a.fields[10] = "N";
			a.fields[11] = "";
			// The text "null" here is what the share and post-install code test for "no link yet".
			a.fields[12] = "null";
			a.fields[13] = "Y";
			a.fields[14] = "";
			a.fields[15] = "N";
			a.fields[16] = "N";
			a.fields[17] = "";
			a.fields[18] = "";
			a.fields[19] = "";
			a.fields[20] = cur.getString(6);
			
    		apps.add(a);
    		
    		cur.moveToNext();
    	}
    	
    	cur.close();
    	database.close();
    	
    }

	/**
	 * 기능 : 메뉴 팝업
	 *
	 * @param view
	 *        View
	 *
	 */
	public void showPopupMenu(View view) {

			// Builds a full-screen popup of actions for apps.get(selectedIndex); each button
			// dismisses the popup and acts on that row. Buttons are enabled or colored from
			// fields[7] ("N" server only, "Y" local only, "B" both), the pay flags in fields[9]
			// and fields[10], and the market value in fields[14].
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int width = dm.widthPixels;
			int height = dm.heightPixels;

			View layout = View.inflate(this, R.layout.sub_popup, null);

			TextView tvMenuTitle = (TextView) layout.findViewById(R.id.tvMenuTitle);
			tvMenuTitle.setText(getResources().getString(R.string.menu1_title1)+ " [" + apps.get(selectedIndex).fields[1] + "]");
			tvMenuTitle.setSelected(true);

			Button btEdit = (Button) layout.findViewById(R.id.btEdit);
			btEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent2 = new Intent(Web2App.this, Wizard.class);
					// pay_user is "N" only when fields[10] is not "Y" and fields[14] is empty; any
					// purchase marks the user as paying.
					intent2.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[0]));
					intent2.putExtra("pay_user", (!"Y".equals(apps.get(selectedIndex).fields[10])&&"".equals(apps.get(selectedIndex).fields[14]))?"N":"Y");
					startActivityForResult(intent2,11);
					popupWindow.dismiss();
				}
			});

			Button btDelete = (Button) layout.findViewById(R.id.btDelete);
			btDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();

					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Server-only rows are deleted on the server only. Local rows are
							// marked deleted in the App table; a row that also exists on the
							// server sends the server delete, and its 202 reply removes the row,
							// while a local-only row leaves the list at once.
							if("N".equals(apps.get(selectedIndex).fields[7])){
								List<Object> task = new ArrayList<Object>();
								task.add(new BasicNameValuePair("url", "/app/deleteAppApk.ax"));
								task.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));

								Message message = Message.obtain();
								message.what = 202;
								message.obj = task;

								serviceHolder.handler.sendMessage(message);
							}else{
								database.open();	// 데이터베이스 오픈(Open)

								String sql = "Update App Set app_status = 'delete' Where app_srno = "+apps.get(selectedIndex).fields[0];

								database.execSql(sql);

								database.close();

								// 앱 삭제 시 서버에서도 apk삭제
								if("B".equals(apps.get(selectedIndex).fields[7])){
									List<Object> task = new ArrayList<Object>();
									task.add(new BasicNameValuePair("url", "/app/deleteAppApk.ax"));
									task.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));

									Message message = Message.obtain();
									message.what = 202;
									message.obj = task;

									serviceHolder.handler.sendMessage(message);
								}else{
									apps.remove(selectedIndex);
									adapter.replaceItems(apps);
								}
							}
						}
					};

					dialogHelper.showTwoButtonAlert(
							null,
							getResources().getString(R.string.alert_delete_main),
							null,
						    null,
							positiveListener);


				}
			});

			Button btPreview = (Button) layout.findViewById(R.id.btPreview);
			btPreview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();
					startSplash();
				}
			});

			Button btBuild = (Button) layout.findViewById(R.id.btBuild);
			btBuild.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();

					/*
					 *	외부 프로그램에서 해당 패키지의 빌드완료 여부 확인
					 */
					WebAppUtils.putPreference(Web2App.this, "pkg_"+apps.get(selectedIndex).fields[2], "Y");

					// Rows with a local copy pass login, unknown-sources, required-field and icon
					// checks and then open a full build (1). Server-only rows need only login and
					// unknown sources and open a rebuild (2).
					if(!"N".equals(apps.get(selectedIndex).fields[7])){
						if(!"Y".equals(userInfo.getIsLogin())&&!"Y".equals(userInfo.getAutoLogin())){
							Intent intent = new Intent(Web2App.this, Setting.class);
							startActivityForResult(intent,10);
							WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_need_login));
						}else{
							boolean isInstallNonMarketApps;
							// INSTALL_NON_MARKET_APPS is read from Settings.System, Secure or
							// Global depending on SDK_INT, and a missing value counts as 0,
							// meaning not allowed.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE){
								isInstallNonMarketApps = Settings.System.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
								isInstallNonMarketApps = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							} else{
								isInstallNonMarketApps = android.provider.Settings.Global.getInt(getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							}

							if(!isInstallNonMarketApps){

								dialogHelper.showSimpleAlert(getResources().getString(R.string.alert_need_unknown_sopurces), null, null);
							}else{
								// 필수 입력 항목 체크
								database.open();
								String appQuery = "Select app_name, app_eng_name, market_class From App Where app_srno = "+ apps.get(selectedIndex).fields[0];
								Cursor appCursor = database.rawAppQuery(appQuery);
								String appName = null;
								String appEngName = null;
								String marketClass = null;

								if(appCursor.getCount() > 0){
									appCursor.moveToFirst();
									appName = appCursor.getString(0);
									appEngName = appCursor.getString(1);
									marketClass = appCursor.getString(2);
								}

								appCursor.close();

								String menuQuery = "Select count(*) From Contents_Setup Where app_srno = "+ apps.get(selectedIndex).fields[0] + " and contents_srno = " + WebAppUtils.getContentsSrno(Web2App.this)+ " and setup_name = 'Menu'";
								Cursor menuCursor = database.rawAppQuery(menuQuery);
								int menuCnt = 0;
								if(menuCursor.getCount() > 0){
									menuCursor.moveToFirst();
									menuCnt = menuCursor.getInt(0);
								}

								menuCursor.close();

								String iconQuery = "Select app_icon From App Where app_srno = "+ apps.get(selectedIndex).fields[0];
								Cursor iconCursor = database.rawAppQuery(iconQuery);
								String prevImg = null;
								if(iconCursor.getCount() > 0){
									iconCursor.moveToFirst();
									if(iconCursor.getString(0) != null && !"".equals(iconCursor.getString(0))&& new File(iconCursor.getString(0)).exists()){
										prevImg = iconCursor.getString(0);
									}
								}
								iconCursor.close();

								database.close();

								String errMsg = null;
								String[] classList = getResources().getStringArray(R.array.market_class);
								boolean debuggable = false;


								// Required fields are checked in order: app name, package name,
								// then a market class other than the first entry of
								// R.array.market_class, then at least one Menu row. The first
								// failure picks the error message.
								if(appName != null&&!"".equals(appName)){
									if(appEngName != null&&!"".equals(appEngName)){
											if(marketClass != null && !classList[0].equals(marketClass) && !"".equals(marketClass)){
												if(menuCnt<1){
													errMsg = getResources().getString(R.string.error_message9);
												}
											}else{
												errMsg = getResources().getString(R.string.error_message12);
											}
									}else{
										errMsg = getResources().getString(R.string.error_message8);
									}
								}else{
									errMsg = getResources().getString(R.string.error_message7);
								}

								if(errMsg != null && !"".equals(errMsg)){
									dialogHelper.showSimpleAlert(errMsg, null, null);
								}else{
									// A local icon file must exist before a full build. prevImg is
									// set only when the stored icon path points to an existing
									// file.
									if(prevImg != null){

										PackageManager packageManager = Web2App.this.getPackageManager();
										try {
											// The compound assignment leaves only the debuggable
											// bit in the returned flags, so debuggable is true just
											// when an installed package named fields[2] carries
											// that bit. A package that is not installed throws
											// NameNotFoundException and goes straight to
											// showBuildDialog(1).
											debuggable = (packageManager.getApplicationInfo(apps.get(selectedIndex).fields[2], 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;

											if(debuggable){

												DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {

														Intent intent = new Intent(Intent.ACTION_DELETE);
														intent.setData(Uri.parse("package:" + apps.get(selectedIndex).fields[2]));
														startActivity(intent);
													}
												};

												dialogHelper.showTwoButtonAlert(
														null,
														getResources().getString(R.string.alert_unsigned_package),
														null,
													    null,
														positiveListener);

											}else{

												// A paid build (fields[10] "Y" or a market value)
												// whose installed package has a signer subject other
												// than "CN=." first offers to uninstall that
												// package. Otherwise the build dialog opens.
												String packageSignCert = getCertificateSubject(apps.get(selectedIndex).fields[2]);

												if (("Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14]))&&!"CN=.".equals(packageSignCert)){

													DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {

															Intent intent = new Intent(Intent.ACTION_DELETE);
															intent.setData(Uri.parse("package:" + apps.get(selectedIndex).fields[2]));
															startActivity(intent);
														}
													};

													dialogHelper.showTwoButtonAlert(
															null,
															getResources().getString(R.string.alert_signed_package),
															null,
														    null,
															positiveListener);

												}else {
													showBuildDialog(1);
												}
											}

									 	} catch (NameNotFoundException e) {
											e.printStackTrace();
											showBuildDialog(1);
										}
									}else{
										String errMsg1 = getResources().getString(R.string.error_message18);
										dialogHelper.showSimpleAlert(errMsg1, null, null);
									}
								}
							}
						}
					}else{
						if(!"Y".equals(userInfo.getIsLogin())&&!"Y".equals(userInfo.getAutoLogin())){
							Intent intent = new Intent(Web2App.this, Setting.class);
							startActivityForResult(intent,10);
							WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_need_login));
						}else{
							boolean isInstallNonMarketApps;
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE){
								isInstallNonMarketApps = Settings.System.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
								isInstallNonMarketApps = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							} else{
								isInstallNonMarketApps = android.provider.Settings.Global.getInt(getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							}

							if(!isInstallNonMarketApps){

								dialogHelper.showSimpleAlert(getResources().getString(R.string.alert_need_unknown_sopurces), null, null);
							}else{
								PackageManager packageManager = Web2App.this.getPackageManager();
								try {
									// Same debuggable and signer checks as the full build; a
									// package that is not installed goes straight to the rebuild
									// dialog.
									boolean debuggable = (packageManager.getApplicationInfo(apps.get(selectedIndex).fields[2], 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;

									if(debuggable){
										DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												Intent intent = new Intent(Intent.ACTION_DELETE);
												intent.setData(Uri.parse("package:" + apps.get(selectedIndex).fields[2]));
												startActivity(intent);
											}
										};

										dialogHelper.showTwoButtonAlert(
												null,
												getResources().getString(R.string.alert_unsigned_package),
												null,
											    null,
												positiveListener);

									}else{
										String packageSignCert = getCertificateSubject(apps.get(selectedIndex).fields[2]);

										if (("Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14]))
												&&!"CN=.".equals(packageSignCert)){

											DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

													Intent intent = new Intent(Intent.ACTION_DELETE);
													intent.setData(Uri.parse("package:" + apps.get(selectedIndex).fields[2]));
													startActivity(intent);
												}
											};

											dialogHelper.showTwoButtonAlert(
													null,
													getResources().getString(R.string.alert_signed_package),
													null,
												    null,
													positiveListener);

										}else {
											showBuildDialog(2);
										}
									}
							 	} catch (NameNotFoundException e) {
									e.printStackTrace();
									showBuildDialog(2);
								}
							}
						}
					}
				}
			});

			Button btShare = (Button) layout.findViewById(R.id.btShare);
			btShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();

					// The local APK is named package_version.apk in the app data apk folder, the
					// same name the download button looks for.
					String apkFileName = apps.get(selectedIndex).fields[2]+"_"+apps.get(selectedIndex).fields[6]+".apk";
					String apkFileDir = WebAppUtils.getAppDataDirectory(Web2App.this) + "/apk";
					final String apkFilePath = apkFileDir + "/" + apkFileName;
					final String appLink = apps.get(selectedIndex).fields[12];


					OnClickListener copyListener = new OnClickListener() {
						@Override
						public void onClick(View v) {

							// A share link must exist, neither null nor the text "null", before
							// the app chooser is shown.
							if(appLink != null && !"null".equals(appLink)){


								final List<String> titles = new ArrayList<String>();
								final List<Drawable> icons = new ArrayList<Drawable>();
								final List<String> actPakages = new ArrayList<String>();
								final List<String> actClasses = new ArrayList<String>();

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
						        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

								PackageManager packageManager = Web2App.this.getPackageManager();

								// Entry 0 is the clipboard; chooser entry n maps to resInfo[n -
								// 1], which is why the send branch reads index item-1.
								titles.add("Copy to Clipboard");
								icons.add(getResources().getDrawable(R.drawable.ic_copy));

						        for (int i = 0; i < resInfo.size(); i++) {
						        	titles.add(resInfo.get(i).loadLabel(packageManager).toString());
									icons.add(resInfo.get(i).loadIcon(packageManager));

						        	actPakages.add(resInfo.get(i).activityInfo.applicationInfo.packageName);
						        	actClasses.add(resInfo.get(i).activityInfo.name);
						        }

						        ArrayAdapter<String> adapter =
							        		new ArrayAdapter<String>(Web2App.this, R.layout.list_share,titles){
								        		// One holder is shared by the adapter and reassigned
								        		// for each row, so it only caches the two views of
								        		// the row being drawn.
								        		ShareRowHolder holder = null;
									                @Override
									                public View getView(int position, View convertView, ViewGroup parent) {
									                	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

									                	if(convertView == null){

									                		convertView = inflater.inflate(R.layout.list_share, null);

									                		holder = new ShareRowHolder();
									                        holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
									                        holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

									                        convertView.setTag(holder);
									                	}else{
									                		holder = (ShareRowHolder) convertView.getTag();
									                	}

									                	holder.title.setText(titles.get(position));
									                	 holder.icon.setImageDrawable(icons.get(position));

									                    return convertView;
									                }

									                class ShareRowHolder {
									                    ImageView icon;
									                    TextView title;
									                }
								        };

								AlertDialog.Builder builder = new AlertDialog.Builder(Web2App.this);
								builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) {

								    	String[] extraInfo = {"", "","",""};

								    	if(item==0){
								    		String appLink = "http://www.apps.example/download.do?package_name="+apps.get(selectedIndex).fields[2];
									        String message = appLink + "\n\n powered by Web2App ( https://play.google.com/store/apps/details?id=com.example.webapp )";

									        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
									        ClipData clip = ClipData.newPlainText("Title", message);
									        clipboard.setPrimaryClip(clip);
									        WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_copy_clipboard));
									        extraInfo[0] = "Clipboard";
								    	}else{
								    		String appLink = "[" + apps.get(selectedIndex).fields[1] + "] " + getResources().getString(R.string.app_install)+": \nhttp://www.apps.example/download.do?package_name="+apps.get(selectedIndex).fields[2];
									        String message = appLink + "\n\n powered by Web2App ( https://play.google.com/store/apps/details?id=com.example.webapp )";

									        Intent intent = new Intent(Intent.ACTION_SEND);
									        intent.setComponent(new ComponentName(actPakages.get(item-1), actClasses.get(item-1)));
									        intent.putExtra(Intent.EXTRA_TEXT, message);
									        intent.setType("text/plain");
									        startActivity(intent);
									        extraInfo[0] = actPakages.get(item-1);
								    	}

								        dialog.dismiss();
										// Both the chooser and the share dialog kept in
										// Web2App.dialog are closed.
										Web2App.dialog.dismiss();

								        extraInfo[1] = apps.get(selectedIndex).fields[1];
										extraInfo[3] = apps.get(selectedIndex).fields[2];
										WebAppUtils.sendFabricEvent(Web2App.this, "Share", extraInfo);

								    }
								});
								builder.create().show();

							}else{
								WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_not_create_link));
							}
						}
					};

					OnClickListener facebookListener = new OnClickListener() {
						@Override
						public void onClick(View v) {

							Web2App.dialog.dismiss();

							accessToken = AccessToken.getCurrentAccessToken();
							// Sends name, server icon, origin flag, share URL, maker description
							// and local icon as params[0] to params[5] of shareToFacebook, which
							// reads params[0], [3], [4] and [5].
							if (accessToken != null){
								String[] appInfo = {apps.get(selectedIndex).fields[1],apps.get(selectedIndex).fields[21],
										apps.get(selectedIndex).fields[7],apps.get(selectedIndex).fields[12],
										apps.get(selectedIndex).fields[20],apps.get(selectedIndex).fields[4]};
								shareToFacebook(appInfo);

								String[] extraInfo = {"Facebook", "","",""};

								extraInfo[1] = apps.get(selectedIndex).fields[1];
								extraInfo[3] = apps.get(selectedIndex).fields[2];
								WebAppUtils.sendFabricEvent(Web2App.this, "Share", extraInfo);
							} else
								WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.build_message19));
						}
					};

					// Kept in Web2App.dialog so that the copy and Facebook listeners can close it.
					dialog = dialogHelper.showShareDialog(apkFilePath, appLink, copyListener, facebookListener);
				}
			});

			Button btRequest = (Button) layout.findViewById(R.id.btRequest);
			btRequest.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();
					// Needs a logged-in session; otherwise Settings opens with request code 10 and
					// a toast explains why.
					if(!"Y".equals(userInfo.getIsLogin())){
				        Intent intent = new Intent(Web2App.this, Setting.class);
						startActivityForResult(intent,10);
				        WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_need_login));
					}else{
				        Intent intent = new Intent(Web2App.this, UserQuestion.class);
				        intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
						startActivity(intent);
					}
				}
			});

			final Button btRemovead = (Button) layout.findViewById(R.id.btRemovead);
			btRemovead.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();
					// Already bought when fields[9] or fields[10] is "Y". Otherwise the purchase
					// screen opens with code 13, whose result sets fields[9] and reopens the build
					// dialog.
					if("Y".equals(apps.get(selectedIndex).fields[9])||"Y".equals(apps.get(selectedIndex).fields[10])){
						dialogHelper.showSimpleAlert(getResources().getString(R.string.alert_order_already), (String)null,(String)null);

					}else{
				        Intent intent = new Intent(Web2App.this, AspRegOptions.class);
				        intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
				        intent.putExtra("pay_option", "am_wa_02"); // 광고 제거
						startActivityForResult(intent,13);
					}
				}
			});

			Button btAnnounce = (Button) layout.findViewById(R.id.btAnnounce);
			btAnnounce.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();

					Intent intent = new Intent(Web2App.this, NotificationList.class);
					intent.putExtra("package_name", apps.get(selectedIndex).fields[2]);
					if("Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14])){
						intent.putExtra("use_market", "Y");
					}else{
						intent.putExtra("use_market", "N");
					}
					startActivity(intent);
				}
			});

			final Button btApkSign = (Button) layout.findViewById(R.id.btApkSign);
			btApkSign.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();
					// Already bought when fields[10] is "Y". Otherwise the purchase opens with
					// code 14, whose result sets fields[10] and reopens the build dialog.
					if("Y".equals(apps.get(selectedIndex).fields[10])){
						dialogHelper.showSimpleAlert(getResources().getString(R.string.alert_order_already), (String)null,(String)null);

					}else{
						Intent intent = new Intent(Web2App.this, AspRegOptions.class);
						intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
						intent.putExtra("pay_option", "am_wa_03"); // APK 싸인
						startActivityForResult(intent,14);
					}

				}
			});

			final Button btMarket = (Button) layout.findViewById(R.id.btMarket);
			btMarket.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();

					// Request code 17. A market purchase result sets fields[14] to "Y".
					Intent intent = new Intent(Web2App.this, MarketReg.class);
					intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
					startActivityForResult(intent,17);
				}
			});

			Button btDownload = (Button) layout.findViewById(R.id.btDownload);
			btDownload.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					popupWindow.dismiss();

					final String packageName = apps.get(selectedIndex).fields[2];
					String apkFileName = packageName+"_"+apps.get(selectedIndex).fields[6]+".apk";
					String apkDir = WebAppUtils.getAppDataDirectory(Web2App.this) + "/apk";
					final String apkPath = apkDir + "/" + apkFileName;


					File apkFile = new File(apkPath);

					// If the APK is already in the apk folder, the dialog offers to install or
					// launch it. Otherwise the user confirms a download from the server work path
					// in fields[11], which only saves the file.
					if(apkFile.exists()){

						OnClickListener openListener = new OnClickListener() {
							@Override
							public void onClick(View v) {

								File file = new File(apkPath);
								if (!file.exists()) {
									WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_no_apk_file));
								} else {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}

									dialog.dismiss();
								}
							}
						};

						OnClickListener launchListener = new OnClickListener() {
							@Override
							public void onClick(View v) {

								// The package must appear among the installed applications before
								// its launch intent is started.
								List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
								for (ApplicationInfo applicationInfo : packages) {
									if(packageName.equals(applicationInfo.packageName)){
										Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
										startActivity(intent);
										 dialog.dismiss();
										return;
									}
								}
								WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_not_inatll));
								 dialog.dismiss();
							}
						};

						dialog = dialogHelper.showDownloadDialog(apkPath, openListener,launchListener);
					}else{

						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								String apkUrl = WebAppUtils.getBaseUrl(Web2App.this) + "/app_build/work" + apps.get(selectedIndex).fields[11];

								if(apkUrl == null || "".equals(apkUrl) || apkPath == null || "".equals(apkPath)){
									return;
								}

								// install is false, so success only clears the notification and
								// shows a toast.
								downloadApkFile(apkUrl,apkPath, false);
							}
						};

						String message = getResources().getString(R.string.alert_download_apk, apkPath);

						dialogHelper.showTwoButtonAlert(
								null,
								message,
								null,
							    null,
								positiveListener);
					}

				}
			});

			Button btIphoneApp = (Button) layout.findViewById(R.id.btIphoneApp);
			btIphoneApp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();

					// The language is read once, when the button is pressed; a language code
					// starting with "ko" picks the dial action, any other the mail action.
					final String language = getResources().getConfiguration().locale.getLanguage();

					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 한국어 일때 전화 연결
							if(language.indexOf("ko")==0){

								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0000-0000"));
								startActivity(intent);
							}else{ // 문의 메일

								Uri uri = Uri.parse("mailto:support@mail.example");
								Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
								startActivity(intent);
							}

							dialog.dismiss();
						}
					};

					dialogHelper.showTwoButtonAlert(
							"iPhone App",
							getResources().getString(R.string.iphone_app_message),
							getResources().getString(R.string.go_action),
							getResources().getString(R.string.commit),
							positiveListener);
				}
			});

			Button btOne2one = (Button) layout.findViewById(R.id.btOne2one);
			btOne2one.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();

					// The generated package must be installed. An action built from its package
					// name is broadcast with Group "AppAdmin", then the admin question screen
					// opens for that package.
					if(WebAppUtils.isPackageInstalled(Web2App.this, apps.get(selectedIndex).fields[2])){
						String action = "android."+apps.get(selectedIndex).fields[2]+".receiver1";
				        Intent intent = new Intent(action);
				        intent.putExtra("Group", "AppAdmin");
				        sendBroadcast(intent);

				        Intent intent2 = new Intent(Web2App.this, UserQuestion4App.class);
				        intent2.putExtra("package_name", apps.get(selectedIndex).fields[2]);

				        if("Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14])){
				        	intent2.putExtra("use_market", "Y");
						}else{
							intent2.putExtra("use_market", "N");
						}


						startActivity(intent2);
					}else{
						WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_install_app));
					}
				}
			});

			// 마켓 버전 관리
			Button btUpdate = (Button) layout.findViewById(R.id.btUpdate);
			// Request code 18; onActivityResult has no case for it, so nothing happens on return.
			btUpdate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.dismiss();
					Intent intent = new Intent(Web2App.this, MarketUpdate.class);
					intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
					startActivityForResult(intent,18);
				}
			});

			// Rows with a local copy keep edit enabled and the build label. Server-only rows get
			// disabled edit and preview icons and the rebuild label.
			if(!"N".equals(apps.get(selectedIndex).fields[7])){
				btEdit.setVisibility(View.VISIBLE);

				btBuild.setText(getResources().getString(R.string.menu1_build));
			}else{
				Drawable iconEditDis = getResources().getDrawable(R.drawable.ic_edit_dis);
				iconEditDis.setBounds( 0, 0, iconEditDis.getIntrinsicWidth(), iconEditDis.getIntrinsicHeight());
				btEdit.setCompoundDrawables(iconEditDis, null, null, null);
				btEdit.setEnabled(false);

				Drawable iconPreviewDis = getResources().getDrawable(R.drawable.ic_preview_dis);
				iconPreviewDis.setBounds( 0, 0, iconPreviewDis.getIntrinsicWidth(), iconPreviewDis.getIntrinsicHeight());
				btPreview.setCompoundDrawables(iconPreviewDis, null, null, null);
				btPreview.setEnabled(false);

				btBuild.setText(getResources().getString(R.string.menu1_rebuild));
			}

			// 광고 제거

			if("Y".equals(apps.get(selectedIndex).fields[9])||"Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14])){
				// Bought ad removal, signing or market registration shows the completed ad-removal
				// icon and highlight color.
				Drawable icon = getResources().getDrawable(R.drawable.ic_removead_com);
				icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				btRemovead.setCompoundDrawables(icon, null, null, null);
				btRemovead.setTextColor(Color.parseColor("#33B5E5"));
			}

			// APK 싸인
			if("Y".equals(apps.get(selectedIndex).fields[10])){
				// Signing was bought, so the sign button shows as completed.
				Drawable icon = getResources().getDrawable(R.drawable.ic_apksign_com);
				icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				btApkSign.setCompoundDrawables(icon, null, null, null);
				btApkSign.setTextColor(Color.parseColor("#33B5E5"));
			}

			// 마켓
			if(!"".equals(apps.get(selectedIndex).fields[14])){
				// A market value is present, so the market button shows as completed.
				Drawable icon = getResources().getDrawable(R.drawable.ic_market_com);
				icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				btMarket.setCompoundDrawables(icon, null, null, null);
				btMarket.setTextColor(Color.parseColor("#33B5E5"));
			}

			// Local-only rows have never reached the server, so every server-side action is
			// disabled: share, ad removal, notices, signing, market, update, download, iPhone app
			// and one-to-one.
			if("Y".equals(apps.get(selectedIndex).fields[7])){
				Drawable iconShareDis = getResources().getDrawable(R.drawable.ic_share_dis);
				iconShareDis.setBounds( 0, 0, iconShareDis.getIntrinsicWidth(), iconShareDis.getIntrinsicHeight());
				btShare.setCompoundDrawables(iconShareDis, null, null, null);
				btShare.setEnabled(false);

				Drawable iconRemoveadDis = getResources().getDrawable(R.drawable.ic_removead_dis);
				iconRemoveadDis.setBounds( 0, 0, iconRemoveadDis.getIntrinsicWidth(), iconRemoveadDis.getIntrinsicHeight());
				btRemovead.setCompoundDrawables(iconRemoveadDis, null, null, null);
				btRemovead.setEnabled(false);

				Drawable iconAnnounceDis = getResources().getDrawable(R.drawable.ic_announce_dis);
				iconAnnounceDis.setBounds( 0, 0, iconAnnounceDis.getIntrinsicWidth(), iconAnnounceDis.getIntrinsicHeight());
				btAnnounce.setCompoundDrawables(iconAnnounceDis, null, null, null);
				btAnnounce.setEnabled(false);

				Drawable iconApkDis = getResources().getDrawable(R.drawable.ic_apksign_dis);
				iconApkDis.setBounds( 0, 0, iconApkDis.getIntrinsicWidth(), iconApkDis.getIntrinsicHeight());
				btApkSign.setCompoundDrawables(iconApkDis, null, null, null);
				btApkSign.setEnabled(false);

				Drawable iconMarketDis = getResources().getDrawable(R.drawable.ic_market_dis);
				iconMarketDis.setBounds( 0, 0, iconMarketDis.getIntrinsicWidth(), iconMarketDis.getIntrinsicHeight());
				btMarket.setCompoundDrawables(iconMarketDis, null, null, null);
				btMarket.setEnabled(false);

				Drawable iconUpdateDis = getResources().getDrawable(R.drawable.ic_market_dis);
				iconUpdateDis.setBounds( 0, 0, iconUpdateDis.getIntrinsicWidth(), iconUpdateDis.getIntrinsicHeight());
				btUpdate.setCompoundDrawables(iconUpdateDis, null, null, null);
				btUpdate.setEnabled(false);

				Drawable iconDownloadDis = getResources().getDrawable(R.drawable.ic_apkdown_dis);
				iconDownloadDis.setBounds( 0, 0, iconDownloadDis.getIntrinsicWidth(), iconDownloadDis.getIntrinsicHeight());
				btDownload.setCompoundDrawables(iconDownloadDis, null, null, null);
				btDownload.setEnabled(false);

				Drawable iconIphoneAppDis = getResources().getDrawable(R.drawable.ic_phone_dis);
				iconIphoneAppDis.setBounds( 0, 0, iconIphoneAppDis.getIntrinsicWidth(), iconIphoneAppDis.getIntrinsicHeight());
				btIphoneApp.setCompoundDrawables(iconIphoneAppDis, null, null, null);
				btIphoneApp.setEnabled(false);

				Drawable iconOne2oneDis = getResources().getDrawable(R.drawable.ic_one2one_dis);
				iconOne2oneDis.setBounds( 0, 0, iconOne2oneDis.getIntrinsicWidth(), iconOne2oneDis.getIntrinsicHeight());
				btOne2one.setCompoundDrawables(iconOne2oneDis, null, null, null);
				btOne2one.setEnabled(false);
			}else{
				// Rows on the server without a market value keep their other actions, but update
				// is disabled and greyed.
				if("".equals(apps.get(selectedIndex).fields[14])){
					Drawable iconMarketDis = getResources().getDrawable(R.drawable.ic_market_dis);
					iconMarketDis.setBounds( 0, 0, iconMarketDis.getIntrinsicWidth(), iconMarketDis.getIntrinsicHeight());
					btUpdate.setCompoundDrawables(iconMarketDis, null, null, null);
					btUpdate.setEnabled(false);
					btUpdate.setTextColor(Color.parseColor("#7d7d7d"));
				}
			}


			// Focusable and screen-sized, so it takes all input until dismissed. The background
			// drawable lets outside touches close it.
			popupWindow = new PopupWindow(layout, width, height, true);
			popupWindow.setOutsideTouchable(true);

			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// -1 selects the platform's default popup animation.
			popupWindow.setAnimationStyle(-1);

			ViewGroup vg = (ViewGroup) Web2App.this.findViewById(
					android.R.id.content).getRootView();
			popupWindow.showAtLocation(vg, Gravity.CENTER, 0, 0);
	}

    /**
     * Preview needs at least one Contents_Setup row for this app; is_local passes the origin flag
     * from fields[7].
     */
    public void startSplash()
    {
        database.open();

        String query = "Select setup_value, setup_order From Contents_Setup " +
                        "Where app_srno = " + apps.get(selectedIndex).fields[0] + " " +
                        "and contents_srno = " + WebAppUtils.getContentsSrno(this);
        Cursor cursor = database.rawAppQuery(query);

        if (cursor.getCount() > 0)
        {
            Intent intent = new Intent(this, Splash.class);

            // fields[0] is parsed with Long.valueOf, so a non-numeric app_srno throws
            // NumberFormatException here.
            intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[0]));
            intent.putExtra("is_local", apps.get(selectedIndex).fields[7]);

            startActivity(intent);
        }
        else
            WebAppUtils.showToast(this, getResources().getString(R.string.alert_nomenudata));

        cursor.close();
        database.close();
    }

    /**
     * Show Build Dialog
     * @param buildType 1 to build, otherwise rebuild
     */
	public void showBuildDialog(final int buildType) {
		// Builds the build dialog. The positive button is wired in onShow so the dialog stays open
		// while the build runs, and the radio buttons set the deploy flag that uploadAppInfo
		// sends.
		String title = "";
		if (buildType == 1) {
			title = getResources().getString(R.string.build_title1);
		} else {
			title = getResources().getString(R.string.build_title2);
		}
		String dialogButtonBuild = getResources().getString(R.string.build_start);
		String dialogButtonNo = getResources().getString(R.string.cancel);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_build, null);

		// Keeps the deploy flag as it was on entry, so Cancel can restore it after the radio
		// buttons have changed fields[13].
		final String tempDeploy = apps.get(selectedIndex).fields[13];
		final LinearLayout layoutDeploy = (LinearLayout) layout.findViewById(R.id.layoutDeploy);
		// These static views and the progress bar are taken from this layout, so every later build
		// step writes into this dialog.
		statusView = (CustomTextView) layout.findViewById(R.id.tvStatus);
		progressBar = (ProgressBar) layout.findViewById(R.id.pbProgress);
		messageView = (CustomTextView) layout.findViewById(R.id.tvMessage);
        yesButton = (RadioButton) layout.findViewById(R.id.rdYes);
        // Both radio listeners write fields[13] as soon as they are clicked, not when the build
        // starts.
        yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (yesButton.isChecked()) {
					apps.get(selectedIndex).fields[13] = "Y";
				} else {
					apps.get(selectedIndex).fields[13] = "N";
				}
			}
		});
		noButton = (RadioButton) layout.findViewById(R.id.rdNo);
        noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (noButton.isChecked()) {
					apps.get(selectedIndex).fields[13] = "N";
				} else {
					apps.get(selectedIndex).fields[13] = "Y";
				}
			}
		});
		// The radio state starts from fields[13], which case 201 fills from APP_DEPLOYMENT and
		// readAppsFromDb sets to "Y".
		if ("Y".equals(apps.get(selectedIndex).fields[13])) {
			yesButton.setChecked(true);
		} else {
			noButton.setChecked(true);
		}
		progressBar.setProgress(0);

        // check os version
		if (!WebAppUtils.isJellyBeanOrLater()) {
			yesButton.setTextColor(Color.parseColor("#ffffff"));
			noButton.setTextColor(Color.parseColor("#ffffff"));
		}

		// The positive button gets an empty listener here and its real one in onShow, because
		// AlertDialog dismisses itself after any listener set through the builder.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(layout);

		alertDialogBuilder
		.setTitle(title)
		.setPositiveButton(dialogButtonBuild, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

			}
		})
		.setNegativeButton(dialogButtonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				apps.get(selectedIndex).fields[13] = tempDeploy;
				dialog.dismiss();
			}
		});
	    // Not cancelable, so back and outside taps cannot close it during a build.
	    alertDialogBuilder.setCancelable(false);

		dialog = alertDialogBuilder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				// The first press starts the build: the deploy choice and Cancel are hidden,
				// active is set, and the button becomes Stop.
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						layoutDeploy.setVisibility(View.GONE);
						active = true;
						negativeButton.setVisibility(View.GONE);
						positiveButton.setText(getResources().getString(R.string.build_stop));
						positiveButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
                                // Stop aborts the request in flight and raises threadNo so replies
                                // tagged for this build are dropped. Clearing active ends any step
                                // already posted.
                                serviceHolder.abortRequest();
								threadNo++;
								active = false;
								dialog.dismiss();
								if (WebAppUtils.isJellyBeanOrLater()) {
									setProgressBarIndeterminateVisibility(false);
								}

								WebAppUtils.cancelNotification(Web2App.this);
							}
						});
						messageView.setText(getResources().getString(R.string.build_message11));

                        // A new build (buildType 1) first reconciles server ownership. If a server
                        // copy exists but belongs to another user, server_app_srno is reset to 0
                        // and the current user is recorded. If no server copy exists yet, only the
                        // user is recorded. A null stored user with a server copy changes nothing.
                        if (buildType == 1)
                        {
                            // The ownership check runs on the UI thread before loadAppData posts
                            // its work.
                            database.open();
                            String query = "Select server_app_srno, server_user_id From App Where app_srno = " + apps.get(selectedIndex).fields[0];
                            Cursor cursor = database.rawAppQuery(query);
                            if (cursor.getCount() > 0)
                            {
                                cursor.moveToFirst();

                                // A server srno of 0 means the app has never been uploaded; case
                                // 301 fills it after the first upload.
                                int serverAppSrno = cursor.getInt(0);
                                String userId = cursor.getString(1);

                                if (serverAppSrno > 0)
                                {
                                    // diff userid
                                    if (userId != null &&
                                            !userId.equals(userInfo.getUserId()))
                                    {
                                        String setQuery = "Update App Set server_app_srno = 0, "
                                                + "server_user_id = '" + String.valueOf(userInfo.getUserId()).replace("'", "''") + "' "
                                                + "Where app_srno = " + apps.get(selectedIndex).fields[0];
                                        database.execSql(setQuery);
                                    }
                                }
                                else
                                {
                                    String setQuery = "Update App Set server_user_id = '" + String.valueOf(userInfo.getUserId()).replace("'", "''") + "' "
                                                    + "Where app_srno = " + apps.get(selectedIndex).fields[0];
                                    database.execSql(setQuery);
                                }
                            }
                            cursor.close();
                            database.close();

                            // A full build starts by collecting local data in loadAppData; a
                            // rebuild asks the server directly and gets reply 405.
                            loadAppData();
                        }
						else requestReBuild();

                        // The bar is set to 5% at once; later steps move it to 10, 20, about 40,
                        // about 60, 70, 80, 90 and 100.
                        progressBar.setProgress(5);

                        String[] eventValues = new String[3];
                        eventValues[0] = "";
                        eventValues[1] = "";
                        eventValues[2] = "";

                        if (buildType == 1) eventValues[0] = "Build";
                        else eventValues[0] = "reBuild";

                        eventValues[1] = apps.get(selectedIndex).fields[1];
                        eventValues[2] = apps.get(selectedIndex).fields[2];

                        // Reports "Build" or "reBuild" with the app name and package name.
                        WebAppUtils.sendFabricEvent(Web2App.this, "Custom", eventValues);
					}
				});
			}
		});

		dialog.show();
	}

    /**
     * Copies the image of the given app setup into the Images folder.
     * @return path of the copied image, or null
     */
	private String copySetupImage(String setupName) {
		// Looks up one App_Setup value for the selected app and copies the image it points to
		// under a tmp_ name. Other formats are decoded, rotated by EXIF and re-saved at the
		// configured quality. Returns null when the row, the file or the bitmap is missing.
		String query = "Select setup_value, setup_srno "
				+ "From App_Setup "
				+ "Where app_srno = " + apps.get(selectedIndex).fields[0] + " "
				+ "and setup_name = '" + setupName + "'";

		Cursor cursor = database.rawAppSettingQuery(query);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (cursor.getString(0) != null && !"".equals(cursor.getString(0)) && (new File(cursor.getString(0))).exists()) {
				String tmpFullFileName = cursor.getString(0);
				// The extension is everything after the last dot and is compared case-sensitively,
				// so ".PNG" is re-encoded rather than copied. A name with no dot yields the whole
				// path as its extension.
				String tmpExt = tmpFullFileName.substring(tmpFullFileName.lastIndexOf(".")+1, tmpFullFileName.length());
				String tmpFileName = "tmp_" + WebAppUtils.getFileName(tmpFullFileName);

				// copy file to app data folder
				if ("png".equals(tmpExt)) {
					WebAppUtils.copyFileToImages(this, tmpFullFileName, tmpFileName);
					return WebAppUtils.getAppDataDirectory(this) + "/Images/" + tmpFileName;
				}
				int originWidth = WebAppUtils.getImageWidth(tmpFullFileName);
				int originHeight = WebAppUtils.getImageHeight(tmpFullFileName);

				// get orientation
				int degree = WebAppUtils.getExifRotation(tmpFullFileName);

				Bitmap bmp = WebAppUtils.rotateBitmap(WebAppUtils.decodeSampledFile(tmpFullFileName, originWidth, originHeight), degree);
				// The quality setting is stored as a string, so a value that is not a number
				// throws NumberFormatException here.
				int imageQuality = Integer.valueOf(WebAppUtils.getImageQuality(this));
				if (bmp != null) {
					WebAppUtils.saveImage(this, tmpFileName, bmp, imageQuality);
					return WebAppUtils.getAppDataDirectory(this) + "/Images/" + tmpFileName;
				}
				return null;
			}
		}
		return null;
	}

    /**
     * Copies the app's images into the app data folder, collects the contents
     * and paragraph setup, then continues the build.
     */
    private void loadAppData()
	{
		// Collects everything a full build uploads: the icon, six setup images, the menu rows in
		// buildItems and the paragraph images in items. Copies go into the app data Images folder,
		// and uploadAppInfo is started only if the build is still active.
		statusView.setText(getResources().getString(R.string.build_message2));
		// Temp images from an earlier build are deleted first, and both row lists are cleared, so
		// leftovers never reach the server.
		WebAppUtils.deleteTempImages(Web2App.this, "images");
		buildItems.clear();
		items.clear();

		// run runnable, 0.1 delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				database.open();

				String query = ""; Cursor cursor;

				// Get app_icon
				iconFile = null;
				// The rest runs 100 ms later on the UI thread, after the status text has been
				// drawn.
				query = "Select app_icon "
					  + "From App "
					  + "Where app_srno = " + apps.get(selectedIndex).fields[0];
				cursor = database.rawAppQuery(query);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					if (cursor.getString(0) != null && !"".equals(cursor.getString(0)) && (new File(cursor.getString(0))).exists()) {
						int targetWidth = 0, targetHeight = 0;

						String tmpFullFileName = cursor.getString(0);
						String tmpExt = tmpFullFileName.substring(tmpFullFileName.lastIndexOf(".")+1, tmpFullFileName.length());
						String tmpFileName = "tmp_" + WebAppUtils.getFileName(tmpFullFileName);

						// copy icon to app data folder
						if ("png".equals(tmpExt)) {
							WebAppUtils.copyFileToImages(Web2App.this, tmpFullFileName, tmpFileName);
							iconFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + tmpFileName;
						} else {
							Bitmap bitmap; int degree;

							int originWidth = WebAppUtils.getImageWidth(tmpFullFileName);
							int originHeight = WebAppUtils.getImageHeight(tmpFullFileName);
							// Fits the icon into 192 x 192 keeping its aspect ratio, using integer
							// division. A 400 x 300 image gives 192 x 144; a 300 x 600 image first
							// gives height 384, so the width becomes 192 * 192 / 384 = 96 and the
							// height 192.
							targetWidth = 192;
							targetHeight = Math.round(targetWidth * originHeight / originWidth);
							if (targetHeight > 192) {
								targetWidth = Math.round(targetWidth * 192 / targetHeight);
								targetHeight = 192;
							}
							// get orientation
							degree = WebAppUtils.getExifRotation(tmpFullFileName);

							bitmap = Bitmap.createScaledBitmap(WebAppUtils.decodeSampledFile(tmpFullFileName, targetWidth, targetHeight), targetWidth, targetHeight, true);
							// rotate image
							bitmap = WebAppUtils.rotateBitmap(bitmap, degree);
							int imageQuality = Integer.valueOf(WebAppUtils.getImageQuality(Web2App.this));
							if (bitmap != null) {
								WebAppUtils.saveImage(Web2App.this, tmpFileName, bitmap, imageQuality);
								iconFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + tmpFileName;
							} else {
								iconFile = null;
							}
						}
					} else {
						// With no stored icon file, the built-in ic_basic drawable is saved as
						// tmp_ic_basic.png and uploaded instead. An existing App row is still
						// required, since this sits inside the row check.
						int resId = getResources().getIdentifier("ic_basic", "drawable", getPackageName());
						Bitmap bitmap = WebAppUtils.decodeSampledResource(getResources(), resId, 72, 72);

						File file = new File(WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/tmp_ic_basic.png");
						OutputStream outStream = null;
						try {
							outStream = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								if (outStream != null) {
									outStream.flush();
									outStream.close();
								}
							} catch (IOException ex) {
								WebAppUtils.logInfo("", ex.getMessage());
							}
						}
						iconFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/tmp_ic_basic.png";
					}
				}

				// Each setup image is copied by the same rules. A null result makes its upload
				// step skip to the next one.
				splashFile = copySetupImage("SPLASH");
				introBackFile = copySetupImage("INTRO_BACK_IMAGE");
				introBackAddFile1 = copySetupImage("INTRO_BACK_IMAGE_ADD1");
				introBackAddFile2 = copySetupImage("INTRO_BACK_IMAGE_ADD2");
				profileFile = copySetupImage("INTRO_PROFILE_IMAGE");
				menuAllIconFile = copySetupImage("MENU_ALL_ICON");

				// get contents setup
				query = "Select setup_value, setup_order, setup_degree, setup_srno, app_srno, contents_srno "
						+ "From Contents_Setup "
						+ "Where app_srno = " + apps.get(selectedIndex).fields[0] + " "
						+ "and contents_srno = " + WebAppUtils.getContentsSrno(Web2App.this) + " "
						+ "order by setup_order";
				cursor = database.rawContentsSettingQuery(query);
				// quantity is the number of Contents_Setup rows for this app and contents srno,
				// read in setup_order.
				int quantity = cursor.getCount();

				// move cursor pointer
				cursor.moveToFirst();

				for (int i = 0; i < quantity; i++) {

					// Stopping ends the loop early and leaves buildItems partly filled.
					if (!active) break;

					ContentItem item = new ContentItem();
					item.priority = cursor.getInt(1);
					item.setupSrno = cursor.getInt(3);
					item.appSrno = cursor.getInt(4);
					item.contentsSrno = cursor.getInt(5);

					if (cursor.getString(0) != null && !"".equals(cursor.getString(0))) {
						// setup_value holds "!!"-separated parts: image or menu icon id, menu
						// name, then an optional menu URL and an optional page srno. Missing
						// optional parts become "". For example, "a.png!!x" gives menuUrl "" and
						// pageSrno "".
						String[] parts = cursor.getString(0).split("!!");

						if (parts[0] != null && !"".equals(parts[0])) {
							item.image = parts[0];
							item.menuName = parts[1];
                            if (parts.length > 2)    item.menuUrl = parts[2];
                            else                     item.menuUrl = "";
							if (parts.length > 3)	item.pageSrno = parts[3];
							else					item.pageSrno = "";

							// built-in drawable icon: save it as a local png
							boolean isDrawable = false;
							String localName = null;
							int resId = 0;
							// A menu icon id names a drawable in this app. It is written out as a
							// PNG so the server receives a file like any other menu image.
							if (WebAppUtils.isMenuIconId(item.image)) {
								// get id
								resId = getResources().getIdentifier(item.image, "drawable", getPackageName());
								// An id that names no drawable leaves isDrawable false, and the
								// file check below then treats the value as a path.
								if(resId != 0){
									Bitmap bitmap = WebAppUtils.decodeSampledResource(getResources(), resId, 72, 72);
									// The 1-based row number is added so entries with the same
									// source name do not overwrite each other. For example, the
									// third row with image menu_a becomes tmp_3_menu_a.png.
									localName = "tmp_"+(i+1)+"_"+item.image + ".png";
									File file = new File(WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + localName);
									OutputStream outStream = null;
									try {
										outStream = new FileOutputStream(file);
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										try {
											if (outStream != null) {
												outStream.flush();
												outStream.close();
											}
										} catch (IOException ex) {
											WebAppUtils.logInfo("", ex.getMessage());
										}
									}
									isDrawable = true;
								}
							}
							// User images get the same 1-based row prefix and are copied when PNG
							// or else scaled to at most 192 px, as the icon is. This scaling does
							// not apply EXIF rotation.
							if (!isDrawable && (new File(parts[0])).exists()) {
								String tmpFullFileName = item.image;
								int lastPos = tmpFullFileName.lastIndexOf(".");
								int length = tmpFullFileName.length();
								String tmpExt = tmpFullFileName.substring(lastPos+1, length);
								String tmpFileName = "tmp_"+(i+1)+"_"+WebAppUtils.getFileName(tmpFullFileName);
								localName = tmpFileName;

								// copy file to app data folder
								if ("png".equals(tmpExt)) {
									WebAppUtils.copyFileToImages(Web2App.this, tmpFullFileName, tmpFileName);
								} else {
									int originWidth = WebAppUtils.getImageWidth(tmpFullFileName);
									int originHeight = WebAppUtils.getImageHeight(tmpFullFileName);

									int targetWidth = 192;
									int targetHeight = Math.round(targetWidth * originHeight / originWidth);
									if (targetHeight > 192) {
										targetWidth = Math.round(targetWidth * 192 / targetHeight);
										targetHeight = 192;
									}
									Bitmap bmp = Bitmap.createScaledBitmap(WebAppUtils.decodeSampledFile(tmpFullFileName, targetWidth, targetHeight), targetWidth, targetHeight, true);
									int imageQuality = Integer.valueOf(WebAppUtils.getImageQuality(Web2App.this));
									WebAppUtils.saveImage(Web2App.this, tmpFileName, bmp, imageQuality);
								}
							}
							// A null localFile makes uploadContentFiles skip this row without
							// sending anything.
							item.localFile = localName != null ? WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/"+localName : null;
						} else {
							item.image = null;
							item.localFile = null;
						}
					} else {
						item.image = null;
						item.localFile = null;
					}
					buildItems.add(item);	// Save To Array

					cursor.moveToNext();
				}

				cursor.close();

				// Paragraph setups of every paragraph whose type is not 1, ordered by page,
				// paragraph and setup order.
				query = "Select A.setup_srno, A.para_srno, A.pages_srno, A.app_srno, "
					+ "A.setup_type, A.setup_name, A.setup_value, A.setup_order "
					+ "From Para_Setup A, Paragraph B "
					+ "Where A.app_srno = B.app_srno and A.pages_srno = B.pages_srno and A.para_srno = B.para_srno "
					+ "and A.app_srno = " + apps.get(selectedIndex).fields[0] + " and B.para_type <> 1 "
					+ "order by A.pages_srno, A.para_srno, A.setup_order";

				cursor = database.rawQuery(query);
				quantity = cursor.getCount();

				// move cursor pointer
				cursor.moveToFirst();

				// Paragraph setup information
				for (int i = 0; i < quantity; i++) {
					PageItem item = new PageItem();
					item.setupSrno = cursor.getInt(0);		// setup_srno
					item.paraSrno = cursor.getInt(1);		// para_srno
					item.pagesSrno = cursor.getInt(2);			// pages_srno
					item.appSrno = cursor.getInt(3);			// app_srno
					item.setupType = cursor.getString(4);		// setup_type
					item.setupName = cursor.getString(5);	// setup_name
					item.setupValue = cursor.getString(6);		// setup_value
					item.setupOrder = cursor.getInt(7);			// setup_order

					String localFile = null;
					// setup_value counts as an image only when a file exists at that path; text
					// values get no localFile and are skipped at upload.
					if (cursor.getString(6) != null && !"".equals(cursor.getString(6)) && (new File(cursor.getString(6))).exists()) {
						String tmpFullFileName = cursor.getString(6);
						String tmpExt = tmpFullFileName.substring(tmpFullFileName.lastIndexOf(".")+1, tmpFullFileName.length());
						String tmpFileName = "tmp_" + WebAppUtils.getFileName(tmpFullFileName);

						// copy file to app data folder
						if ("png".equals(tmpExt)) {
							WebAppUtils.copyFileToImages(Web2App.this, tmpFullFileName, tmpFileName);
							localFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + tmpFileName;
						} else {
							int originWidth = WebAppUtils.getImageWidth(tmpFullFileName);
							int originHeight = WebAppUtils.getImageHeight(tmpFullFileName);

							// get orientation
							int degree = WebAppUtils.getExifRotation(tmpFullFileName);

							Bitmap bmp = WebAppUtils.decodeSampledFile(tmpFullFileName, originWidth, originHeight);
							bmp = WebAppUtils.rotateBitmap(bmp, degree);
							int imageQuality = Integer.valueOf(WebAppUtils.getImageQuality(Web2App.this));
							if (bmp != null) {
								WebAppUtils.saveImage(Web2App.this, tmpFileName, bmp, imageQuality);
								localFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + tmpFileName;
							} else	localFile = null;
						}
					}
					item.localFile = localFile;	// local copy of the setup image, sent as the file
					items.add(item);
					cursor.moveToNext();
				}

				cursor.close();

				database.close();

				// A build stopped while data was loading does not go on to upload.
				if (active) {
					progressBar.setProgress(10);
					uploadAppInfo();
				}
			}
		}, 100);
	}

	/**
	 * Reads every local table row of the selected app into JSON and sends it all in one request.
	 * Reply 301 stores the server srno and starts the image chain.
	 */
	private void uploadAppInfo() {
		statusView.setText(getResources().getString(R.string.build_message3));
		
	    Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
				JSONObject appObj = new JSONObject();
				JSONObject contents = new JSONObject();
				JSONArray setup = new JSONArray();
				JSONArray contentsSetup = new JSONArray();
				JSONArray paras = new JSONArray();
				JSONArray pages = new JSONArray();
				JSONArray paraSetup = new JSONArray();
				Cursor cursor = null;
				String strSql = "";
		        
				database.open();
		        
		        // server_app_srno and server_user_id tell the server whether this app already has
		        // a server copy and who owns it.
		        strSql = "Select app_srno, app_name, app_eng_name, app_icon, app_status, app_create_date, "
		        		+ "server_app_srno, server_user_id, maker_name, maker_email, maker_tel, maker_desc, "
		        		+ "maker_website, market_class, home_url "
		        		+ "From App"
		        		+ " Where app_srno = " + apps.get(selectedIndex).fields[0];

		        cursor = database.rawAppQuery(strSql);
		        // With no matching App row, appObj stays empty and is still sent as "{}", without
		        // app_deployment.
		        if (cursor.getCount() > 0) {
		        	cursor.moveToFirst();
		        	try {
		        		appObj.put("app_srno", cursor.getInt(0));
		        		appObj.put("app_name", cursor.getString(1));
		        		appObj.put("app_eng_name", cursor.getString(2));
		        		appObj.put("app_icon", cursor.getString(3));
		        		appObj.put("app_status", cursor.getString(4));
		        		appObj.put("app_create_date", cursor.getString(5));
						appObj.put("server_app_srno", cursor.getString(6));
						appObj.put("server_user_id", cursor.getString(7));
						appObj.put("maker_name", cursor.getString(8));
						appObj.put("maker_email", cursor.getString(9));
						appObj.put("maker_tel", cursor.getString(10));
						appObj.put("maker_desc", cursor.getString(11));
						appObj.put("maker_website", cursor.getString(12));
						appObj.put("market_class", cursor.getString(13));
		        		appObj.put("home_url", cursor.getString(14));
			        	
			        	// app_deployment is taken from the radio button at upload time, not from
			        	// fields[13].
			        	if (yesButton.isChecked()) {
			        		appObj.put("app_deployment", "Y");
			        	} else {
			        		appObj.put("app_deployment", "N");
			        	}
		        	} catch (JSONException e1) {
						e1.printStackTrace();
					}
		        }
		        cursor.close();

		        try {
					contents.put("app_srno", Long.valueOf(apps.get(selectedIndex).fields[0]));
					// contents_srno comes from settings, the same value used in the Contents_Setup
					// queries.
					contents.put("contents_srno", WebAppUtils.getContentsSrno(Web2App.this));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

		        strSql = "Select setup_srno, app_srno, setup_name, setup_value "
		        		+ "From App_Setup"
		        		+ " Where app_srno = " + apps.get(selectedIndex).fields[0];

		        cursor = database.rawAppSettingQuery(strSql);
		        final int nAppSetupCount = cursor.getCount();
		        if (nAppSetupCount > 0) {
		        	cursor.moveToFirst();
		        	for (int i=0; i<nAppSetupCount; i++) {
			        	JSONObject setupObj = new JSONObject();
			        	try {
			        		setupObj.put("setup_srno", cursor.getInt(0));
			        		setupObj.put("app_srno", cursor.getInt(1));
			        		setupObj.put("setup_name", cursor.getString(2));
			        		setupObj.put("setup_value", cursor.getString(3));
			        	} catch (JSONException e1) {
							e1.printStackTrace();
						}
			            setup.put(setupObj);
			            cursor.moveToNext();
		        	}
		        }
		        cursor.close();
		        
		        strSql = "Select setup_srno, app_srno, contents_srno, setup_name, setup_value, setup_order, setup_degree "
		        		+ "From Contents_Setup"
		        		+ " Where app_srno = " + apps.get(selectedIndex).fields[0] + " and "
		        		+ "contents_srno = " + WebAppUtils.getContentsSrno(Web2App.this)
		        		+ " order by setup_order ";

		        cursor = database.rawContentsSettingQuery(strSql);
		        final int nContentsSetupCount = cursor.getCount();
		        if (nContentsSetupCount > 0) {
		        	cursor.moveToFirst();
		        	for (int i=0; i<nContentsSetupCount; i++) {
			        	JSONObject contentsSetupObj = new JSONObject();
			        	try {
			        		contentsSetupObj.put("setup_srno", cursor.getInt(0));
			        		contentsSetupObj.put("app_srno", cursor.getInt(1));
			        		contentsSetupObj.put("contents_srno", cursor.getInt(2));
			        		contentsSetupObj.put("setup_name", cursor.getString(3));
			        		contentsSetupObj.put("setup_value", cursor.getString(4));
			        		contentsSetupObj.put("setup_order", cursor.getInt(5));
			        		contentsSetupObj.put("setup_degree", cursor.getInt(6));
			        	} catch (JSONException e1) {
							e1.printStackTrace();
						}
			            contentsSetup.put(contentsSetupObj);
			            cursor.moveToNext();
		        	}
		        }
		        cursor.close();
		        
		        strSql = "Select pages_srno, app_srno, pages_name, pages_filename "
		        		+ "From Pages"
		        		+ " Where app_srno = " + apps.get(selectedIndex).fields[0]
		        		+ " order by pages_srno ";

		        // Rows come from the local Pages table in pages_srno order.
		        cursor = database.rawQuery(strSql);
		        final int nPagesCount = cursor.getCount();
		        if (nPagesCount > 0) {
		        	cursor.moveToFirst();
		        	for (int i=0; i<nPagesCount; i++) {
			        	JSONObject pagesObj = new JSONObject();
			        	try {
			        		pagesObj.put("pages_srno", cursor.getInt(0));
			        		pagesObj.put("app_srno", cursor.getInt(1));
			        		pagesObj.put("pages_name", cursor.getString(2));
			        		pagesObj.put("pages_filename", cursor.getString(3));
			        	} catch (JSONException e1) {
							e1.printStackTrace();
						}
			            pages.put(pagesObj);
			            cursor.moveToNext();
		        	}
		        }
		        cursor.close();
		        
		        strSql = "Select para_srno, pages_srno, app_srno, para_type, para_order "
		        		+ "From Paragraph"
		        		+ " Where app_srno = " + apps.get(selectedIndex).fields[0]
		        		+ " order by pages_srno, para_order ";

		        // Ordered by page and then para_order, so the server gets paragraphs in display
		        // order.
		        cursor = database.rawQuery(strSql);
		        final int nParaCount = cursor.getCount();
		        if (nParaCount > 0) {
		        	cursor.moveToFirst();
		        	for (int i=0; i<nParaCount; i++) {
			        	JSONObject paraObj = new JSONObject();
			        	try {
			        		paraObj.put("para_srno", cursor.getInt(0));
			        		paraObj.put("pages_srno", cursor.getInt(1));
			        		paraObj.put("app_srno", cursor.getInt(2));
			        		paraObj.put("para_type", cursor.getInt(3));
			        		paraObj.put("para_order", cursor.getInt(4));
			        	} catch (JSONException e1) {
							e1.printStackTrace();
						}
			            paras.put(paraObj);
			            cursor.moveToNext();
		        	}
		        }
		        cursor.close();

		        strSql = "Select setup_srno, para_srno, pages_srno, app_srno, setup_type, setup_name, setup_value, setup_order "
		        		+ "From Para_Setup"
		        		+ " Where app_srno = " + apps.get(selectedIndex).fields[0]
		        		+ " order by pages_srno, para_srno, setup_order ";

		        // Every Para_Setup row is sent here, including rows of type-1 paragraphs that
		        // loadAppData leaves out of the image uploads.
		        cursor = database.rawQuery(strSql);
		        final int nTempParaCount = cursor.getCount();
		        if (nTempParaCount > 0) {
		        	cursor.moveToFirst();
		        	for (int i=0; i<nTempParaCount; i++) {
			        	JSONObject paraObj = new JSONObject();
			        	try {
			        		paraObj.put("setup_srno", cursor.getInt(0));
			        		paraObj.put("para_srno", cursor.getInt(1));
			        		paraObj.put("pages_srno", cursor.getInt(2));
			        		paraObj.put("app_srno", cursor.getInt(3));
			        		paraObj.put("setup_type", cursor.getString(4));
			        		paraObj.put("setup_name", cursor.getString(5));
			        		// '$' 문자는 HTML 엔티티로 치환
			        		String encvalue = cursor.getString(6).replaceAll("[$]", "&#36;");
			        		paraObj.put("setup_value", encvalue);
			        		paraObj.put("setup_order", cursor.getInt(7));
			        	} catch (JSONException e1) {
							e1.printStackTrace();
						}
			            paraSetup.put(paraObj);
			            cursor.moveToNext();
		        	}
		        }
		        cursor.close();

		        database.close();
		        
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("url", "/app/transAppInfo2.ax"));
    			params.add(new BasicNameValuePair("upload", "UPLOAD"));
    			params.add(new BasicNameValuePair("app", appObj.toString()));
    			params.add(new BasicNameValuePair("use_contents", contents.toString()));
    			params.add(new BasicNameValuePair("app_setup", setup.toString()));
    			params.add(new BasicNameValuePair("contents_setup", contentsSetup.toString()));
       			params.add(new BasicNameValuePair("pages", pages.toString()));
       			params.add(new BasicNameValuePair("paragraph", paras.toString()));
       			params.add(new BasicNameValuePair("para_setup", paraSetup.toString()));
    			params.add(new BasicNameValuePair("class_code", WebAppUtils.getNickname(Web2App.this)));
    			params.add(new BasicNameValuePair("app_version", WebAppUtils.getAppVersionName(Web2App.this)));
    			params.add(new BasicNameValuePair("time_out", timeOut));
    			// Every request carries threadNo in its data Bundle and its parameter list in
    			// obj. The what code tells the receiving handler which upload this is.
    			Message msg = Message.obtain();
    			Bundle data = new Bundle();
    			data.putInt("http_threadno", threadNo);
    			msg.setData(data);
    			msg.what = 301;	// 앱 정보 전송
    			msg.obj = params;

    			// Delivered on the thread that owns serviceHolder.handler, not on this one.
    			serviceHolder.handler.sendMessage(msg);
            }
        };
        Handler h = new Handler();
        h.postDelayed(uploadTask, 100);
	}

    /**
     * First image step. With no iconFile it goes straight on to the splash upload.
     */
    private void uploadIcon(){
    	statusView.setText(getResources().getString(R.string.build_message4, "Icon"));
    	
		if (iconFile != null && !"".equals(iconFile)) {
	        Runnable uploadTask = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					
					params.add(new BasicNameValuePair("url", "/app/saveAppIcon.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", iconFile));
					params.add(new BasicNameValuePair("mode", "A"));
					// app_srno here and in every later upload is the server srno from fields[5],
					// which case 301 has just filled.
					params.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
					params.add(new BasicNameValuePair("time_out", timeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", threadNo);
					msg.setData(data);
					msg.what = 302;	// 아이콘 업로드
					msg.obj = params;

					serviceHolder.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(uploadTask, 100);
		} else {
			uploadSplash();
		}
    }

    /**
     * Splash image step. Reply 303 moves on to the intro background; with no splash file it moves
     * on at once.
     */
    private void uploadSplash(){
		if (splashFile != null && !"".equals(splashFile)) {
	        Runnable uploadTask = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", splashFile));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "SPLASH"));
					params.add(new BasicNameValuePair("time_out", timeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", threadNo);
					msg.setData(data);
					msg.what = 303;	// 스플래시 이미지 업로드
					msg.obj = params;

					serviceHolder.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(uploadTask, 100);
		} else {
			uploadIntroBack();
		}
    }

    /**
     * Intro background step. Reply 3031 moves on to extra background 1; with no file it moves on
     * at once.
     */
    private void uploadIntroBack(){
		if (introBackFile != null && !"".equals(introBackFile)) {
	        Runnable uploadTask = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", introBackFile));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "INTRO_BACK_IMAGE"));
					params.add(new BasicNameValuePair("time_out", timeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", threadNo);
					msg.setData(data);
					msg.what = 3031;	// 인트로 배경 업로드
					msg.obj = params;

					serviceHolder.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(uploadTask, 100);
		} else {
			uploadIntroBackAdd1();
		}
    }

    /**
     * Extra background 1 step. Reply 3032 moves on to extra background 2; with no file it moves on
     * at once.
     */
    private void uploadIntroBackAdd1(){
		if (introBackAddFile1 != null && !"".equals(introBackAddFile1)) {
	        Runnable uploadTask = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", introBackAddFile1));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "INTRO_BACK_IMAGE_ADD1"));
					params.add(new BasicNameValuePair("time_out", timeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", threadNo);
					msg.setData(data);
					msg.what = 3032;	// 인트로 추가 배경 1 업로드
					msg.obj = params;

					serviceHolder.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(uploadTask, 100);
		} else {
			uploadIntroBackAdd2();
		}
    }

    /**
     * Extra background 2 step. Reply 3033 moves on to the profile image; with no file it moves on
     * at once.
     */
    private void uploadIntroBackAdd2(){
		if (introBackAddFile2 != null && !"".equals(introBackAddFile2)) {
	        Runnable uploadTask = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", introBackAddFile2));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "INTRO_BACK_IMAGE_ADD2"));
					params.add(new BasicNameValuePair("time_out", timeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", threadNo);
					msg.setData(data);
					msg.what = 3033;	// 인트로 추가 배경 2 업로드
					msg.obj = params;

					serviceHolder.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(uploadTask, 100);
		} else {
			uploadIntroProfile();
		}
    }

    /**
     * Profile image step. Reply 3034 moves on to the menu-all icon; with no file it moves on at
     * once.
     */
    private void uploadIntroProfile(){
		if (profileFile != null && !"".equals(profileFile)) {
	        Runnable uploadTask = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", profileFile));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "INTRO_PROFILE_IMAGE"));
					params.add(new BasicNameValuePair("time_out", timeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", threadNo);
					msg.setData(data);
					msg.what = 3034;	// 인트로 프로필 이미지 업로드
					msg.obj = params;

					serviceHolder.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(uploadTask, 100);
		} else {
			uploadMenuAllIcon();
		}
    }

    /**
     * Last single-image step. Reply 3035, or a missing file, resets uploadIndex and starts the
     * per-row content file uploads.
     */
    private void uploadMenuAllIcon(){
		if (menuAllIconFile != null && !"".equals(menuAllIconFile)) {
	        Runnable uploadTask = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", menuAllIconFile));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "MENU_ALL_ICON"));
					params.add(new BasicNameValuePair("time_out", timeOut));
					WebAppUtils.logInfo("", "menuAllIconFile="+menuAllIconFile);
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", threadNo);
					msg.setData(data);
					msg.what = 3035;	// 메뉴 전체 아이콘 업로드
					msg.obj = params;

					serviceHolder.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(uploadTask, 100);
		} else {
			// The counter is reused as the index into buildItems, so it must start at 0
			// before the first uploadContentFiles call.
			uploadIndex = 0;
			// Integer arithmetic, so "* 10 / 10" changes nothing and the share is truncated before
			// it becomes a float: with progressTotal 30 and 4 items, 30 / 4 = 7, then 70, then 7,
			// giving 7.0f. buildItems must not be empty here, since integer division by
			// zero throws.
			progressPerStep = progressTotal / buildItems.size() * 10 / 10;
			// Starts the per-row loop over buildItems; from here each reply 304 or a skipped row
			// calls uploadContentFiles again.
			uploadContentFiles();
		}
    }

    /**
     * Uploads one content setup file per call, using uploadIndex as the index into
     * buildItems. Past the last item it sets progress to 40 and moves on to
     * uploadNextSetup. A sent item does not advance the index here.
     */
    private void uploadContentFiles(){
    	// The counter text starts from the second call: after one file it shows "1 / 5" for five
    	// rows.
    	if (uploadIndex > 0) {
    		statusView.setText(getResources().getString(R.string.build_message4, String.format("%d / %d", uploadIndex, buildItems.size())));
    	}
    	
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			// The bound is checked when the runnable runs, not when it is posted, so
    			// uploadIndex is read as it stands 100 ms after this method was called.
    			if (uploadIndex < buildItems.size()) {
    				if (buildItems.get(uploadIndex).localFile != null) {
		    			params.add(new BasicNameValuePair("url", "/app/saveContentsSetupFile.ax"));
		    			params.add(new BasicNameValuePair("upload", "UPLOAD"));
		    			params.add(new BasicNameValuePair("file", buildItems.get(uploadIndex).localFile));
		    			params.add(new BasicNameValuePair("mode", "A"));
		    			params.add(new BasicNameValuePair("contents_srno", String.valueOf(buildItems.get(uploadIndex).contentsSrno)));
		    			params.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
		    			params.add(new BasicNameValuePair("setup_srno", String.valueOf(buildItems.get(uploadIndex).setupSrno)));
		    			// The ContentItem's menuName, menuUrl and pageSrno are sent as menu_name,
		    			// menu_url and page_srno; the server sees only these parameter names.
		    			params.add(new BasicNameValuePair("menu_name", buildItems.get(uploadIndex).menuName));
		    			params.add(new BasicNameValuePair("menu_url", buildItems.get(uploadIndex).menuUrl));
		    			params.add(new BasicNameValuePair("page_srno", buildItems.get(uploadIndex).pageSrno));
		    			params.add(new BasicNameValuePair("time_out", timeOut));
		    			Message msg = Message.obtain();
		    			Bundle data = new Bundle();
		    			data.putInt("http_threadno", threadNo);
		    			msg.setData(data);
		    			msg.what = 304;	// 콘텐츠 설정 파일 업로드
		    			msg.obj = params;

		    			serviceHolder.handler.sendMessage(msg);
    				} else {
	    				// A null localFile skips the item. The recursive call only posts a new
	    				// runnable, so the stack does not grow, but each skipped item costs one
	    				// more 100 ms delay.
	    				uploadIndex++;
	    				uploadContentFiles();
    				}
    			} else {
    				// All content files are sent, so the bar jumps to the 40% base of the setup
    				// phase.
    				progressBar.setProgress(40);
    				
    				if (items.size() > 0) {
		    			uploadIndex = 0;
						// Same truncating integer share as for the content files, now per menu
						// icon. When items is empty, neither the counter nor progressPerStep
						// is reset, and uploadIndex stays equal to buildItems.size().
						progressPerStep = progressTotal / items.size() * 10 / 10;
    				}
    				
			    	uploadNextSetup();
    			}
            }
        };
        Handler h = new Handler();
        h.postDelayed(uploadTask, 100);
    }

    /**
     * Sends one paragraph setup image per call, from items[uploadIndex]. Reply 305 advances the
     * index; once past the end, the bar is set to 70% and the build request goes out.
     */
    private void uploadNextSetup() {

        // Shows "n / total" from the second call on, counting paragraph setups instead of content
        // rows.
        if (uploadIndex > 0) {
            statusView.setText(getResources().getString(R.string.build_message4, String.format("%d / %d", uploadIndex, items.size())));
        }

        final Runnable r = new Runnable() {
            public void run() {

                // Rows without a local file are skipped by advancing the index and posting again
                // after 100 ms.
                if (uploadIndex < items.size()) {
                    if (items.get(uploadIndex).localFile != null) {

                        List<NameValuePair> list = new ArrayList<NameValuePair>();
                        list.add(new BasicNameValuePair("url", "/app/saveParaSetupFile.ax"));
                        list.add(new BasicNameValuePair("upload", "UPLOAD"));
                        list.add(new BasicNameValuePair("file", items.get(uploadIndex).localFile));
                        list.add(new BasicNameValuePair("mode", "A"));
                        list.add(new BasicNameValuePair("setup_srno", String.valueOf(items
                                .get(uploadIndex).setupSrno)));
                        list.add(new BasicNameValuePair("para_srno", String.valueOf(items
                                .get(uploadIndex).paraSrno)));
                        list.add(new BasicNameValuePair("pages_srno", String.valueOf(items
                                .get(uploadIndex).pagesSrno)));
                        list.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
                        list.add(new BasicNameValuePair("setup_type", items.get(uploadIndex).setupType));
                        list.add(new BasicNameValuePair("setup_name", items.get(uploadIndex).setupName));
                        // The original device path is sent as setup_value alongside the uploaded
                        // file.
                        list.add(new BasicNameValuePair("setup_value", items.get(uploadIndex).setupValue));
                        list.add(new BasicNameValuePair("setup_order", String.valueOf(items
                                .get(uploadIndex).setupOrder)));
                        list.add(new BasicNameValuePair("time_out", timeOut));

                        Message msg = Message.obtain();
                        Bundle b = new Bundle();
                        b.putInt("http_threadno", threadNo);
                        msg.setData(b);
                        msg.what = 305;
                        msg.obj = list;

                        serviceHolder.handler.sendMessage(msg);
                    }
                    else {
                        uploadIndex++;
                        uploadNextSetup();
                    }
                }
                else {
                    progressBar.setProgress(70);
                    requestMakeBuild();
                }
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(r, 100);
    }

    /**
     * After 1 s, asks the server to build from the data already uploaded. Reply 310 returns the
     * APK path, date and file name.
     */
    private void requestMakeBuild() {
        statusView.setText(getResources().getString(R.string.build_message5));
        final Runnable r = new Runnable() {
            public void run() {

                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("url", "/app/makeBuild_web2app.ax"));
                list.add(new BasicNameValuePair("contents_srno", WebAppUtils.getContentsSrno(Web2App.this)));
                // Uses the server srno, like every step after case 301.
                list.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
                list.add(new BasicNameValuePair("app_version", WebAppUtils.getAppVersionName(Web2App.this)));
                list.add(new BasicNameValuePair("time_out", timeOut));

                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putInt("http_threadno", threadNo);
                msg.setData(bundle);
                msg.what = 310;
                msg.obj = list;

                serviceHolder.handler.sendMessage(msg);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(r, 1000);
    }

    /**
     * Rebuild for a row that already has an APK on the server. It sends fields[0], which for
     * server-only rows equals the server APP_SRNO set in case 201. Reply 405 returns the download
     * path.
     */
    private void requestReBuild() {
        statusView.setText(getResources().getString(R.string.build_message12));
        final Runnable r = new Runnable() {
            public void run() {

                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("url", "/app/makeReBuild_web2app.ax"));
                list.add(new BasicNameValuePair("contents_srno", WebAppUtils.getContentsSrno(Web2App.this)));
                list.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[0]));
                list.add(new BasicNameValuePair("app_version", WebAppUtils.getAppVersionName(Web2App.this)));
                list.add(new BasicNameValuePair("time_out", timeOut));

                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putInt("http_threadno", threadNo);
                msg.setData(bundle);
                msg.what = 405;
                msg.obj = list;

                serviceHolder.handler.sendMessage(msg);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(r, 1000);
    }

    /**
     * After 1 s, creates the apk folder or clears its old files, then downloads the server file
     * under its own name and installs it.
     */
    private void prepareApkDownload(final String url) {

        statusView.setText(getResources().getString(R.string.build_message6));

        final Runnable r = new Runnable() {
            public void run() {

                String dir = WebAppUtils.getAppDataDirectory(Web2App.this) + "/apk";

                File folder = new File(dir);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                else {
                    WebAppUtils.deleteTempImages(Web2App.this, "apk");
                }

                String address = WebAppUtils.getBaseUrl(Web2App.this) + url;
                // url is a server path appended to the base URL; the local file keeps the last
                // segment of that path.
                String localPath = dir + "/" + WebAppUtils.getFileName(url);
                if (address != null && !"".equals(address)) {
                    if (localPath != null && !"".equals(localPath)) {
                        downloadApkFile(address, localPath, true);
                    }
                }
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(r, 1000);
    }

    /**
     * Serves two callers. A build (installing false) moves the bar to 90%, hands the APK to the
     * package installer, bumps the version and reports the build. A carousel install (installing
     * true) only starts the installer and restarts the slideshow.
     */
    private void installApk(final String apkPath) {

        if (!installing) {
            statusView.setText(getResources().getString(R.string.build_message7));
        }

        final Runnable r = new Runnable() {
            public void run() {

                if (!installing) {
                    progressBar.setProgress(90);
                }

                File apkFile = new File(apkPath);
                boolean started = false;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The installer is opened with a file Uri and the package-archive MIME type; a
                    // failure to start it is shown as an error dialog.
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    startActivity(intent);
                    started = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    dialogHelper.showError(null, e.toString(), null);
                }

                if (WebAppUtils.isJellyBeanOrLater()) {
                    setProgressBarIndeterminateVisibility(false);
                }
                WebAppUtils.cancelNotification(Web2App.this);

                if (!installing && !started) {
                    // nothing was installed: the build ends here, not as complete
                    Web2App.dialog.dismiss();
                }
                else if (!installing) {
                    // Only rows that already have a server version are bumped: "1.0" becomes
                    // "2.0", which the list shows as v2 after dropping the last two characters.
                    if (!"Y".equals(apps.get(selectedIndex).fields[7])) {
                        String version = apps.get(selectedIndex).fields[6];
                        apps.get(selectedIndex).fields[6] = String.valueOf(Float.valueOf(version) + 1.0f);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.replaceItems(apps);
                            }
                        });
                    }

                    // PostInstallTask reports the new APK to the server in the background while
                    // the completion dialog is shown.
                    new PostInstallTask().execute(null, null, null);
                    showBuildComplete();
                }
                else {
                    installing = false;

                    startSlideshow();
                }
            }
        };
        Handler handler = new Handler();
        // The build path waits 1 s and the carousel path 100 ms before running.
        if (!installing) {
            handler.postDelayed(r, 1000);
        }
        else {
            handler.postDelayed(r, 100);
        }
    }

    /**
     * Sets the bar to 100%. Its OK button closes the build dialog and rebuilds the list from
     * scratch, so server fields changed by PostInstallTask are reloaded.
     */
    private void showBuildComplete() {
        progressBar.setProgress(100);
        statusView.setText(getResources().getString(R.string.build_message8));

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Web2App.dialog.dismiss();

                accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    String[] infos = {apps.get(selectedIndex).fields[1], apps.get(selectedIndex)
                            .fields[21], apps.get(selectedIndex).fields[7],
                            apps.get(selectedIndex).fields[12], apps.get(selectedIndex).fields[20], apps.get(selectedIndex).fields[4]};
                }

                apps.clear();
                postRunMessage();
            }
        };
        dialogHelper.showAlertNotCancelable(getResources().getString(R.string.build_message8), null, null, listener);
    }

    private void showMessage(final String str) {
        WebAppUtils.showToast(this, str);
    }

    /**
     * Downloads with AsyncHttpClient, accepting only the APK MIME type; any other content type
     * ends in onFailure. On success it writes every byte to localPath and then either installs or
     * just ends with a toast.
     */
    private void downloadApkFile(final String webPath, final String localPath, final boolean install) {

        if (WebAppUtils.isJellyBeanOrLater()) {
            setProgressBarIndeterminateVisibility(true);
        }

        // The notification title is the selected app's name during a build, or the tapped best
        // app's name during a carousel install.
        if (!installing) {
            WebAppUtils.showNotification(this, apps.get(selectedIndex).fields[1], getResources().getString(R.string.build_message6), 0);
        }
        else {
            WebAppUtils.showNotification(this, bestApps.get(bestAppIndex).fields[1], getResources().getString(R.string.build_message6), 0);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String[] allowedTypes = new String[]{"application/vnd.android.package-archive"};
        client.get(webPath, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable
                    throwable) {
                String message = null;
                // A 404 shows a file-missing message; any other failure shows the throwable's
                // text.
                if (statusCode == 404) {
                    message = getResources().getString(R.string.alert_file_not_exists);
                }
                else {
                    message = throwable.toString();
                }
                showMessage(message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                try {
                    fos = new FileOutputStream(localPath);
                    bos = new BufferedOutputStream(fos);
                    bos.write(binaryData);
                    bos.flush();
                    bos.close();
                    fos.close();

                    // Only prepareApkDownload and the carousel pass install true; the popup's
                    // download button only saves the file.
                    if (install) {
                        installApk(localPath);
                    }
                    else {
                        if (WebAppUtils.isJellyBeanOrLater()) {
                            setProgressBarIndeterminateVisibility(false);
                        }
                        WebAppUtils.cancelNotification(Web2App.this);
                        WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.build_message8));
                    }

                    WebAppUtils.logInfo("", "DownloadApkLoopj onSuccess: " + statusCode);

                } catch (FileNotFoundException e) {
                    showMessage(e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    showMessage(e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Used by restoreIcons to save one image per call, accepting only the listed image MIME types.
     * It has no completion callback, so the restore does not wait for downloads.
     */
    private void downloadImage(final String webPath, final String localPath) {

        AsyncHttpClient client = new AsyncHttpClient();
        String[] allowedTypes = new String[]{"image/png", "image/jpeg", "image/gif", "image/bmp", "image/tiff", "image/bpg"};
        client.get(webPath, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable
                    throwable) {
                String message = null;
                if (statusCode == 404) {
                    message = getResources().getString(R.string.alert_file_not_exists);
                }
                else {
                    message = throwable.toString();
                }
                showMessage(message);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;

                try {
                    fos = new FileOutputStream(localPath);
                    bos = new BufferedOutputStream(fos);
                    bos.write(binaryData);
                    bos.flush();
                    bos.close();
                    fos.close();

                    WebAppUtils.logInfo("", "DownloadImagesLoopj onSuccess: " + statusCode);

                } catch (FileNotFoundException e) {
                    showMessage(e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    showMessage(e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Both buttons end the activity; the update button first opens this app's store page.
     */
    private void showUpdateDialog(String message) {

        final DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.belvano.web2app"));
                startActivity(intent);
                finish();
            }
        };
        final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        dialogHelper.showTwoListenerAlert(null, message, null, null, updateListener, finishListener);
    }

    /**
     * The only button ends the activity, which leaves a blocking login error no way to continue.
     */
    private void showErrorDialog(String message) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        dialogHelper.showAlertWithListener(message, null, null, listener);
    }

    /**
     * Replaces missing image files of the selected app with a copy of the placeholder box.png and
     * stores the new paths: App_Setup images, images of non-bottom menus, and Path images of menu
     * pages. Missing page HTML is regenerated. Returns true only when nothing was missing.
     */
    private boolean cleanupMissingFiles() {

        String dirFilePath = Environment.getExternalStorageDirectory().toString() + "/DIY2App/"
                + WebAppUtils.getNickname(this) + "/Images";
        final String box = dirFilePath + "/box.png";
        // The placeholder is written from a resource to external storage on every call, so it
        // exists before any copy is made.
        WebAppUtils.copyRawResourceToFile(this, box, R.drawable.box);

        database.open();
        String query = null;
        int count = 0;
        // fields[0] must parse as a long, and for server-only rows it is the server srno, which
        // normally matches no local rows.
        long appSrno = Long.valueOf(apps.get(selectedIndex).fields[0]);

        String[] settings = {"SPLASH", "INTRO_BACK_IMAGE", "INTRO_PROFILE_IMAGE", "INTRO_BACK_IMAGE_ADD1", "INTRO_BACK_IMAGE_ADD2"};
        for (int i = 0; i < settings.length; i++) {
            query = "Select setup_value From App_Setup Where app_srno = " + appSrno + " and setup_name = '" + settings[i] + "'";
            Cursor setupCursor = database.rawAppSettingQuery(query);
            int numRows = setupCursor.getCount();
            if (numRows > 0) {
                setupCursor.moveToFirst();
                String path = setupCursor.getString(0);
                if (path != null && !"".equals(path)) {
                    if (!new File(path).exists()) {

                        String file = WebAppUtils
                                .copyFileToDiyImages(this, box, path);
                        if (file != null) {
                            String sql = "Update App_Setup Set setup_value = '" + file
                                    + "' Where app_srno = " + appSrno + " and " + " " +
                                    "setup_name = " + "'" + settings[i] + "'";
                            database.execSql(sql);
                        }

                        // A missing file counts even when the placeholder copy returns null.
                        count++;
                    }
                }
            }
            setupCursor.close();
        }

        query = "Select setup_value, setup_srno, contents_srno From Contents_Setup " + "Where app_srno = " + appSrno + " and contents_srno = " + WebAppUtils.getContentsSrno(Web2App.this) + " " + " and " + "setup_name = 'Menu' order by setup_order";
        Cursor menuCursor = database.rawContentsSettingQuery(query);
        int numRows = menuCursor.getCount();

        if (numRows > 0) {
            menuCursor.moveToFirst();
            for (int i = 0; i < numRows; i++) {
                String setupValue = menuCursor.getString(0);
                int setupSrno = menuCursor.getInt(1);
                int contentSrno = menuCursor.getInt(2);
                if (setupValue != null && !"".equals(setupValue)) {
                    String[] values = setupValue.split("!!");
                    if (values[0] != null && !"".equals(values[0])) {
                        // Only menus for which isNotBottomButton(values[1]) holds have their image
                        // file checked.
                        if (WebAppUtils.isNotBottomButton(values[1])) {
                            String path = values[0];
                            if (!new File(path).exists()) {

                                String file = WebAppUtils
                                        .copyFileToDiyImages(this, box, path);

                                if (file != null) {
                                    String modifiedString = file;
                                    // The other "!!" parts are added back unchanged, so
                                    // "old.png!!Home!!url" becomes "<copy>!!Home!!url".
                                    for (int j = 1; j < values.length; j++) {
                                        modifiedString += "!!" + values[j];
                                    }
                                    String sql = "Update Contents_Setup Set setup_value = '"
                                            + modifiedString + "' Where app_srno = " + appSrno
                                            + " " + "and setup_srno = "
                                            + setupSrno + " and " + "contents_srno = "
                                            + contentSrno;
                                    database.execSql(sql);
                                }

                                count++;
                            }
                        }
                    }

                    // A fourth part is a page srno. Long.valueOf throws NumberFormatException for
                    // anything that is not a number.
                    if (values.length > 3) {
                        String pageSrno = values[3];
                        if (pageSrno != null && !"".equals(pageSrno)) {
                            long pagesSrno = Long.valueOf(values[3]);
                            query = "Select pages_filename From Pages Where app_srno = "
                                    + appSrno + " " + "and " + "pages_srno = " + values[3];
                            Cursor pageCursor = database.rawAppSettingQuery(query);
                            if (pageCursor.getCount() > 0) {
                                pageCursor.moveToFirst();
                                String pageFile = pageCursor.getString(0);
                                // A missing page file is regenerated instead of replaced with the
                                // placeholder, and it does not count toward the result.
                                if (!new File(pageFile).exists()) {
                                    String pageName = WebAppUtils.generatePageHtml(this, appSrno, pagesSrno);
                                    if (pageName != null) {
                                        String sql = "Update Pages Set pages_filename = '"
                                                + pageName + "' Where app_srno = " + appSrno + " and pages_srno = " + pagesSrno;
                                        database.execSql(sql);
                                    }
                                }
                            }
                            pageCursor.close();

                            query = "Select setup_value, para_srno From Para_Setup Where app_srno = " + appSrno + " and pages_srno = "
                                    + values[3] + " and setup_name = 'Path'";

                            Cursor paraCursor = database.rawContentsSettingQuery(query);
                            int paraCount = paraCursor.getCount();

                            if (paraCount > 0) {
                                paraCursor.moveToFirst();
                                for (int j = 0; j < paraCount; j++) {
                                    String paraPath = paraCursor.getString(0);
                                    int paraSrno = paraCursor.getInt(1);

                                    if (paraPath != null && !"".equals(paraPath)) {
                                        if (!new File(paraPath).exists()) {
                                            String file = WebAppUtils.copyFileToDiyImages(this,
                                                    box, paraPath);

                                            if (file != null) {
                                                String sql =
                                                        "Update Para_Setup Set setup_value = '" +
                                                                file + "' Where app_srno = " + appSrno + " " +
                                                                "and pages_srno = " + pagesSrno + " and para_srno = " + paraSrno + " and setup_name = 'Path' ";
                                                database.execSql(sql);
                                            }
                                            count++;
                                        }
                                    }
                                    paraCursor.moveToNext();
                                }
                            }
                            paraCursor.close();
                        }
                    }
                }
                menuCursor.moveToNext();
            }
        }
        menuCursor.close();

        database.close();

        return count <= 0;
    }

    /**
     * Reads the first signing certificate of an installed package and keeps only the CN, O and OU
     * parts of its RFC 1779 subject, joined by ", ". Returns "" when the package is not installed
     * or the certificate cannot be parsed. "CN=A, OU=B, O=C, L=D" gives "CN=A, OU=B, O=C".
     */
    private String getCertificateSubject(String packageName) {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] sig = packageInfo.signatures;
            final byte[] rawCert = sig[0].toByteArray();
            InputStream certStream = new ByteArrayInputStream(rawCert);

            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate
                        (certStream);
                X500Principal principal = x509Cert.getSubjectX500Principal();
                // Then get the RFC1779 string
                final String rfc1779 = principal.getName("RFC1779");
                final String[] split = rfc1779.split(", ");
                StringBuffer sb = new StringBuffer();
                for (String s : split){
                    String str = s;
                    if (str.startsWith("CN=") ||  str.startsWith("O=") || str.startsWith("OU=")){
                        if (sb.length() > 0){
                            sb.append(", ");
                        }
                        sb.append(str.trim());
                    }
                }
                return sb.toString();

            } catch (CertificateException e) {
                e.printStackTrace();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Builds the local path of a restored image under external storage, in
	 * DIY2App/<nickname>/Icon. kind 1 names an icon by timestamp, kinds 2 to 7 name setup images
	 * by srno, and any other kind gives contents_<srno>_<subSrno>. The extension comes from the
	 * remote name and defaults to png; kind 9, srno 5, subSrno 2 and "a.jpg" give
	 * ".../contents_5_2.jpg".
	 */
	public String iconPath(String filename, long srno, long subSrno, int kind)
	{
		String foldername = Environment.getExternalStorageDirectory().toString() + "/DIY2App/" + WebAppUtils.getNickname(this) + "/Icon"; 
		String ext;

		int dot = filename.lastIndexOf(".");
		int len = filename.length();
		if (dot == -1)
			ext = "png";
		else
			ext = filename.substring(dot + 1, len);
		
		if (kind == 1)
		{
			filename = foldername + "/icon_" + WebAppUtils.formatDateTime(System.currentTimeMillis(), "yyyyMMddHHmmss") + "." + ext;
		}
		else if (kind == 2)
		{
			filename = foldername + "/splash_" + String.valueOf(srno) + "." + ext;
		}
		else if (kind == 3)
		{
			filename = foldername + "/intro_bg_" + String.valueOf(srno) + "." + ext;
		}
		else if (kind == 4)
		{
			filename = foldername + "/intro_bg_add1_" + String.valueOf(srno) + "." + ext;
		}
		else if (kind == 5)
		{
			filename = foldername + "/intro_bg_add2_" + String.valueOf(srno) + "." + ext;
		}
		else if (kind == 6)
		{
			filename = foldername + "/intro_profile_" + String.valueOf(srno) + "." + ext;
		}
		else if (kind == 7)
		{
			filename = foldername + "/menu_all_icon_" + String.valueOf(srno) + "." + ext;
		}
		else
		{
			filename = foldername + "/contents_" + String.valueOf(srno) + "_" + String.valueOf(subSrno) + "." + ext;
		}
		return filename;
	}
	// Queues a remote file name and its local destination path for restoreIcons().
	public void addIconPair(String name, String localPath)
	{
		StringPair pair = new StringPair();
		pair.values[0] = name;
		pair.values[1] = localPath;
		iconDownloads.add(pair);
	}
	/**
	 * Inserts each exported App row under its server srno, reading the text "null" as "". Returns
	 * the local app_srno of the last row inserted, or 0 when none was. The app icon gets a new
	 * local path and is queued for download.
	 */
	public long restoreApps(JSONArray apps)
	{
		long appSrno = 0;
		
		for(int i = 0; i < apps.length(); i++)
		{
			try {
				JSONObject rec = apps.getJSONObject(i);
				String fields = "APP_SRNO,APP_NAME,APP_ENG_NAME,APP_ICON,APP_STATUS,APP_CREATE_DATE,APP_DOWNLOAD_NO,USER_SRNO,MAKER_NAME,MAKER_EMAIL,MAKER_TEL,MAKER_DESC,MAKER_WEBSITE,APP_LOCATION,APP_SHAREABLE_URL,APP_DEPLOYMENT,MARKET_CLASS,HOME_URL";
				String flist[] = fields.split(",");
				String [] sfields = new String[flist.length];
				for(int j = 0; j < flist.length; j++)
				{
					// getString throws JSONException for a missing key, which skips the whole
					// record.
					if (rec.getString(flist[j]) != null)
					{
						sfields[j] = rec.getString(flist[j]);
						if ("null".equals(sfields[j]))
							sfields[j] = "";
						if ("APP_ICON".equals(flist[j]))
						{
							if (sfields[j] != null && !"".equals(sfields[j]))
							{
								// The queue is cleared here because restoreApps runs first in a
								// restore, which drops entries left from an earlier restore. kind
								// 1 names by timestamp, so appSrno is not needed yet.
								iconDownloads.clear();
								String iconfile = sfields[j];
								sfields[j] = iconPath(sfields[j], appSrno, 0, 1);
								addIconPair(iconfile, sfields[j]);
							}
						}
						
						
					}
					else
						sfields[j] = "";
				}
				// Records without APP_SRNO are skipped, and a non-numeric one throws
				// NumberFormatException.
				if (sfields[0] == null || "".equals(sfields[0]))
					continue;
				
				int sno = Integer.valueOf(sfields[0]);
				appSrno = database.insertApp(sfields[1], sfields[2], sfields[3], sfields[4], sfields[5], sno);
				// MAKER_NAME,MAKER_EMAIL,MAKER_TEL,MAKER_DESC,MAKER_WEBSITE,MARKET_CLASS,HOME_URL
				database.updateMakerInfo(appSrno, sfields[8], sfields[9], sfields[10], sfields[11], sfields[12], sfields[16], sfields[17]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return appSrno;
	}
	/**
	 * Inserts each App_Setup row for the new local app. Each of the six image settings gets a
	 * local path of its kind (2 to 7) and is queued for download; default settings are then added
	 * for the app.
	 */
	public void restoreAppSetups(long appSrno, JSONArray setups)
	{
		for(int i = 0; i < setups.length(); i++)
		{
			try {
				JSONObject rec = setups.getJSONObject(i);
				String fields = "SETUP_SRNO,SETUP_NAME,SETUP_VALUE,APP_SRNO,USER_SRNO";
				String flist[] = fields.split(",");
				String [] sfields = new String[flist.length];
				for(int j = 0; j < flist.length; j++)
				{
					if (rec.getString(flist[j]) != null)
					{
						sfields[j] = rec.getString(flist[j]);
						if ("null".equals(sfields[j]))
							sfields[j] = "";
					}
					else
						sfields[j] = "";
					
				}
				// The setup name picks the iconPath kind; an empty value is stored as "" with no
				// download.
				if ("SPLASH".equals(sfields[1]))
				{
					if (sfields[2] != null && !"".equals(sfields[2]))
					{
						String iconfile = sfields[2];
						sfields[2] = iconPath(sfields[2], appSrno, 0, 2);
						addIconPair(iconfile, sfields[2]);
					}
				}
				if ("INTRO_BACK_IMAGE".equals(sfields[1]))
				{
					if (sfields[2] != null && !"".equals(sfields[2]))
					{
						String iconfile = sfields[2];
						sfields[2] = iconPath(sfields[2], appSrno, 0, 3);
						addIconPair(iconfile, sfields[2]);
					}
				}
				if ("INTRO_BACK_IMAGE_ADD1".equals(sfields[1]))
				{
					if (sfields[2] != null && !"".equals(sfields[2]))
					{
						String iconfile = sfields[2];
						sfields[2] = iconPath(sfields[2], appSrno, 0, 4);
						addIconPair(iconfile, sfields[2]);
					}
				}
				if ("INTRO_BACK_IMAGE_ADD2".equals(sfields[1]))
				{
					if (sfields[2] != null && !"".equals(sfields[2]))
					{
						String iconfile = sfields[2];
						sfields[2] = iconPath(sfields[2], appSrno, 0, 5);
						addIconPair(iconfile, sfields[2]);
					}
				}
				if ("INTRO_PROFILE_IMAGE".equals(sfields[1]))
				{
					if (sfields[2] != null && !"".equals(sfields[2]))
					{
						String iconfile = sfields[2];
						sfields[2] = iconPath(sfields[2], appSrno, 0, 6);
						addIconPair(iconfile, sfields[2]);
					}
				}
				if ("MENU_ALL_ICON".equals(sfields[1]))
				{
					if (sfields[2] != null && !"".equals(sfields[2]))
					{
						String iconfile = sfields[2];
						sfields[2] = iconPath(sfields[2], appSrno, 0, 7);
						addIconPair(iconfile, sfields[2]);
					}
				}

				if (sfields[0] == null || "".equals(sfields[0]))
					continue;
				int sno = Integer.valueOf(sfields[0]);
				database.insertAppSetting(sno, appSrno, sfields[1], sfields[2]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 추가 설정 설정.
		database.insertDefaultAppSettings(appSrno);
	}
	/**
	 * Links the new local app to each exported contents srno. These values are not checked for the
	 * text "null".
	 */
	public void restoreContents(long appSrno, JSONArray contents)
	{
		for(int i = 0; i < contents.length(); i++)
		{
			try {
				JSONObject rec = contents.getJSONObject(i);
				String fields = "CONTENTS_SRNO,APP_SRNO,USER_SRNO";
				String flist[] = fields.split(",");
				String [] sfields = new String[flist.length];
				for(int j = 0; j < flist.length; j++)
				{
					if (rec.getString(flist[j]) != null)
					{
						sfields[j] = rec.getString(flist[j]);
					}
					else
						sfields[j] = "";
				}
				if (sfields[0] == null || "".equals(sfields[0]))
					continue;
				int sno = Integer.valueOf(sfields[0]);
				database.insertUseContents(appSrno, sno);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Inserts each Contents_Setup row. Each custom menu image is renamed to a local
	 * contents_<appSrno>_<n> path, numbered by iconIndex, and queued. Built-in icon names keep
	 * their value. Returns the number of custom icons plus 7, so 3 custom icons return 10.
	 */
	public int restoreMenuSetups(long appSrno, JSONArray setups)
	{
		int iconIndex = 0;
		for(int i = 0; i < setups.length(); i++)
		{
			try {
				JSONObject rec = setups.getJSONObject(i);
				String fields = "SETUP_SRNO,SETUP_NAME,SETUP_VALUE,CONTENTS_SRNO,APP_SRNO,USER_SRNO,SETUP_ORDER,SETUP_DEGREE";
				String flist[] = fields.split(",");
				String [] sfields = new String[flist.length];
				for(int j = 0; j < flist.length; j++)
				{
					if (rec.getString(flist[j]) != null)
					{
						sfields[j] = rec.getString(flist[j]);
						if ("null".equals(sfields[j]))
							sfields[j] = "";
						// Only SETUP_VALUE is rewritten; the `continue` below skips just this
						// field for built-in icons, and the record is still inserted.
						if (flist[j].equals("SETUP_VALUE"))
						{
							if (sfields[j] != null && !"".equals(sfields[j]))
							{
								String sinfos[] = sfields[j].split("!!");
								// Built-in menu icons are not downloaded
								if (sinfos[0] == null || "".equals(sinfos[0]) || 
									"ic_menu_option".equals(sinfos[0]) || "ic_menu_all".equals(sinfos[0]) ||
									"ic_menu_finish".equals(sinfos[0]) || "ic_menu_publisher".equals(sinfos[0]) ||
									"ic_menu_home".equals(sinfos[0]))
									continue;

								String iconfile = sinfos[0];
								sinfos[0] = iconPath(sinfos[0], appSrno, iconIndex, 9);
								
								// Rebuilds the value with exactly four parts, padding missing ones
								// with empty parts: "x.png!!Home" becomes "<local>!!Home!!!!".
								sfields[j] = sinfos[0] + "!!" + sinfos[1];
								addIconPair(iconfile, sinfos[0]);
								
								if (sinfos.length > 2)
								{
									sfields[j] = sfields[j] + "!!" + sinfos[2];
								}
								else
									sfields[j] = sfields[j] + "!!";
								if (sinfos.length > 3)
								{
									sfields[j] = sfields[j] + "!!" + sinfos[3];
								}
								else
									sfields[j] = sfields[j] + "!!";
								iconIndex++;
							}
							
						}
						
					}
					else
						sfields[j] = "";
				}
				if (sfields[0] == null || "".equals(sfields[0]))
					continue;
				// SETUP_SRNO, CONTENTS_SRNO, SETUP_ORDER and SETUP_DEGREE must be numeric, or
				// NumberFormatException is thrown.
				int sno = Integer.valueOf(sfields[0]);
				int cno = Integer.valueOf(sfields[3]);
				int order = Integer.valueOf(sfields[6]);
				int degree = Integer.valueOf(sfields[7]);
				database.insertContentsSetting(sno, appSrno, cno, sfields[1], sfields[2], order, degree);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		iconIndex += 7;
		return iconIndex;
	}
	/**
	 * Page file names are not taken from the export. Each page gets the local HTML path for its
	 * srno, and single quotes in its name are doubled for the SQL text.
	 */
	public void restorePages(long appSrno, JSONArray pages)
	{
		for(int i = 0; i < pages.length(); i++)
		{
			try {
				JSONObject rec = pages.getJSONObject(i);
				String fields = "PAGES_SRNO,PAGES_NAME,PAGES_FILENAME,APP_SRNO,USER_SRNO";
				String flist[] = fields.split(",");
				String [] sfields = new String[flist.length];
				for(int j = 0; j < flist.length; j++)
				{
					if (rec.getString(flist[j]) != null)
					{
						sfields[j] = rec.getString(flist[j]);
						if ("null".equals(sfields[j]))
							sfields[j] = "";
					}
					else
						sfields[j] = "";
				}
				if (sfields[0] == null || "".equals(sfields[0]))
					continue;

				sfields[2] = WebAppUtils.getHtmlFilePath(this, appSrno, Integer.valueOf(sfields[0]).intValue());
				String q = "Insert into Pages (pages_srno, app_srno, pages_name, pages_filename) values (" + sfields[0] + ", " + appSrno + ", '" + sfields[1].replace("'", "''") + "', '" + sfields[2] + "')";
				database.execSql(q);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * sqlNumber normalises each numeric column; a blank or non-numeric value throws
	 * NumberFormatException, and only that paragraph is skipped.
	 */
	public void restoreParagraphs(long appSrno, JSONArray paras)
	{
		for(int i = 0; i < paras.length(); i++)
		{
			try {
				JSONObject rec = paras.getJSONObject(i);
				String fields = "PARA_SRNO,PARA_TYPE,PARA_ORDER,PAGES_SRNO,APP_SRNO,USER_SRNO";
				String flist[] = fields.split(",");
				String [] sfields = new String[flist.length];
				for(int j = 0; j < flist.length; j++)
				{
					if (rec.getString(flist[j]) != null)
					{
						sfields[j] = rec.getString(flist[j]);
						if ("null".equals(sfields[j]))
							sfields[j] = "";
					}
					else
						sfields[j] = "";
				}
				if (sfields[0] == null || "".equals(sfields[0]))
					continue;

				String q = "Insert into Paragraph (para_srno, pages_srno, app_srno, para_type, para_order) values (" + sqlNumber(sfields[0]) + ", " + sqlNumber(sfields[3]) + ", " + String.valueOf(appSrno) + ", " + sqlNumber(sfields[1]) + ", " + sqlNumber(sfields[2]) + ")";
				database.execSql(q);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Inserts each Para_Setup row for the new app. Each Path setup gets the local image path of
	 * its page and is queued for download. Returns iconIdx plus the number of Path rows.
	 */
	public int restoreParaSetups(long appSrno, JSONArray setups, int iconIdx)
	{

		for(int i = 0; i < setups.length(); i++)
		{
			try {
				JSONObject rec = setups.getJSONObject(i);
				String fields = "SETUP_SRNO,SETUP_TYPE,SETUP_NAME,PARA_SRNO,PAGES_SRNO,APP_SRNO,USER_SRNO,SETUP_VALUE,SETUP_ORDER";
				String flist[] = fields.split(",");
				String [] sfields = new String[flist.length];
				for(int j = 0; j < flist.length; j++)
				{
					if (rec.getString(flist[j]) != null)
					{
						sfields[j] = rec.getString(flist[j]);
						if ("null".equals(sfields[j]))
							sfields[j] = "";
					}
					else
						sfields[j] = "";
				}
				if (sfields[2] != null && "Path".equals(sfields[2]))
				{
					int pagesSrno = Integer.valueOf(sfields[4]);
					String imagefile = sfields[7];
					sfields[7] = WebAppUtils.getHtmlImageFilePath(this, appSrno, pagesSrno);
					addIconPair(imagefile, sfields[7]);
					iconIdx++;
				}
				if (sfields[0] == null || "".equals(sfields[0]))
					continue;

				String q = "Insert into Para_Setup (setup_srno, para_srno, pages_srno, app_srno, setup_name, setup_type, setup_value, setup_order) values (" + 
							sqlNumber(sfields[0]) + ", " + sqlNumber(sfields[3]) + ", " + sqlNumber(sfields[4]) + ", " + String.valueOf(appSrno) + ", '" + sfields[2].replace("'", "''") + "', '" + sfields[1].replace("'", "''") + "', '" + sfields[7].replace("'", "''") + "', " + sqlNumber(sfields[8]) + " )";
				database.execSql(q);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return iconIdx;
	}

	/**
	 * Parses and reprints a whole number, so " 007 " becomes "7" and only digits, with an optional
	 * sign, reach the SQL text.
	 */
	private static String sqlNumber(String value)
	{
		return String.valueOf(Long.parseLong(value.trim()));
	}

	/**
	 * Sets the bar to 70%, then after 500 ms starts every queued download and reports completion
	 * at once. The images finish downloading in the background.
	 */
	public void restoreIcons()
	{
		progressBar.setProgress(70);
		final Runnable r = new Runnable() {
	        @Override
	        public void run() 
	        {
				for(int i = 0; i < iconDownloads.size(); i++)
				{
					WebAppUtils.logInfo("", "RestoreIcon(" + i + "): " + WebAppUtils.getBaseUrl(Web2App.this) + iconDownloads.get(i).values[0] + "/" + iconDownloads.get(i).values[1]);
					if (iconDownloads.get(i).values[0] != null && !"".equals(iconDownloads.get(i).values[0]))
						if (iconDownloads.get(i).values[1] != null && !"".equals(iconDownloads.get(i).values[1]))
							downloadImage(WebAppUtils.getBaseUrl(Web2App.this) + iconDownloads.get(i).values[0], iconDownloads.get(i).values[1]);
				}
				progressBar.setProgress(100);
				
				DialogInterface.OnClickListener postButton = new DialogInterface.OnClickListener(){
		        	@Override public void onClick(DialogInterface v, int buttonId) 
		        	{						
						dialog.dismiss();
						apps.clear();
						postRunMessage();
		        	}
		        };
				
				String message = getResources().getString(R.string.build_message8);
				dialogHelper.showAlertNotCancelable(message, null, null, postButton);
	        }
	    };
	   
		
		Handler handler = new Handler();
		handler.postDelayed(r, 500);
		
	}

	/**
	 * Clears the cached lists on a configuration change the activity handles itself; nothing here
	 * reloads them.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    apps.clear();
		bestApps.clear();
		buildItems.clear();
		items.clear();

	}
	

	/**
	 * Deletes the cached APK of the selected row, then reopens the build dialog: rebuild (2) for
	 * server-only rows, otherwise a full build (1).
	 */
	public void removeApkAndRetry()
	{
		
		String apkName = apps.get(selectedIndex).fields[2] + "_" + apps.get(selectedIndex).fields[6] + ".apk";
		String path = WebAppUtils.getAppDataDirectory(this) + "/apk";
		String fName = path + "/" + apkName;
		
		File apkFile = new File(fName);
		if (apkFile.exists())
			apkFile.delete();
		showBuildDialog("N".equals(apps.get(selectedIndex).fields[7]) ? 2 : 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
		case 10:
			if (resultCode==RESULT_OK)
			{
				// A non-empty "update" extra means the settings screen hit a login error. EXC00209
				// and EXC00212 get their dialogs and the list is not reloaded. A missing extra
				// reads as null and also takes this branch.
				String errMessage = data.getStringExtra("update");
				if (!"".equals(errMessage))
				{
					String errorCode = data.getStringExtra("error_code");
					if ("EXC00209".equals(errorCode))
						showUpdateDialog(errMessage);
					else
					if ("EXC00212".equals(errorCode))
						showErrorDialog(errMessage);
					break;
				}
				// Reloads after 300 ms, but only once the best-app reply has moved buildState away
				// from "YES".
				Runnable aRunnable = new Runnable() {
			        @Override
			        public void run() {
						if (!"YES".equals(buildState))
						{
							apps.clear();
							postRunMessage();
						}
			        }
			    };
				Handler aHandler = new Handler();
				aHandler.postDelayed(aRunnable, 300);
			}
			break;
		case 11:
			if (resultCode==RESULT_OK)
			{
				Runnable aRunnable = new Runnable() {
			        @Override
			        public void run() {
						if (!"YES".equals(buildState))
						{
							apps.clear();
							postRunMessage();
						}
						WebAppUtils.logInfo("", String.format("onActivityResult: arrAppList.clear %d / Working: [%s] ", apps.size(), buildState));
			        }
			    };
				Handler aHandler = new Handler();
				aHandler.postDelayed(aRunnable, 300);
			}
			break;
		case 13:
			if (resultCode==RESULT_OK)
			{
				// Ad removal bought: fields[9] is set at once, the row redrawn and the build
				// dialog reopened through removeApkAndRetry.
				String item_code = data.getStringExtra("item_code");
				if ("am_wa_02".equals(item_code))
				{
					apps.get(selectedIndex).fields[9] = "Y";
					if (!"".equals(item_code))
					{
						runOnUiThread(new Runnable(){
						    @Override
						    public void run() {
						    	adapter.replaceItems(apps);
						    	removeApkAndRetry();
						    }
						});
					}
					PushHelper.sendPushToAdmin(this, "광고제거 인앱결제(" + item_code + ")가 발생했습니다.");
				}
			}
			break;
		case 14:
			if (resultCode==RESULT_OK)
			{
				// Signing bought: fields[10] is set, and the same redraw and rebuild follow.
				String item_code = data.getStringExtra("item_code");
				if ("am_wa_03".equals(item_code))
				{
					apps.get(selectedIndex).fields[10] = "Y";
					if (!"".equals(item_code))
					{
						runOnUiThread(new Runnable(){
						    @Override
						    public void run() {
						    	adapter.replaceItems(apps);
						    	removeApkAndRetry();
						    }
						});
					}
					PushHelper.sendPushToAdmin(this, "APK 서명하기 인앱결제("+ item_code + ")가 발생했습니다.");
				}
			}
			break;
		case 15:
			if (resultCode==RESULT_OK)
			{
				// fields[15] is set and the row redrawn, with no rebuild.
				String item_code = data.getStringExtra("item_code");
				if ("am_wa_12".equals(item_code))
				{
					apps.get(selectedIndex).fields[15] = "Y";
					if (!"".equals(item_code))
					{
						runOnUiThread(new Runnable(){
						    @Override
						    public void run() {
						    	adapter.replaceItems(apps);
						    }
						});
					}
				}
			}
			break;
		case 16:
			if (resultCode==RESULT_OK)
			{
				// fields[16] is set and the row redrawn, with no rebuild.
				String item_code = data.getStringExtra("item_code");
				if ("am_wa_13".equals(item_code))
				{
					apps.get(selectedIndex).fields[16] = "Y";
					if (!"".equals(item_code))
					{
						runOnUiThread(new Runnable(){
						    @Override
						    public void run() {
						    	adapter.replaceItems(apps);
						    }
						});
					}
					PushHelper.sendPushToAdmin(this, "광고수익얻기 인앱결제(" + item_code + ")가 발생했습니다.");
				}
			}
			break;
		case 17:
			if (resultCode==RESULT_OK)
			{
				// Any of the three market items sets fields[14] to "Y", which enables the update
				// button.
				String item_code = data.getStringExtra("item_code");
				if ("am_wa_04".equals(item_code) || "am_wa_05".equals(item_code) || "am_wa_06".equals(item_code))
				{
					apps.get(selectedIndex).fields[14] = "Y";
					if (!"".equals(item_code))
					{
						runOnUiThread(new Runnable(){
						    @Override
						    public void run() {
						    	adapter.replaceItems(apps);
						    }
						});
					}
					PushHelper.sendPushToAdmin(this, "마켓등록 인앱결제(" + item_code + ")가 발생했습니다.");
				}
			}
			break;
		}
	}

    /**
     * Shows HelpPopup until its start button has been pressed for this app version. Whether or not
     * it was pressed, login or list loading follows when the popup closes.
     */
    private void showAgreementThenCheck() {
        boolean checkUpdate = "Y".equals(WebAppUtils.loadVersionedValue(this)) ? true : false;
        if (!checkUpdate) {
            final HelpPopup popup = new HelpPopup(this);
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            popup.getWindow().setBackgroundDrawable(d);
            popup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (popup.isStartPressed()) {
                        WebAppUtils.markVersionChecked(Web2App.this);
                    }
                    checkAccessToken();
                }
            });
            popup.show();
        } else {
            checkAccessToken();
        }
    }

    /**
     * Auto-login or an existing Facebook token triggers a login request, whose reply 102 reloads
     * the list; otherwise the list is loaded from the local database at once.
     */
    private void checkAccessToken() {
        accessToken = AccessToken.getCurrentAccessToken();
        boolean autoLogin = "Y".equals(userInfo.getAutoLogin()) ? true : false;
        if (autoLogin || accessToken != null) {
            sendLoginRequest();
        } else {
            apps.clear();
            postRunMessage();
        }
    }

    /**
     * Builds an Open Graph story on a worker thread. The image comes from the server when
     * params[5] starts with /upload, and is otherwise decoded from the local path. The URL
     * properties are added only when params[3] is a real link, and the share dialog opens on the
     * UI thread.
     */
    private void shareToFacebook(String[] values) {
        WebAppUtils.showToast(this, getResources().getString(R.string.build_message18));

        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            private ImageLoader imageLoader;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                imageLoader = new ImageLoader(Web2App.this);
            }

            @Override
            protected Void doInBackground(String... params) {
                return shareInBackground(params);
            }

            protected void onShareComplete(Void result) {

            }

            @Override
            protected void onPostExecute(Void result) {
                onShareComplete(result);
            }
            
            protected Void shareInBackground(String... params) {
        		SharePhoto photo = null;
        		if (params[5] != null && !"".equals(params[5])) {
        			if (params[5].startsWith("/upload")) {
            			String imageUrl = WebAppUtils.getBaseUrl(Web2App.this) + params[5];
            			Bitmap bitmap = imageLoader.getBitmap(imageUrl);
            			photo = new SharePhoto.Builder()
    		           		.setBitmap(bitmap)
    		           		.build();
            		} else {
            			String imagePath = params[5];
            			int targetW = WebAppUtils.getImageWidth(imagePath);
            			int targetH = WebAppUtils.getImageHeight(imagePath);
            			Bitmap bitmap = WebAppUtils.decodeSampledFile(imagePath, targetW, targetH);
            			photo = new SharePhoto.Builder()
		           			.setBitmap(bitmap)
		           			.build();
            		}
        		}
        		
        		ShareOpenGraphObject.Builder objectBuilder = new ShareOpenGraphObject.Builder();
        		objectBuilder.putString("og:type", "ib_webapk:app");
        		objectBuilder.putString("og:title", params[0] + "\n");
        		objectBuilder.putString("og:description", params[4] + "\n");
        		if (params[3] != null && !"null".equals(params[3])) {
        			objectBuilder.putString("og:url", params[3]);
        		}
        		if (photo != null) {
        			objectBuilder.putPhoto("og:image", photo);
        		}
        		objectBuilder.putString("ib_webapk:app_name", params[0] + "\n");
        		if (params[3] != null && !"null".equals(params[3])) {
        			objectBuilder.putString("ib_webapk:app_download_url", params[3] + "\n");
        		}
        		ShareOpenGraphObject object = objectBuilder.build();
        		
        		ShareOpenGraphAction.Builder actionBuilder = new ShareOpenGraphAction.Builder()
        			.setActionType("ib_webapk:introduce")
        			.putObject("ib_webapk:app", object);
        		ShareOpenGraphAction action = actionBuilder.build();
        		
        		ShareOpenGraphContent.Builder builder = new ShareOpenGraphContent.Builder()
				    .setPreviewPropertyName("ib_webapk:app")
				    .setAction(action);
        		
        		final ShareOpenGraphContent content = builder.build();
        		// dialogs can only be made on the UI thread, not on this task's worker thread
        		runOnUiThread(new Runnable() {
        			@Override
        			public void run() {
        				ShareDialog shareDialog = new ShareDialog(Web2App.this);
        				shareDialog.show(content);
        			}
        		});
        		return null;
        	}
        };
        task.execute(values[0], values[1], values[2], values[3], values[4], values[5]);
    }
    
    /**
     * Posts to the user's photos when an icon bitmap loads, or to the feed otherwise. The message
     * holds name, package and version and the link is the share URL; the result text is shown as a
     * toast.
     */
    private void postToFacebookFeed() {
    	AsyncTask<Integer, Void, String> task = new AsyncTask<Integer, Void, String>() {

    		private ImageLoader imageLoader;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                imageLoader = new ImageLoader(Web2App.this);
            }

            @Override
            protected String doInBackground(Integer... params) {
            	return postInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
            	showPostResult(result);
            }

            protected String postInBackground(Integer... params) {
            	Bitmap bitmap = null;
                String description = null;
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                description = apps.get(selectedIndex).fields[1];
                // Server-only rows load the icon from the server, and rows with a local copy
                // decode it from the device.
                if ("N".equals(apps.get(selectedIndex).fields[7])) {
                	String imageUrl = WebAppUtils.getBaseUrl(Web2App.this) + apps.get(selectedIndex).fields[4];
                    bitmap = imageLoader.getBitmap(imageUrl);
                } else {
                	String imagePath = apps.get(selectedIndex).fields[4];
                	bitmap = WebAppUtils.decodeSampledFile(imagePath, 144, 144);
                }
                GraphRequest request;
                if (bitmap != null) {
                    request = GraphRequest.newUploadPhotoRequest(accessToken, "me/photos", bitmap, description, null, null);
                } else {
                    request = GraphRequest.newPostRequest(accessToken, "me/feed", null, null);
                }
                Bundle extras = request.getParameters();
                String messageBody = "앱명칭: " + apps.get(selectedIndex).fields[1] + "\n";
                messageBody += "팩키지명: " + apps.get(selectedIndex).fields[2] + "\n";
                messageBody += "버젼: " + apps.get(selectedIndex).fields[6] + "\n";
                extras.putString("message", messageBody);
                extras.putString("link", apps.get(selectedIndex).fields[12]);
                request.setParameters(extras);
                String message = null;
                GraphResponse response = request.executeAndWait();
                FacebookRequestError error = response.getError();
                if (error != null) {
                    message = "오류: " + error.getErrorMessage();
                    WebAppUtils.logInfo("", message);
                } else {
                    message = "페이스북으로 포스팅 되었습니다.";
                }
                // Recycled only after executeAndWait has returned, so the upload has finished with
                // it.
                if (bitmap != null) {
                	bitmap.recycle();
                }
                return message;
            }

            protected void showPostResult(String result) {
            	WebAppUtils.showToast(Web2App.this, result);
            }
		};
    	task.execute();
    }

    /**
     * Pager over bestApps, three apps per page. Each slot opens the install prompt for its index.
     */
    private class AppListView extends PagerAdapter {
        private ImageLoader imageLoader;
        private Context context;

        public AppListView(Context context) {
            this.context = context;
            imageLoader = new ImageLoader(context);
        }

        // Three best apps are shown on each page
        @Override
        public int getCount() {
            // Number of pages, rounded up: 7 apps give 7 / 3 = 2 plus 1 for the remainder, so 3
            // pages.
            int count = bestApps.size() / 3;
            int remainder = bestApps.size() % 3;
            if (remainder > 0) {
                count++;
            }
            return count;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public Object instantiateItem(View v, int position) {
            LayoutInflater inf = getLayoutInflater();
            View view = inf.inflate(R.layout.web_app_pager, null);
            // Index of the first app on this page: page 2 starts at bestApps[6].
            final int pos = position * 3;

            LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.layoutBestApp1);
            layout1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBestAppClick(pos);
                }
            });

            TextView textView = (TextView) view.findViewById(R.id.tvAppName1);
            textView.setText(bestApps.get(pos).fields[1]);
            textView.setSelected(true);
            ImageView imageView = (ImageView) view.findViewById(R.id.ivLogo1);
            imageLoader.displayImage(WebAppUtils.getBaseUrl(context) + bestApps.get(pos).fields[4], imageView);
            LinearLayout layout2 = (LinearLayout) view.findViewById(R.id.layoutBestApp2);
            // Slots 2 and 3 are hidden on a short last page; with 7 apps, page 2 shows slot 1
            // only.
            if (bestApps.size() > pos + 1) {
                layout2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBestAppClick(pos + 1);
                    }
                });
                textView = (TextView) view.findViewById(R.id.tvAppName2);
                textView.setText(bestApps.get(pos + 1).fields[1]);
                textView.setSelected(true);
                imageView = (ImageView) view.findViewById(R.id.ivLogo2);
                imageLoader.displayImage(WebAppUtils.getBaseUrl(context) + bestApps.get(pos + 1).fields[4], imageView);
            } else {
                layout2.setVisibility(View.INVISIBLE);
            }
            LinearLayout layout3 = (LinearLayout) view.findViewById(R.id.layoutBestApp3);
            if (bestApps.size() > pos + 2) {
                layout3.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBestAppClick(pos + 2);
                    }
                });
                textView = (TextView) view.findViewById(R.id.tvAppName3);
                textView.setText(bestApps.get(pos + 2).fields[1]);
                textView.setSelected(true);
                imageView = (ImageView) view.findViewById(R.id.ivLogo3);
                imageLoader.displayImage(WebAppUtils.getBaseUrl(context) + bestApps.get(pos + 2).fields[4], imageView);
            } else {
                layout3.setVisibility(View.INVISIBLE);
            }
            ((ViewPager) v).addView(view, 0);

            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Apps whose raw location is null or "null" have no APK to offer. Otherwise the slideshow
         * stops and an install prompt opens. Yes downloads from Parse when fields[9] holds an
         * object id, or otherwise from the server work path. No restarts the slideshow after 1 s.
         */
        public void onBestAppClick(int positionNumber) {
            bestAppIndex = positionNumber;
            if (bestApps.get(bestAppIndex).fields[7] == null || "null".equals(bestApps.get(bestAppIndex).fields[7])) {
                WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_not_download_apk));
                return;
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String apkDir = WebAppUtils.getAppDataDirectory(Web2App.this) + "/apk";
                            File file = new File(apkDir);
                            if (!file.exists()) {
                                file.mkdirs();
                            } else {
                                WebAppUtils.deleteTempImages(Web2App.this, "apk");
                            }
                            // A Parse object id in fields[9] takes the Parse path; only without
                            // one is the server's work folder used.
                            if (bestApps.get(bestAppIndex).fields[9] != null && !"null".equals(bestApps.get(bestAppIndex).fields[9])) {
                                String fileId = bestApps.get(bestAppIndex).fields[9];
                                final String destinationFile = apkDir + "/"
                                        + WebAppUtils.getFileName(bestApps.get(bestAppIndex).fields[6]);
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Web2app");
                                query.whereEqualTo("objectId", fileId);
                                query.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> list, ParseException ex) {
                                        if (ex == null) {
                                            if (WebAppUtils.isJellyBeanOrLater()) {
                                                setProgressBarIndeterminateVisibility(true);
                                            }
                                            WebAppUtils.showNotification(Web2App.this, bestApps.get(bestAppIndex).fields[1],
                                                    getResources().getString(R.string.build_message6),
                                                    0);
                                            // The first object matching the id is used.
                                            ParseObject apkObject = list.get(0);
                                            ParseFile parseFile = (ParseFile) apkObject.get("apkFile");
                                            parseFile.getDataInBackground(new GetDataCallback() {
                                                @Override
                                                public void done(byte[] data, ParseException ex) {
                                                    if (ex == null) {
                                                        try {
                                                            FileOutputStream fos = new FileOutputStream(destinationFile);
                                                            fos.write(data);
                                                            fos.close();
                                                            // installing true sends installApk down the carousel
                                                            // path, which skips the build's completion steps.
                                                            installing = true;
                                                            installApk(destinationFile);
                                                        } catch (FileNotFoundException e) {
                                                            e.printStackTrace();
                                                            WebAppUtils.showToast(Web2App.this, "Parse FileNotFoundException");
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                            WebAppUtils.showToast(Web2App.this, "Parse IOException");
                                                        }
                                                    } else {
                                                        WebAppUtils.showToast(Web2App.this, "Parse Object Data Error !!!");
                                                    }
                                                }
                                            });
                                            // The download counter is incremented once the query
                                            // succeeds, before the file data has arrived.
                                            apkObject.increment("apkBestCount", 1);
                                            apkObject.saveInBackground();
                                        } else {
                                            WebAppUtils.showToast(Web2App.this, "ParseQuery Error !!!");
                                        }
                                    }
                                });
                            } else {
                                String sourceFile = WebAppUtils.getBaseUrl(Web2App.this) + "/app_build/work"
                                        + bestApps.get(bestAppIndex).fields[6];
                                final String destinationFile = apkDir + "/"
                                        + WebAppUtils.getFileName(bestApps.get(bestAppIndex).fields[6]);
                                if (sourceFile != null && !"".equals(sourceFile) && destinationFile != null && !"".equals(destinationFile)) {
                                    installing = true;
                                    downloadApkFile(sourceFile, destinationFile, true);
                                }
                            }
                        }
                    };
                    new Handler().postDelayed(runnable, 1000);
                }
            };
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {
                            installing = false;
                            startSlideshow();
                        }

                    };
                    new Handler().postDelayed(runnable, 1000);
                }
            };
            dialogHelper.showTwoListenerAlert(null, getResources().getString(R.string.alert_best_app_install), null, null, positiveListener, negativeListener);
        }
    }

    /**
     * Runs after a successful install: it reports the built APK to the server, then redraws the
     * list.
     */
    private class PostInstallTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.build_message13));
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendAppInfo(params);
        }

        /**
         * Reports date, file name and previous file of the new APK synchronously on the task's
         * worker thread, and copies back app_location and the share URL. fields[12] is set to
         * "null" first, so it stays "null" unless the reply supplies a new link.
         */
        protected Void sendAppInfo(Void... params) {
            String previousFileName = "";
            if (apps.get(selectedIndex).fields[12] != null && !"null".equals(apps.get(selectedIndex).fields[12])) {
                previousFileName = WebAppUtils.getFileName(apps.get(selectedIndex).fields[12]);
            }
            apps.get(selectedIndex).fields[12] = "null";

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("url", "/app/sendInfoParse.ax"));
            pairs.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));
            pairs.add(new BasicNameValuePair("app_code", WebAppUtils.getNickname(Web2App.this)));
            pairs.add(new BasicNameValuePair("apk_date", buildInfo[0]));
            pairs.add(new BasicNameValuePair("file_name", buildInfo[1]));
            pairs.add(new BasicNameValuePair("previous_file", previousFileName));
            pairs.add(new BasicNameValuePair("app_parse_id", apps.get(selectedIndex).fields[19]));
            pairs.add(new BasicNameValuePair("user_srno", userInfo.getUserSrno()));
            pairs.add(new BasicNameValuePair("time_out", timeOut));
            pairs.add(new BasicNameValuePair("app_version", WebAppUtils.getAppVersionName(Web2App.this)));
            SimpleRequestThread requestThread = new SimpleRequestThread(Web2App.this);
            JSONObject json = requestThread.postRequest(pairs);

            // The returned JSONObject is assumed non-null; an "error" member sends the message to
            // a dialog on the UI thread.
            if (json.isNull("error")) {
                try {
                    if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                        if (!json.isNull("path") && !"".equals(json.getString("path"))) {
                            if (!json.isNull("app_location") && !"".equals(json.getString("app_location"))) {
                                apps.get(selectedIndex).fields[11] = json.getString("app_location");
                            }
                            if (!json.isNull("app_shareable_url") && !"".equals(json.getString("app_shareable_url"))) {
                                apps.get(selectedIndex).fields[12] = json.getString("app_shareable_url");
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                String errorMessage = null;
                String errorCode = null;
                try {
                    errorCode = json.getString("errorCode");
                    errorMessage = json.getString("error");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // dialogs can only be made on the UI thread, not on this task's worker thread
                final String message = errorMessage;
                final String code = errorCode;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("EXC00209".equals(code)) {
                            showUpdateDialog(message);
                        } else {
                            dialogHelper.showError(null, message, code);
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showSendComplete(result);
        }

        /**
         * The toast runs in onPostExecute on the UI thread, and the adapter refresh posted after
         * it also runs there.
         */
        protected void showSendComplete(Void result) {
            WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.build_message14));
            Web2App.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.replaceItems(apps);
                }
            });
        }
    }

    /**
     * Holds its own copy of the rows, so replaceItems must be called whenever apps changes.
     */
    private static class AppListAdapter extends BaseAdapter {
        private List<AppInfo> items = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;

        /**
         * A single ImageLoader per adapter loads every server icon in the list.
         */
        public AppListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.imageLoader = new ImageLoader(this.context);
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AppRowHolder holder;

            // Rows are recycled through the holder kept in each view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_row, null);

                holder = new AppRowHolder();
                holder.optionLayout = (LinearLayout)convertView.findViewById(R.id.layoutOption);
                holder.icon = (ImageView)convertView.findViewById(R.id.ivIcon);
                holder.appNameView = (TextView)convertView.findViewById(R.id.tvAppName);
                holder.packageNameView = (TextView)convertView.findViewById(R.id.tvPackageName);
                holder.dateView = (TextView)convertView.findViewById(R.id.tvDate);
                holder.noEditView = (TextView)convertView.findViewById(R.id.tvNoEdit);
                holder.pay1View = (TextView)convertView.findViewById(R.id.tvPay1);
                holder.pay3View = (TextView)convertView.findViewById(R.id.tvPay3);

                convertView.setTag(holder);
            } else {
                holder = (AppRowHolder)convertView.getTag();
            }

            // Apply data
            holder.appNameView.setText(items.get(position).fields[1]);
            holder.appNameView.setSelected(true);

            // The version drops its last two characters, so "2.0" shows as "package (v2)".
            if(!"".equals(items.get(position).fields[6])) {
                String buf = items.get(position).fields[2] + " (v" +
                        items.get(position).fields[6].substring(0, items.get(position).fields[6].length()-2) + ")";
                holder.packageNameView.setText(buf);
            } else {
                holder.packageNameView.setText(items.get(position).fields[2]);
            }

            Date date = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

            try {
                date = sdf.parse(items.get(position).fields[3]);
            } catch(java.text.ParseException ex) {
                ex.printStackTrace();
            }

            if(date != null) {
                // An English display language gets "dd MMM HH:mm"; any other language gets "MM-dd
                // HH:mm". A date that does not parse leaves the recycled text in place.
                if ("English".equals(Locale.getDefault().getDisplayLanguage())) {
                    sdf = new SimpleDateFormat("dd MMM HH:mm");
                    holder.dateView.setText(sdf.format(date));
                } else {
                    sdf = new SimpleDateFormat("MM-dd HH:mm");
                    holder.dateView.setText(sdf.format(date));
                }
            }

            if(items.get(position).fields[4] != null && !"".equals(items.get(position).fields[4])) {
                // Rows with a local copy load the icon file with EXIF rotation, or ic_basic when
                // the file is gone. Server-only rows load the icon from the server.
                if(!"N".equals(items.get(position).fields[7])) {
                    // Local icon file
                    String path = items.get(position).fields[4];
                    File f = new File(path);
                    if(f.exists()) {
                        int orientation = WebAppUtils.getExifRotation(path);
                        Bitmap bitmap = WebAppUtils.rotateBitmap(loadThumbnail(path), orientation);
                        holder.icon.setImageBitmap(bitmap);
                    } else {
                        Bitmap bitmap = WebAppUtils.decodeSampledResource(
                                context.getResources(), R.drawable.ic_basic,
                                WebAppUtils.dpToPx(context, 48), WebAppUtils.dpToPx(context, 48));
                        holder.icon.setImageBitmap(bitmap);
                    }
                } else {
                    // Icon on the server
                    String imgPath = WebAppUtils.getBaseUrl(context) + items.get(position).fields[4];
                    imageLoader.displayImage(imgPath, holder.icon);
                }
            } else {
                Bitmap bitmap = WebAppUtils.decodeSampledResource(
                        context.getResources(), R.drawable.ic_basic,
                        WebAppUtils.dpToPx(context, 48), WebAppUtils.dpToPx(context, 48));
                holder.icon.setImageBitmap(bitmap);
            }

            // Server-only rows show a tag that opens the export dialog for that row.
            if("N".equals(items.get(position).fields[7])) {
                holder.noEditView.setVisibility(View.VISIBLE);
                holder.noEditView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExportDialog(position);
                    }
                });
            } else {
                holder.noEditView.setVisibility(View.GONE);
            }

            holder.optionLayout.setVisibility(View.GONE);
            holder.pay1View.setVisibility(View.GONE);
            holder.pay3View.setVisibility(View.GONE);

            // The pay1 tag and the option area show when any of pay flags 1 to 3 is "Y"; the pay3
            // tag only for fields[10].
            if ("Y".equals(items.get(position).fields[9]) || "Y".equals(items.get(position).fields[8]) ||
                "Y".equals(items.get(position).fields[10])) {
                holder.pay1View.setVisibility(View.VISIBLE);
                holder.optionLayout.setVisibility(View.VISIBLE);
            }

            if ("Y".equals(items.get(position).fields[10])) {
                holder.pay3View.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        // Decodes the file and scales it to fit a 48dp square, keeping the aspect ratio
        public Bitmap loadThumbnail(String path) {
            // The target is a 48 dp square converted to pixels for this screen.
            int reqWidth = WebAppUtils.dpToPx(context, 48);
            int reqHeight = WebAppUtils.dpToPx(context, 48);

            Bitmap bitmap = WebAppUtils.decodeSampledFile(path, reqWidth, reqHeight);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = reqWidth;
            // Integer math keeps the aspect ratio: with a 96 px target, a 200 x 100 bitmap gives
            // 96 x 48, and a 100 x 200 one gives height 192, so 48 x 96.
            int newHeight = Math.round(height * reqWidth / width);

            if(newHeight>reqHeight) {
                newWidth = Math.round(reqWidth * reqHeight / newHeight);
                newHeight = reqHeight;
            }

            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        }

        /**
         * Uses the shared static statusView, messageView, progressBar and dialog, so reply 501 and
         * restoreIcons update this dialog. The positive button sends the export request for the
         * row's server srno and keeps the dialog open.
         */
        public void showExportDialog(final int position) {
            View popupView = null;

            final String title = context.getResources().getString(R.string.build_title3);
            final String startButtonName = context.getResources().getString(R.string.build_start);
            final String cancelButtonName = context.getResources().getString(R.string.cancel);

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.popup_restore, null);

            messageView = (CustomTextView) popupView.findViewById(R.id.tvMessage);
            statusView = (CustomTextView) popupView.findViewById(R.id.tvStatus);
            progressBar = (ProgressBar) popupView.findViewById(R.id.pbProgress);
            progressBar.setProgress(0);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(popupView);
            builder.setTitle(title);
            // Replaced in onShow so the dialog stays open after the click
            builder.setPositiveButton(startButtonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setNegativeButton(cancelButtonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The bar goes to 10% on send; reply 501 moves it to 30, then 50, then
                            // 70 and 100 during the restore.
                            progressBar.setProgress(10);

                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("url", "/app/exportAppInfo.ax"));
                            params.add(new BasicNameValuePair("app_code", WebAppUtils.getNickname(context)));
                            params.add(new BasicNameValuePair("app_srno", items.get(position).fields[5]));
                            params.add(new BasicNameValuePair("time_out", timeOut));

                            Message m = Message.obtain();
                            m.what = 501;
                            m.obj = params;

                            serviceHolder.handler.sendMessage(m);

                        }
                    });
                }
            });
            dialog.show();
        }

        /**
         * Clears this adapter's own list and copies the given one in, so passing the shared apps
         * list is safe.
         */
        public void replaceItems(List<AppInfo> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        static class AppRowHolder {
            LinearLayout optionLayout;
            ImageView icon;
            TextView appNameView;
            TextView packageNameView;
            TextView dateView;
            TextView noEditView;
            TextView pay1View;
            TextView pay3View;
        }
    }
}
