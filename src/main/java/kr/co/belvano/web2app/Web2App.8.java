package kr.co.belvano.web2app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.CustomTextView;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Web2App extends Activity {

    private static int selectedIndex;

    private static CustomTextView txtStatus;

    private static Web2AppDatabase database;

    private AppListView appListView;
    private static AppListAdapter adapter;

    private static List<AppInfo> apps = new ArrayList<AppInfo>();
    private static List<AppInfo> bestApps = new ArrayList<AppInfo>();
    private static List<PageItem> items = new ArrayList<PageItem>();
    private PopupWindow popupWindow;

    private int threadNo;
    private static AlertDialog dialog;

    private final int cancelCode;
    final private int codeStatus;
    final private int codeUpload;
    final private int codeRelease;
    private int currentPage;
    private int altIndex;
    private static ServerRequestThread serviceHolder;
    private static Handler mainHandler;
    private static AlertDialogs alert;
    private int retryCount;
    private boolean flagInstalling;

    private static ProgressBar progressBar;
    private static String timeOut = "600000";
    private AccessToken accessToken;
    private UserSession userSession;
    Handler uiHandler;

    class SortableEntry implements Comparable<Object> {
        String name;
        String value;
        int rank;
        int paraNo;
        String path;


        @Override
        public int compareTo(Object another) {
            return compareOrder((SortableEntry) another);

        }

        public int compareOrder(SortableEntry de) {
            return (rank < de.rank ? -1 : (rank == de.rank ? 0 : 1));
        }
    }


    class StringPair{
        String[] strings;

        StringPair() {
            strings = new String[2];
        }
    }

    class PageItem implements Comparable<Object> {

        String label;
        String label2;
        String code;
        int rank;
        int width;
        int height;
        int posX;

        String caption;
        int posY;

        @Override
        public int compareTo(Object another) {
            return compareRank((PageItem) another);

        }

        public int compareRank(PageItem de) {
            return (rank < de.rank ? -1 : (rank == de.rank ? 0 : 1));
        }
    }

    class ContentItem implements Comparable<Object> {

        String title;
        String name;
        String icon;
        String color;

        String appSrno;
        int priority;

        int setupSrno;
        int size;
        int contentsSrno;

        @Override
        public int compareTo(Object another) {
            return compareOrder((ContentItem) another);
        }

        public int compareOrder(ContentItem de) {
            return (priority < de.priority ? -1 : (priority == de.priority ? 0 : 1));
        }
    }

    class AppInfo implements Comparable<Object> {
        String[] strings;

        AppInfo() {
            strings = new String[22];
        }

        @Override
        public int compareTo(Object another) {
            return compareByDate((AppInfo) another);

        }

        public int compareByDate(AppInfo app) {
            Date d1 = null;
            Date d2 = null;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                d1 = sdf.parse(strings[3]);
                d2 = sdf.parse(app.strings[3]);

            } catch (java.text.ParseException ex) {
                ex.printStackTrace();
            }

            int cmp = d1.compareTo(d2);
            return cmp > 0 ? -1 : (cmp < 0 ? 1 : 0);
        }
    }

    private void uploadNextSetup() {

        if (retryCount > 0) {
            txtStatus.setText(getResources().getString(R.string.build_message4, String.format("%d / %d", retryCount, items.size())));
        }

        final Runnable r = new Runnable() {
            public void run() {

                if (retryCount < items.size()) {
                    if (items.get(retryCount).caption != null) {

                        List<NameValuePair> list = new ArrayList<NameValuePair>();
                        list.add(new BasicNameValuePair("url", "/app/saveParaSetupFile.ax"));
                        list.add(new BasicNameValuePair("upload", "UPLOAD"));
                        list.add(new BasicNameValuePair("file", items.get(retryCount).caption));
                        list.add(new BasicNameValuePair("mode", "A"));
                        list.add(new BasicNameValuePair("setup_srno", String.valueOf(items
                                .get(retryCount).width)));
                        list.add(new BasicNameValuePair("para_srno", String.valueOf(items
                                .get(retryCount).height)));
                        list.add(new BasicNameValuePair("pages_srno", String.valueOf(items
                                .get(retryCount).posX)));
                        list.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).strings[5]));
                        list.add(new BasicNameValuePair("setup_type", items.get(retryCount).label));
                        list.add(new BasicNameValuePair("setup_name", items.get(retryCount).label2));
                        list.add(new BasicNameValuePair("setup_value", items.get(retryCount).code));
                        list.add(new BasicNameValuePair("setup_order", String.valueOf(items
                                .get(retryCount).rank)));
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
                        retryCount++;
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

    private void requestMakeBuild() {
        txtStatus.setText(getResources().getString(R.string.build_message5));
        final Runnable r = new Runnable() {
            public void run() {

                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("url", "/app/makeBuild_web2app.ax"));
                list.add(new BasicNameValuePair("contents_srno", WebAppUtils.getContentsSrno(Web2App.this)));
                list.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).strings[5]));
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

    private void requestReBuild() {
        txtStatus.setText(getResources().getString(R.string.build_message12));
        final Runnable r = new Runnable() {
            public void run() {

                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("url", "/app/makeReBuild_web2app.ax"));
                list.add(new BasicNameValuePair("contents_srno", WebAppUtils.getContentsSrno(Web2App.this)));
                list.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).strings[0]));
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

    private void prepareApkDownload(final String url) {

        txtStatus.setText(getResources().getString(R.string.build_message6));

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

    private void installApk(final String install) {

        if (!flagInstalling) {
            txtStatus.setText(getResources().getString(R.string.build_message7));
        }

        final Runnable r = new Runnable() {
            public void run() {

                if (!flagInstalling) {
                    progressBar.setProgress(90);
                }

                File firstApk = new File(install);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(firstApk), "application/vnd.android.package-archive");
                    startActivity(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (WebAppUtils.isJellyBeanOrLater()) {
                    setProgressBarIndeterminateVisibility(false);
                }
                WebAppUtils.cancelNotification(Web2App.this);

                if (!flagInstalling) {
                    if (!"Y".equals(apps.get(selectedIndex).strings[7])) {
                        String version = apps.get(selectedIndex).strings[6];
                        apps.get(selectedIndex).strings[6] = String.valueOf(Float.valueOf(version) + 1.0f);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appListView.refreshList();
                            }
                        });
                    }

                    new PostInstallTask().execute((Void) null, (Void) null, (Void) null);
                    showBuildComplete();
                }
                else {
                    flagInstalling = false;

                    startSlideshow();
                }
            }
        };
        Handler handler = new Handler();
        if (!flagInstalling) {
            handler.postDelayed(r, 1000);
        }
        else {
            handler.postDelayed(r, 100);
        }
    }

    private void showBuildComplete() {
        progressBar.setProgress(100);
        txtStatus.setText(getResources().getString(R.string.build_message8));

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Web2App.dialog.dismiss();

                accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    String[] infos = {apps.get(selectedIndex).strings[1], apps.get(selectedIndex)
                            .strings[21], apps.get(selectedIndex).strings[7],
                            apps.get(selectedIndex).strings[12], apps.get(selectedIndex).strings[20], apps.get(selectedIndex).strings[4]};
                }

                apps.clear();
                postRunMessage();
            }
        };
        alert.showAlertNotCancelable(getResources().getString(R.string.build_message8), null, null, listener);
    }

    private void showMessage(final String str) {
        WebAppUtils.showToast(this, str);
    }

    private void downloadApkFile(final String webPath, final String localPath, final boolean install) {

        if (WebAppUtils.isJellyBeanOrLater()) {
            setProgressBarIndeterminateVisibility(true);
        }

        if (!flagInstalling) {
            WebAppUtils.showNotification(this, apps.get(selectedIndex).strings[1], getResources().getString(R.string.build_message6), 0);
        }
        else {
            WebAppUtils.showNotification(this, bestApps.get(altIndex).strings[1], getResources().getString(R.string.build_message6), 0);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String[] allowedTypes = new String[]{"application/vnd.android.package-archive"};
        client.b(webPath, new BinaryHttpResponseHandler(allowedTypes) {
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

    private void downloadImage(final String webPath, final String localPath) {

        AsyncHttpClient client = new AsyncHttpClient();
        String[] allowedTypes = new String[]{"image/png", "image/jpeg", "image/gif", "image/bmp", "image/tiff", "image/bpg"};
        client.b(webPath, new BinaryHttpResponseHandler(allowedTypes) {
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

    private void showUpdateDialog(String message) {

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.belvano.web2app"));
                startActivity(intent);
                finish();
            }
        };
        final DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        alert.showTwoListenerAlert(null, message, null, null, listener, listener2);
    }

    private void showErrorDialog(String message) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        alert.showAlertWithListener(message, null, null, listener);
    }

    private boolean cleanupMissingFiles() {

        String dirFilePath = Environment.getExternalStorageDirectory().toString() + "/DIY2App/"
                + WebAppUtils.getNickname(this) + "/Images";
        final String box = dirFilePath + "/box.png";
        WebAppUtils.copyRawResourceToFile(this, box, R.drawable.box);

        database.open();
        String query = null;
        int count = 0;
        long app_srno = Long.valueOf(apps.get(selectedIndex).strings[0]);

        String[] settings = {"SPLASH", "INTRO_BACK_IMAGE", "INTRO_PROFILE_IMAGE", "INTRO_BACK_IMAGE_ADD1", "INTRO_BACK_IMAGE_ADD2"};
        for (int i = 0; i < settings.length; i++) {
            query = "Select setup_value From App_Setup Where app_srno = " + app_srno + " and setup_name = '" + settings[i] + "'";
            Cursor rawAppSettingQuery = database.rawAppSettingQuery(query);
            int numRows = rawAppSettingQuery.getCount();
            if (numRows > 0) {
                rawAppSettingQuery.moveToFirst();
                String path = rawAppSettingQuery.getString(0);
                if (path != null && !"".equals(path)) {
                    if (!new File(path).exists()) {

                        String file = WebAppUtils
                                .copyFileToDiyImages(this, box, path);
                        if (file != null) {
                            String sql = "Update App_Setup Set setup_value = '" + file
                                    + "' Where app_srno = " + app_srno + " and " + " " +
                                    "setup_name = " + "'" + settings[i] + "'";
                            database.execSql(sql);
                        }

                        count++;
                    }
                }
            }
            rawAppSettingQuery.close();
        }

        query = "Select setup_value, setup_srno, contents_srno From Contents_Setup " + "Where app_srno = " + app_srno + " and contents_srno = " + WebAppUtils.getContentsSrno(Web2App.this) + " " + " and " + "setup_name = 'Menu' order by setup_order";
        Cursor rawContentsSettingQuery = database.rawContentsSettingQuery(query);
        int numRows = rawContentsSettingQuery.getCount();

        if (numRows > 0) {
            rawContentsSettingQuery.moveToFirst();
            for (int i = 0; i < numRows; i++) {
                String valString = rawContentsSettingQuery.getString(0);
                int setupSrno = rawContentsSettingQuery.getInt(1);
                int contentSrno = rawContentsSettingQuery.getInt(2);
                if (valString != null && !"".equals(valString)) {
                    String[] values = valString.split("!!");
                    if (values[0] != null && !"".equals(values[0])) {
                        if (WebAppUtils.isNotBottomButton(values[1])) {
                            String path = values[0];
                            if (!new File(path).exists()) {

                                String file = WebAppUtils
                                        .copyFileToDiyImages(this, box, path);

                                if (file != null) {
                                    String modifiedString = file;
                                    for (int j = 1; j < values.length; j++) {
                                        modifiedString += "!!" + values[j];
                                    }
                                    String sql = "Update Contents_Setup Set setup_value = '"
                                            + modifiedString + "' Where app_srno = " + app_srno
                                            + " " + "and setup_srno = "
                                            + setupSrno + " and " + "contents_srno = "
                                            + contentSrno;
                                    database.execSql(sql);
                                }

                                count++;
                            }
                        }
                    }

                    if (values.length > 3) {
                        String pageSrno = values[3];
                        if (pageSrno != null && !"".equals(pageSrno)) {
                            long pagesSrno = Long.valueOf(values[3]);
                            query = "Select pages_filename From Pages Where app_srno = "
                                    + app_srno + " " + "and " + "pages_srno = " + values[3];
                            Cursor rqs = database.rawAppSettingQuery(query);
                            if (rqs.getCount() > 0) {
                                rqs.moveToFirst();
                                String valson = rqs.getString(0);
                                if (!new File(valson).exists()) {
                                    String pageName = WebAppUtils.generatePageHtml(this, app_srno, pagesSrno);
                                    if (pageName != null) {
                                        String sql = "Update Pages Set pages_filename = '"
                                                + pageName + "' Where app_srno = " + app_srno + " and pages_srno = " + pagesSrno;
                                        database.execSql(sql);
                                    }
                                }
                            }
                            rqs.close();

                            query = "Select setup_value, para_srno From Para_Setup Where app_srno = " + app_srno + " and pages_srno = "
                                    + values[3] + " and setup_name = 'Path'";

                            Cursor qurs2 = database.rawContentsSettingQuery(query);
                            int count2 = qurs2.getCount();

                            if (count2 > 0) {
                                qurs2.moveToFirst();
                                for (int j = 0; j < count2; j++) {
                                    String values2 = qurs2.getString(0);
                                    int paraSrno = qurs2.getInt(1);

                                    if (values2 != null && !"".equals(values2)) {
                                        if (!new File(values2).exists()) {
                                            String file = WebAppUtils.copyFileToDiyImages(this,
                                                    box, values2);

                                            if (file != null) {
                                                String sql =
                                                        "Update Para_Setup Set setup_value = '" +
                                                                file + "' Where app_srno = " + app_srno + " " +
                                                                "and pages_srno = " + pagesSrno + " and para_srno = " + paraSrno + " and setup_name = 'Path' ";
                                                database.execSql(sql);
                                            }
                                            count++;
                                        }
                                    }
                                    qurs2.moveToNext();
                                }
                            }
                            qurs2.close();
                        }
                    }
                }
                rawContentsSettingQuery.moveToNext();
            }
        }
        rawContentsSettingQuery.close();

        database.close();

        return count <= 0;
    }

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
}
