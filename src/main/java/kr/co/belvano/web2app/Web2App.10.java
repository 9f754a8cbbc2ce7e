package kr.co.belvano.web2app;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.ImageLoader;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.SimpleRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Web2App extends Activity {
    private UserSession userInfo;

    private static Web2AppDatabase database;

    private static AlertDialogs dialogHelper;

    private static List<AppInfo> apps = new ArrayList<AppInfo>();

    private static List<AppInfo> bestApps = new ArrayList<AppInfo>();

    private boolean installing;

    private int retryCount;
    private static ServerRequestThread serviceHolder;
    private LinearLayout listLayout;
    private String appKey;
    private static AppListAdapter adapter;

    private final int codeUpload;

    private final int cancelCode;
    private static int selectedIndex;
    private PopupWindow popupWindow;
    private AccessToken accessToken;

    private static String timeOut = "600000";
    private final int cancelCode2;
    private String[] buildInfo;
    private LinearLayout bottomLayout;
    private ListView listView;
    private int altIndex;
    private Timer timer;

    private int currentPage;

    private final int codeStatus;

    Handler handler;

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
        		
        		ShareOpenGraphContent content = builder.build();
        		ShareDialog shareDialog = new ShareDialog(Web2App.this);
        		shareDialog.show(content);
        		return null;
        	}
        };
        task.execute(values[0], values[1], values[2], values[3], values[4], values[5]);
    }
    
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
            int count = bestApps.size() / 3;
            int count2 = bestApps.size() % 3;
            if (count2 > 0) {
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

        public void onBestAppClick(int positionNumber) {
            altIndex = positionNumber;
            if (bestApps.get(altIndex).fields[7] == null || "null".equals(bestApps.get(altIndex).fields[7])) {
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
                            if (bestApps.get(altIndex).fields[9] != null && !"null".equals(bestApps.get(altIndex).fields[9])) {
                                String fileId = bestApps.get(altIndex).fields[9];
                                final String destinationFile = apkDir + "/"
                                        + WebAppUtils.getFileName(bestApps.get(altIndex).fields[6]);
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Web2app");
                                query.whereEqualTo("objectId", fileId);
                                query.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> list, ParseException ex) {
                                        if (ex == null) {
                                            if (WebAppUtils.isJellyBeanOrLater()) {
                                                setProgressBarIndeterminateVisibility(true);
                                            }
                                            WebAppUtils.showNotification(Web2App.this, bestApps.get(altIndex).fields[1],
                                                    getResources().getString(R.string.build_message6),
                                                    0);
                                            ParseObject obj = list.get(0);
                                            ParseFile parseFile = (ParseFile) obj.get("apkFile");
                                            parseFile.getDataInBackground(new GetDataCallback() {
                                                @Override
                                                public void done(byte[] data, ParseException ex) {
                                                    if (ex == null) {
                                                        try {
                                                            FileOutputStream fos = new FileOutputStream(destinationFile);
                                                            fos.write(data);
                                                            fos.close();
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
                                            obj.increment("apkBestCount", 1);
                                            obj.saveInBackground();
                                        } else {
                                            WebAppUtils.showToast(Web2App.this, "ParseQuery Error !!!");
                                        }
                                    }
                                });
                            } else {
                                String sourceFile = WebAppUtils.getBaseUrl(Web2App.this) + "/app_build/work"
                                        + bestApps.get(altIndex).fields[6];
                                final String destinationFile = apkDir + "/"
                                        + WebAppUtils.getFileName(bestApps.get(altIndex).fields[6]);
                                if (sourceFile != null && !"".equals(sourceFile) && destinationFile != null && !"".equals(destinationFile)) {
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

    class StringPair {
        String[] values = new String[2];
    }

    class SortableEntry implements Comparable<Object> {
        String code;
        String name;
        int order;
        int count;
        String extra;

        public int compareTo(Object obj) {
            return compareOrder((SortableEntry) obj);
        }

        public int compareOrder(SortableEntry entry) {
            return (this.order < entry.order ? -1 : (this.order > entry.order ? 1 : 0));
        }
    }

    class PageItem implements Comparable<Object> {
        String code;
        String caption;
        String label;
        int rank;
        int width;
        int height;
        int posX;
        int posY;
        String label2;

        public int compareTo(Object obj) {
            return compareRank((PageItem) obj);
        }

        public int compareRank(PageItem ranking) {
            return (this.rank < ranking.rank ? -1 : (this.rank > ranking.rank ? 1 : 0));
        }
    }

    class ContentItem implements Comparable<Object> {
        String name;
        String title;
        String icon;
        String color;
        String appSrno;
        int priority;
        int setupSrno;
        int contentsSrno;
        int size;

        public int compareTo(Object obj) {
            return compareOrder((ContentItem) obj);
        }

        public int compareOrder(ContentItem entry) {
            return (this.priority < entry.priority ? -1 : (this.priority > entry.priority ? 1 : 0));
        }
    }

    class AppInfo implements Comparable<Object> {
        String[] fields = new String[22];

        public int compareTo(Object rhs) {
            return compareByDate((AppInfo) rhs);
        }

        // Newest date first
        public int compareByDate(AppInfo rhs) {
            Date date1 = null;
            Date date2 = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                date1 = dateFormat.parse(fields[3]);
                date2 = dateFormat.parse(rhs.fields[3]);
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
            int result = date1.compareTo(date2);
            return (result > 0 ? -1 : (result < 0 ? 1 : 0));
        }
    }

    private class PostInstallTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.build_message13));
        }

        @Override
        protected Void doInBackground(Void... params) {
            return sendAppInfo(params);
        }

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
                if ("EXC00209".equals(errorCode)) {
                    showUpdateDialog(errorMessage);
                } else {
                    dialogHelper.showError(null, errorMessage, errorCode);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showSendComplete(result);
        }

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
}
