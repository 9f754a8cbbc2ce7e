package kr.co.belvano.web2app;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Web2App extends Activity {
    // ==========================================================================================
    // Constants / Static variables declarations
    // ==========================================================================================
    private static String timeOut = "600000";
    private final int cancelCode = 10;
    private final int codeStatus = 11;
    private final int codeBuild = 13;
    private final int codeUpload = 14;
    private final int codeDownload = 15;
    private final int codeIcon = 16;
    private final int codeRelease = 17;
    private final int cancelCode2 = 18;
    // ==========================================================================================
    // instance variables declarations
    // ==========================================================================================
    private static Handler mainHandler;
    private static ServerRequestThread serviceHolder;
    private static Web2AppDatabase database;
    private UserSession userInfo;
    private static AlertDialog dialog;
    private static ProgressBar progressBar;
    private int threadNo;
    private static int selectedIndex;

    /**
     * These are static, so the lists are shared by every instance of this activity and outlive any
     * one of them.
     */
    private static List<StringPair> groups = new ArrayList<StringPair>();
    private static List<AppInfo> apps = new ArrayList<AppInfo>();
    private static AppListAdapter adapter;
    private static List<AppInfo> bestApps = new ArrayList<AppInfo>();
    private static List<ContentItem> buildItems = new ArrayList<ContentItem>();
    private static List<PageItem> items = new ArrayList<PageItem>();
    private int retryCount;
    private float progressPerStep;
    private boolean active;
    private int delayMs = 5000;
    private Runnable refreshTask;
    private boolean bestAppsLoaded;
    private int progressTotal = 20;
    private String[] buildInfo = new String[3];
    private static AlertDialogs dialogHelper;
    private String buildState = "YES";
    private Menu optionsMenu = null;
    private String iconPath = null;
    private int currentPage;
    private LinearLayout listLayout;
    private LinearLayout bottomLayout;
    private AppListView appListView;
    private PopupWindow popupWindow;
    // handles server responses by request code
    Handler handler;

    // ==========================================================================================
    // Constructors of the class
    // ==========================================================================================
    public Web2App() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int threadNo = msg.getData().getInt("http_threadno");
                if (msg.what >= 301 && msg.what <= 405) {
                    // Only build responses (codes 301 to 405) are filtered. A message tagged with
                    // a thread number lower than the current one belongs to an earlier build and
                    // is dropped. A thread number of 0 or less always passes, as do codes 501 and
                    // 3031 to 3035, which lie outside this range.
                    if ((threadNo > 0) && (threadNo < Web2App.this.threadNo)) {
                        // too old message
                        return;
                    }
                }

                // Every message reaching this handler must carry a JSONObject in obj; any other
                // type throws ClassCastException.
                JSONObject json = (JSONObject) msg.obj;
                String errorCode;

                // A non-null "error" key takes priority over everything else. The error is
                // reported and the method returns, so no case in the switch below runs.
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

                    // A failed list request clears the login and the cached list before running
                    // again.
                    if (msg.what == 201) {
                        Web2App.this.userInfo.clearLogin(Web2App.this);

                        Web2App.apps.clear();
                        postRunMessage();
                    }

                    // Login errors show a dialog only for EXC00209 and EXC00212. Any other login
                    // error code is only logged, because the generic error dialog is in the else
                    // branch.
                    if (msg.what == 102) {
                        if ("EXC00209".equals(errorCode)) {
                            showUpdateDialog(strError);
                        } else if ("EXC00212".equals(errorCode)) {
                            showErrorDialog(strError);
                        }
                    } else {
                        dialogHelper.showError(null, strError, errorCode);
                        if (msg.what >= 301 && msg.what <= 405) {
                            if (Web2App.dialog != null)
                                Web2App.dialog.dismiss();
                            String[] strVals = {"", "", ""};
                            strVals[0] = "BuildError";
                            // selectedIndex must still point into apps here, since the failed
                            // app's name (fields[1]) is sent with the event.
                            strVals[1] = Web2App.apps.get(Web2App.selectedIndex).fields[1];
                            strVals[2] = strError;
                            WebAppUtils.sendFabricEvent(Web2App.this, "Custom", strVals);
                        }
                    }

                    return;
                }

                switch (msg.what) {
                    case 102:
                        // On a successful login, the session is saved, push is subscribed for the
                        // user, and the list is reloaded from scratch.
                        Web2App.this.userInfo.saveLoginInfo(Web2App.this, json, null);
                        WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.login_message3));
                        PushHelper.subscribeUser(Web2App.this, Web2App.this.userInfo.getUserId());
                        Web2App.apps.clear();
                        postRunMessage();
                        break;
                    case 201:
                        try {
                            if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                // size is taken before the loop, so items appended below are never
                                // searched again, and x == size means no match. Because of that,
                                // an APP_SRNO repeated within one report appends one new item for
                                // each occurrence.
                                int size = Web2App.apps.size();
                                // All "pkg_" flags are removed first, so after the loop only the
                                // packages listed in this report are marked "Y".
                                WebAppUtils.removePreferencesWithPrefix(Web2App.this, "pkg_");

                                JSONArray jsonArray = json.getJSONArray("report");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    int x = 0;
                                    // Report rows are matched against fields[5], the server serial
                                    // stored on each entry, not against fields[0].
                                    while (x < size && !jo.getString("APP_SRNO").equals(Web2App.apps.get(x).fields[5]))
                                        x++;

                                    WebAppUtils.putPreference(Web2App.this, "pkg_" + jo.getString("APP_ENG_NAME"), "Y");

                                    if (x < size) {
                                        Web2App.apps.get(x).fields[5] = jo.getString("APP_SRNO");
                                        Web2App.apps.get(x).fields[6] = jo.getString("APP_VERSION");
                                        // "B" marks an entry that was already in the local list;
                                        // entries that are new from the server get "N" below.
                                        Web2App.apps.get(x).fields[7] = "B";
                                        // APP_PAY1 to APP_PAY3 must be present and contain integer
                                        // text. A positive value maps to "Y", and zero or negative
                                        // maps to "N". A non-numeric value throws
                                        // NumberFormatException, which the JSONException catch
                                        // does not handle.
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
                                        // An absent key, a JSON null and the literal text "null"
                                        // all become "".
                                        if (jo.isNull("APP_PAY4") || jo.getString("APP_PAY4") == null || "null".equals(jo.getString("APP_PAY4")))
                                            Web2App.apps.get(x).fields[14] = "";
                                        else
                                            Web2App.apps.get(x).fields[14] = jo.getString("APP_PAY4");
                                        // APP_PAY5 and APP_PAY6 are optional: when absent or JSON
                                        // null, the flag is "N".
                                        if (jo.isNull("APP_PAY5") || Integer.valueOf(jo.getString("APP_PAY5")).intValue() <= 0)
                                            Web2App.apps.get(x).fields[15] = "N";
                                        else
                                            Web2App.apps.get(x).fields[15] = "Y";
                                        if (jo.isNull("APP_PAY6") || Integer.valueOf(jo.getString("APP_PAY6")).intValue() <= 0)
                                            Web2App.apps.get(x).fields[16] = "N";
                                        else
                                            Web2App.apps.get(x).fields[16] = "Y";

                                        if (jo.isNull("APPLICATION_KEY") || jo.getString("APPLICATION_KEY") == null || "null".equals(jo.getString("APPLICATION_KEY")))
                                            Web2App.apps.get(x).fields[17] = "";
                                        else
                                            Web2App.apps.get(x).fields[17] = jo.getString("APPLICATION_KEY");

                                        if (jo.isNull("BAASIO_ID") || jo.getString("BAASIO_ID") == null || "null".equals(jo.getString("BAASIO_ID")))
                                            Web2App.apps.get(x).fields[18] = "";
                                        else
                                            Web2App.apps.get(x).fields[18] = jo.getString("BAASIO_ID");

                                        Web2App.apps.get(x).fields[19] = jo.getString("APP_PARSE_ID");
                                        Web2App.apps.get(x).fields[20] = jo.getString("MAKER_DESC");
                                        Web2App.apps.get(x).fields[21] = jo.getString("APP_ICON");
                                    } else {
                                        AppInfo item = new AppInfo();
                                        item.fields[0] = jo.getString("APP_SRNO");
                                        item.fields[1] = jo.getString("APP_NAME");
                                        item.fields[2] = jo.getString("APP_ENG_NAME");
                                        item.fields[3] = jo.getString("APP_CREATE_DATE");
                                        item.fields[4] = jo.getString("APP_ICON");
                                        item.fields[5] = jo.getString("APP_SRNO");
                                        item.fields[6] = jo.getString("APP_VERSION");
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
                                // This sorts newest first by fields[3] in yyyyMMddHHmmss. Every
                                // entry's fields[3] must parse in that pattern.
                                Collections.sort(apps);
                                mainHandler.post(refreshTask);
                                WebAppUtils.logInfo("", "ReadDataCount:" + apps.size());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 202:
                        try {
                            if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                // selectedIndex must still refer to the deleted app, since the
                                // index is not re-checked against the response.
                                Web2App.apps.remove(Web2App.selectedIndex);
                                Web2App.adapter.replaceItems(Web2App.apps);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 211:
                        try {
                            if (!json.isNull("success")) {
                                if ("complete".equals(json.getString("success"))) {
                                    JSONArray jsonArray = json.getJSONArray("report");
                                    if (jsonArray.length() > 0) {
                                        // The pager is shown only when the best-app list is
                                        // non-empty.
                                        LinearLayout landing = (LinearLayout) findViewById(R.id.layoutPager);
                                        landing.setVisibility(View.VISIBLE);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jo = jsonArray.getJSONObject(i);
                                            AppInfo info = new AppInfo();
                                            info.fields[0] = jo.getString("APP_SRNO");
                                            // Here the literal text "null" becomes "", but
                                            // fields[7] to fields[9] keep the raw value, "null"
                                            // included.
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

                                            // fields[6] and fields[7] both come from APP_LOCATION;
                                            // only fields[6] has "null" mapped to "".
                                            info.fields[7] = jo.getString("APP_LOCATION");
                                            info.fields[8] = jo.getString("APP_SHAREABLE_URL");
                                            info.fields[9] = jo.getString("APP_PARSE_ID");
                                            bestApps.add(info);
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                appListView.refresh();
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

                        // This runs whether the response succeeded, failed or could not be parsed,
                        // so buildState becomes "Completed" after any best-app response. The admin
                        // item is added only if the options menu has already been created.
                        if ("Y".equals(Web2App.this.userInfo.getIsAdmin()) && Web2App.this.optionsMenu != null)
                            Web2App.this.optionsMenu.add(0, R.id.build, 4, "서버변경");
                        Web2App.this.buildState = "Completed";
                        break;
                    case 301:
                        // Each build step continues only while active. A response that arrives
                        // while inactive is ignored, and the chain stops there.
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                    if (!json.isNull("app_srno") && !"".equals(json.getString("app_srno"))) {
                                        String _id = json.getString("app_srno");
                                        Web2App.apps.get(Web2App.selectedIndex).fields[5] = _id;

                                        Web2App.database.open();
                                        // The server serial is quoted by sqlEscapeString, but the
                                        // local fields[0] is concatenated unquoted, so it has to
                                        // be numeric text.
                                        String sql = "Update App Set server_app_srno = " + DatabaseUtils.sqlEscapeString(_id) + " Where app_srno = " + Web2App.apps.get(Web2App.selectedIndex).fields[0];
                                        Web2App.database.execSql(sql);
                                        Web2App.database.close();
                                    }
                                    // The progress milestones are 20 once this step succeeds, 20
                                    // plus steps during 304, 40 plus steps during 305, and 80 once
                                    // an APK path arrives.
                                    progressBar.setProgress(20);
                                    uploadIcon();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 302:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("app_icon") && !"".equals(json.getString("app_icon"))) {
                                    // app_icon is appended to the base URL. An absent or empty
                                    // value leaves iconPath null.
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
                    case 304:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                    Web2App.this.retryCount++;
                                    // retryCount was reset to 0 in case 3035 and keeps counting
                                    // across cases 304 and 305. With progressPerStep 6, the second
                                    // step gives 6 * 2 + 20 = 32.
                                    int progress = (int) (progressPerStep * Web2App.this.retryCount) + 20;
                                    progressBar.setProgress(progress);
                                    uploadIntroBackAdd1();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 305:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                    Web2App.this.retryCount++;
                                    // This uses the same step size on a base of 40. For example,
                                    // retryCount 4 gives 6 * 4 + 40 = 64. Case 310 or 405 then
                                    // sets the bar to 80.
                                    int progress = (int) (progressPerStep * Web2App.this.retryCount) + 40;
                                    progressBar.setProgress(progress);
                                    uploadIntroBackAdd2();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 310:
                        if (Web2App.this.active) {
                            try {
                                // Case 310 proceeds only when path, apk_date and file_name are all
                                // non-empty. Case 405 checks only path, so a missing apk_date or
                                // file_name there throws JSONException and the download is
                                // skipped.
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))
                                        && !json.isNull("path") && !"".equals(json.getString("path"))
                                        && !json.isNull("apk_date") && !"".equals(json.getString("apk_date"))
                                        && !json.isNull("file_name") && !"".equals(json.getString("file_name"))) {
                                    String strApkPath = json.getString("path");
                                    String strApkDate = json.getString("apk_date");
                                    String strApkFile = json.getString("file_name");
                                    String prevFile = "";
                                    if (!json.isNull("previous_file") && !"".equals(json.getString("previous_file")))
                                        prevFile = json.getString("previous_file");
                                    // buildInfo holds the APK date, the file name and the previous
                                    // file name, in that order. An absent previous_file is stored
                                    // as "".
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
                    case 501:
                        try {
                            if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                // Restore progress is 30 once the response is accepted and 50 when
                                // the delayed restore starts.
                                progressBar.setProgress(30);

                                // json객체중 테이블별로 따로 받기
                                final JSONArray appArray = json.getJSONArray("app");
                                // All seven arrays are required: getJSONArray throws on a missing
                                // key, and the catch then skips scheduling the restore.
                                final JSONArray appSetupArray = json.getJSONArray("app_setup");
                                final JSONArray useContentsArray = json.getJSONArray("use_contents");
                                final JSONArray contentsSetupArray = json.getJSONArray("contents_setup");
                                final JSONArray pagesArray = json.getJSONArray("pages");
                                final JSONArray paragraphArray = json.getJSONArray("paragraph");
                                final JSONArray paraSetupArray = json.getJSONArray("para_setup");

                                // Order matters here. restoreApps returns the serial that every
                                // later table is keyed to, and restoreMenuSetups returns the count
                                // that restoreParaSetups needs. All inserts share one open
                                // database, and restoreIcons runs only after it is closed.
                                Runnable restoreThread = new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(50);
                                        database.open();
                                        // 테이블별로 insert
                                        long appSrno = restoreApps(appArray);
                                        restoreAppSetups(appSrno, appSetupArray);
                                        restoreContents(appSrno, useContentsArray);
                                        int menuCount = restoreMenuSetups(appSrno, contentsSetupArray);
                                        restorePages(appSrno, pagesArray);
                                        restoreParagraphs(appSrno, paragraphArray);
                                        restoreParaSetups(appSrno, paraSetupArray, menuCount);
                                        database.close();
                                        restoreIcons();
                                    }
                                };

                                // This local Handler shadows the field and is bound to the looper
                                // of the current thread, so the restore runs on that thread 500 ms
                                // later rather than inline.
                                Handler handler = new Handler();
                                handler.postDelayed(restoreThread, 500);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3031:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadIntroProfile();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 3032:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadMenuAllIcon();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 3033:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadContentFiles();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 3034:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success")))
                                    uploadNextSetup();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 3035:
                        if (Web2App.this.active) {
                            try {
                                if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
                                    // The step counter restarts before the per-item uploads begin.
                                    Web2App.this.retryCount = 0;
                                    // progress step per build item (integer division)
                                    Web2App.this.progressPerStep = Web2App.this.progressTotal / Web2App.buildItems.size() * 10 / 10;
                                    uploadIntroBackAdd1();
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

        refreshTask = new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The adapter is updated on the UI thread; the visibility changes below
                        // run on whichever thread runs this task.
                        adapter.replaceItems(apps);
                    }
                });

                WebAppUtils.logInfo("", "notifyDataSetChanged !!!");
                // An empty list hides the list layout, shows the bottom layout and shows a no-data
                // toast.
                if (apps.size() < 1) {
                    listLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);

                    String message = getResources().getString(R.string.alert_nodata);
                    WebAppUtils.showToast(Web2App.this, message);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                }

                // The best-app request is made at most once while bestAppsLoaded stays true. The
                // flag is set even when offline, so an offline first refresh skips the request.
                if (!bestAppsLoaded) {
                    if (WebAppUtils.isOnline(Web2App.this)) {
                        bestApps.clear();

                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("url", "/app/listBestApp.ax"));
                        params.add(new BasicNameValuePair("class_code", WebAppUtils.getNickname(Web2App.this)));
                        Message msg = Message.obtain();
                        // 211 is the same code that the best-app case in handler reads.
                        msg.what = 211;
                        msg.obj = params;
                        Web2App.serviceHolder.handler.sendMessage(msg);
                    }
                    bestAppsLoaded = true;
                }
            }
        };
    }

    // ==========================================================================================
    // private inner Classes
    // ==========================================================================================
    class StringPair {
        String[] values = new String[2];
    }

    /**
     * This holds 22 strings in two layouts. Entries in apps use [0] as the serial in the local App
     * table, [1] APP_NAME, [2] APP_ENG_NAME, [3] creation date, [4] icon, [5] server serial and
     * [6] to [21] further server fields. Entries in bestApps use only [0] to [9], with [5] as
     * MAKER_NAME.
     */
    class AppInfo implements Comparable {
        String[] fields = new String[22];

        @Override
        public int compareTo(Object another) {
            return compareByDate((AppInfo) another);
        }

        public int compareByDate(AppInfo info) {
            Date date1 = null, date2 = null;
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                date1 = format.parse(this.fields[3]);
                date2 = format.parse(info.fields[3]);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // If either date fails to parse, it stays null and this call throws
            // NullPointerException, which escapes the sort.
            int result = date1.compareTo(date2);

            // The result is reversed so that a later date sorts first: 20200102000000 comes before
            // 20200101000000.
            if (result > 0)
                return -1;
            else if (result < 0)
                return 1;

            return 0;
        }
    }

    class ContentItem implements Comparable {
        int contentsSrno;
        int setupSrno;
        int priority;
        String name;
        String title;
        String appSrno;
        String color;
        String icon;
        int size;

        @Override
        public int compareTo(Object another) {
            return compareOrder((ContentItem) another);
        }

        /**
         * This sorts by ascending priority. Equal priorities compare as 0, so Collections.sort,
         * being stable, keeps their existing order.
         */
        public int compareOrder(ContentItem item) {
            if (this.priority < item.priority) {
                return -1;
            } else if (this.priority > item.priority) {
                return 1;
            }

            return 0;
        }
    }

    class PageItem implements Comparable {
        int rank;
        int posX;
        int posY;
        int width;
        int height;
        String code;
        String caption;
        String label;
        String label2;

        @Override
        public int compareTo(Object another) {
            return compareRank((PageItem) another);
        }

        /**
         * This sorts by ascending rank, and a stable sort keeps ties in their existing order.
         */
        public int compareRank(PageItem item) {
            if (this.rank < item.rank) {
                return -1;
            } else if (this.rank > item.rank) {
                return 1;
            }

            return 0;
        }
    }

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

        /**
         * This sorts by the ascending order field, and ties compare as 0.
         */
        public int compareOrder(SortableEntry item) {
            if (this.order < item.order) {
                return -1;
            } else if (this.order > item.order) {
                return 1;
            }

            return 0;
        }
    }
}
