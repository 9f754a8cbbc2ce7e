package kr.co.belvano.web2app;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.CustomTextView;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Web2App extends Activity {
	/**
	 * Row of 22 string fields read by index. fields[0] keys the App queries, fields[3] holds a
	 * yyyyMMddHHmmss timestamp, and fields[5] is sent as app_srno on uploads.
	 */
	class AppInfo implements Comparable {
		String[] fields = new String[22];

		@Override
		public int compareTo(Object another) {
			// Raw Comparable: passing anything other than an AppInfo throws ClassCastException.
			return compareByDate((AppInfo) another);
		}

		// 생성일(fields[3]) 기준 내림차순
		public int compareByDate(AppInfo an) {
			int nResult = 0;
	    	// A new formatter on each call, so comparisons never share a SimpleDateFormat
	    	// instance. Both sides are parsed with the same default zone, so their order is
	    	// consistent.
	    	SimpleDateFormat  dateFormat  = new SimpleDateFormat  ("yyyyMMddHHmmss");
	    	Date date1 = null;
			Date date2 = null;
			
			try {
				date1 = dateFormat.parse(this.fields[3]);
				date2 = dateFormat.parse(an.fields[3]);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			
			// Inverts the natural order, so later timestamps sort first. Equal timestamps return
			// 0, so a stable sort keeps their input order.
			nResult = date1.compareTo(date2);
			if (nResult > 0) {
				nResult = -1;
			} else if (nResult < 0) {
				nResult = 1;
			} else {
				nResult = 0;
			}
			
			return nResult;
		}
	}

	class ContentItem implements Comparable {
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
		
		/**
		 * Ascending by priority. Equal priorities return 0 and keep their relative order in a
		 * stable sort.
		 */
		public int compareOrder(ContentItem an) {
			int nResult = 0;
			
			if (this.priority < an.priority)
				nResult = -1;
			else if (this.priority > an.priority)
				nResult = 1;

			return nResult;
		}
	}

	class PageItem implements Comparable {
		String code;
		String label;
		String label2;
		int posX;
		int posY;
		int width;
		int height;
		int rank;
		String caption;

		@Override
		public int compareTo(Object another) {
			return compareRank((PageItem) another);
		}
		
		/**
		 * Orders by posX only. rank and the other fields do not take part.
		 */
		public int compareRank(PageItem an) {
			int nResult = 0;
			
			if (this.posX < an.posX)
				nResult = -1;
			else if (this.posX > an.posX)
				nResult = 1;

			return nResult;
		}
	}
	
	class SortableEntry implements Comparable {
		String value;
		String name;
		int order;
		int count;
		String extra;
		
		@Override
		public int compareTo(Object another) {
			return compareOrder((SortableEntry) another);
		}
		
		/**
		 * Ascending by order. Equal values compare as 0.
		 */
		public int compareOrder(SortableEntry an) {
			int nResult = 0;
			
			if (this.order < an.order)
				nResult = -1;
			else if (this.order > an.order)
				nResult = 1;

			return nResult;
		}
	}
	
	/**
	 * Two-slot string holder used as the element type of lstAppGroup.
	 */
	class StringPair {
		String[] values = new String[2];
	}

	private static Web2AppDatabase m_clsDatabase;

    private String[] arrSetupBuild;

    /**
     * Static, so these lists outlive any one activity instance and are shared by all of them.
     * nSelectedIndexBuild is an index into lstApp.
     */
    private static List<StringPair> lstAppGroup = new ArrayList<>();
    private static List<AppInfo> lstApp = new ArrayList<>();
    private static List<AppInfo> lstAppSorted = new ArrayList<>();
    private static List<ContentItem> lstContentForLoop = new ArrayList<>();
    private static List<PageItem> lstMenuIcon = new ArrayList<> ();
	private static int nSelectedIndexBuild;

    private RadioButton chkDeploy;
    
    private static AlertDialogs clsDialog;

    private float fProgressLoop;

	private static ProgressBar progress;
	Handler handler;
	private String strAppId;
	private String strAppName;
	private String strAppKey;
	private String strMenuAllIconFileName;
	private String strIntroBackAdd2;
	private String strIntroProfile;
	private String strIntroBackAdd1;
	private UserSession myUserSession;

	private Timer timer;
	/**
	 * Sent as a string time_out parameter with every request in this class.
	 */
	private static String strTimeOut = "600000";
	private int nHttpThreadId;
	private int nHttpRetryCount;

	private static ServerRequestThread m_clsServerRequest;
	private static CustomTextView txtStatus;
	private final int CANCEL_TIMEOUT;
	private PopupWindow cancelPopup;
	private final int timerCnt;
	private final int norTime;
	private int maxCnt;
	private int nProgressRange;
	private final int PROGRESS_DLG;
    private final int CANCEL_ASYNC;

	/**
	 * Collects the selected app's row, setups, pages, paragraphs and paragraph setups into JSON
	 * strings and sends them as one request with what code 301.
	 */
	private void uploadAppInfo() {
		txtStatus.setText(getResources().getString(R.string.build_message3));
		
	    Runnable run1 = new Runnable() {
            @Override
            public void run() {
				JSONObject obj = new JSONObject();
				JSONObject contents = new JSONObject();
				JSONArray setup = new JSONArray();
				JSONArray contentsSetup = new JSONArray();
				JSONArray paras = new JSONArray();
				JSONArray pages = new JSONArray();
				JSONArray paraSetup = new JSONArray();
				Cursor cursor = null;
				String strSql = "";
		        
				// The connection is opened once for all six queries and closed only after the last
				// cursor is closed.
				m_clsDatabase.open();
		        
		        strSql = "Select app_srno, app_name, app_eng_name, app_icon, app_status, app_create_date, "
		        		+ "server_app_srno, server_user_id, maker_name, maker_email, maker_tel, maker_desc, "
		        		+ "maker_website, market_class, home_url "
		        		+ "From App"
		        		+ " Where app_srno = " + lstApp.get(nSelectedIndexBuild).fields[0];

		        cursor = m_clsDatabase.rawAppQuery(strSql);
		        // With no matching App row, obj stays empty and is still sent as "{}", without
		        // app_deployment.
		        if (cursor.getCount() > 0) {
		        	cursor.moveToFirst();
		        	try {
		        		obj.put("app_srno", cursor.getInt(0));
		        		obj.put("app_name", cursor.getString(1));
		        		obj.put("app_eng_name", cursor.getString(2));
		        		obj.put("app_icon", cursor.getString(3));
		        		obj.put("app_status", cursor.getString(4));
		        		obj.put("app_create_date", cursor.getString(5));
						obj.put("server_app_srno", cursor.getString(6));
						obj.put("server_user_id", cursor.getString(7));
						obj.put("maker_name", cursor.getString(8));
						obj.put("maker_email", cursor.getString(9));
						obj.put("maker_tel", cursor.getString(10));
						obj.put("maker_desc", cursor.getString(11));
						obj.put("maker_website", cursor.getString(12));
						obj.put("market_class", cursor.getString(13));
		        		obj.put("home_url", cursor.getString(14));
			        	
			        	// Adds the deploy choice to the app row as "Y" or "N". It is only reached
			        	// when the App row exists.
			        	if (chkDeploy.isChecked()) {
			        		obj.put("app_deployment", "Y");
			        	} else {
			        		obj.put("app_deployment", "N");
			        	}
		        	} catch (JSONException e1) {
						e1.printStackTrace();
					}
		        }
		        cursor.close();

		        try {
					// If fields[0] is not numeric, Long.valueOf throws before contents_srno is
					// put, so use_contents is sent without both keys.
					contents.put("app_srno", Long.valueOf(lstApp.get(nSelectedIndexBuild).fields[0]));
					contents.put("contents_srno", WebAppUtils.getContentsSrno(Web2App.this));
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

		        strSql = "Select setup_srno, app_srno, setup_name, setup_value "
		        		+ "From App_Setup"
		        		+ " Where app_srno = " + lstApp.get(nSelectedIndexBuild).fields[0];

		        cursor = m_clsDatabase.rawSettingQueryPlaceholder(strSql);
		        final int nAppSetupCount = cursor.getCount();
		        if (nAppSetupCount > 0) {
		        	cursor.moveToFirst();
		        	// moveToFirst is called only when rows exist, and the loop runs exactly
		        	// getCount() rows. The JSON array keeps the query's row order.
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
		        		+ " Where app_srno = " + lstApp.get(nSelectedIndexBuild).fields[0] + " and "
		        		+ "contents_srno = " + WebAppUtils.getContentsSrno(Web2App.this)
		        		+ " order by setup_order ";

		        cursor = m_clsDatabase.rawContentsSettingQuery(strSql);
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
		        		+ " Where app_srno = " + lstApp.get(nSelectedIndexBuild).fields[0]
		        		+ " order by pages_srno ";

		        cursor = m_clsDatabase.rawQuery(strSql);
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
		        		+ " Where app_srno = " + lstApp.get(nSelectedIndexBuild).fields[0]
		        		+ " order by pages_srno, para_order ";

		        cursor = m_clsDatabase.rawQuery(strSql);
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

		        // The JSON array keeps this ordering: by page, then paragraph, then setup_order.
		        strSql = "Select setup_srno, para_srno, pages_srno, app_srno, setup_type, setup_name, setup_value, setup_order "
		        		+ "From Para_Setup"
		        		+ " Where app_srno = " + lstApp.get(nSelectedIndexBuild).fields[0]
		        		+ " order by pages_srno, para_srno, setup_order ";

		        cursor = m_clsDatabase.rawQuery(strSql);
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

		        m_clsDatabase.close();
		        
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("url", "/app/transAppInfo2.ax"));
    			params.add(new BasicNameValuePair("upload", "UPLOAD"));
    			params.add(new BasicNameValuePair("app", obj.toString()));
    			params.add(new BasicNameValuePair("use_contents", contents.toString()));
    			params.add(new BasicNameValuePair("app_setup", setup.toString()));
    			params.add(new BasicNameValuePair("contents_setup", contentsSetup.toString()));
       			params.add(new BasicNameValuePair("pages", pages.toString()));
       			params.add(new BasicNameValuePair("paragraph", paras.toString()));
       			params.add(new BasicNameValuePair("para_setup", paraSetup.toString()));
    			params.add(new BasicNameValuePair("class_code", WebAppUtils.getNickname(Web2App.this)));
    			params.add(new BasicNameValuePair("app_version", WebAppUtils.getAppVersionName(Web2App.this)));
    			params.add(new BasicNameValuePair("time_out", strTimeOut));
    			// Every request carries nHttpThreadId in its data Bundle and its parameter list in
    			// obj. The what code tells the receiving handler which upload this is.
    			Message msg = Message.obtain();
    			Bundle data = new Bundle();
    			data.putInt("http_threadno", nHttpThreadId);
    			msg.setData(data);
    			msg.what = 301;	// 앱 정보 전송
    			msg.obj = params;

    			// Delivered on the thread that owns m_clsServerRequest.handler, not on this one.
    			m_clsServerRequest.handler.sendMessage(msg);
            }
        };
        Handler h = new Handler();
        // new Handler() binds to this thread's looper, so the runnable runs on the same thread
        // after 100 ms. That gives the looper a turn, so the status text set above can be drawn
        // before the database work.
        h.postDelayed(run1, 100);
	}

    /**
     * First link of the file upload chain: icon, splash, intro back, intro back add 1 and 2, intro
     * profile, menu all icon, then the content files. An empty or null value skips straight to the
     * next link. After sending, the method does not advance the chain itself.
     */
    private void uploadIcon(){
    	txtStatus.setText(getResources().getString(R.string.build_message4, "Icon"));
    	
		if (strAppName != null && !"".equals(strAppName)) {
	        Runnable run1 = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					
					params.add(new BasicNameValuePair("url", "/app/saveAppIcon.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					// strAppName is sent as the icon file.
					params.add(new BasicNameValuePair("file", strAppName));
					params.add(new BasicNameValuePair("mode", "A"));
					// The upload steps send fields[5] as app_srno, while the App queries in
					// uploadAppInfo key on fields[0]. Keep each index where it is used.
					params.add(new BasicNameValuePair("app_srno", lstApp.get(nSelectedIndexBuild).fields[5]));
					params.add(new BasicNameValuePair("time_out", strTimeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", nHttpThreadId);
					msg.setData(data);
					msg.what = 302;	// 아이콘 업로드
					msg.obj = params;

					m_clsServerRequest.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(run1, 100);
		} else {
			uploadSplash();
		}
    }

    private void uploadSplash(){
		if (strAppId != null && !"".equals(strAppId)) {
	        Runnable run1 = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					// strAppId is sent as the splash file.
					params.add(new BasicNameValuePair("file", strAppId));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", lstApp.get(nSelectedIndexBuild).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "SPLASH"));
					params.add(new BasicNameValuePair("time_out", strTimeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", nHttpThreadId);
					msg.setData(data);
					msg.what = 303;	// 스플래시 이미지 업로드
					msg.obj = params;

					m_clsServerRequest.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(run1, 100);
		} else {
			uploadIntroBack();
		}
    }

    private void uploadIntroBack(){
		if (strAppKey != null && !"".equals(strAppKey)) {
	        Runnable run1 = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					// strAppKey is sent as the intro background file.
					params.add(new BasicNameValuePair("file", strAppKey));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", lstApp.get(nSelectedIndexBuild).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "INTRO_BACK_IMAGE"));
					params.add(new BasicNameValuePair("time_out", strTimeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", nHttpThreadId);
					msg.setData(data);
					msg.what = 3031;	// 인트로 배경 업로드
					msg.obj = params;

					m_clsServerRequest.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(run1, 100);
		} else {
			uploadIntroBackAdd1();
		}
    }

    private void uploadIntroBackAdd1(){
		if (strIntroBackAdd1 != null && !"".equals(strIntroBackAdd1)) {
	        Runnable run1 = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", strIntroBackAdd1));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", lstApp.get(nSelectedIndexBuild).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "INTRO_BACK_IMAGE_ADD1"));
					params.add(new BasicNameValuePair("time_out", strTimeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", nHttpThreadId);
					msg.setData(data);
					msg.what = 3032;	// 인트로 추가 배경 1 업로드
					msg.obj = params;

					m_clsServerRequest.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(run1, 100);
		} else {
			uploadIntroBackAdd2();
		}
    }

    private void uploadIntroBackAdd2(){
		if (strIntroBackAdd2 != null && !"".equals(strIntroBackAdd2)) {
	        Runnable run1 = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", strIntroBackAdd2));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", lstApp.get(nSelectedIndexBuild).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "INTRO_BACK_IMAGE_ADD2"));
					params.add(new BasicNameValuePair("time_out", strTimeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", nHttpThreadId);
					msg.setData(data);
					msg.what = 3033;	// 인트로 추가 배경 2 업로드
					msg.obj = params;

					m_clsServerRequest.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(run1, 100);
		} else {
			uploadIntroProfile();
		}
    }

    private void uploadIntroProfile(){
		if (strIntroProfile != null && !"".equals(strIntroProfile)) {
	        Runnable run1 = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", strIntroProfile));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", lstApp.get(nSelectedIndexBuild).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "INTRO_PROFILE_IMAGE"));
					params.add(new BasicNameValuePair("time_out", strTimeOut));
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", nHttpThreadId);
					msg.setData(data);
					msg.what = 3034;	// 인트로 프로필 이미지 업로드
					msg.obj = params;

					m_clsServerRequest.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(run1, 100);
		} else {
			uploadMenuAllIcon();
		}
    }

    /**
     * Last optional file step. With no file it resets the counter and goes straight to the content
     * files.
     */
    private void uploadMenuAllIcon(){
		if (strMenuAllIconFileName != null && !"".equals(strMenuAllIconFileName)) {
	        Runnable run1 = new Runnable() {
	            @Override
	            public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("url", "/app/saveAppSetup.ax"));
					params.add(new BasicNameValuePair("upload", "UPLOAD"));
					params.add(new BasicNameValuePair("file", strMenuAllIconFileName));
					params.add(new BasicNameValuePair("mode", "A"));
					params.add(new BasicNameValuePair("app_srno", lstApp.get(nSelectedIndexBuild).fields[5]));
					params.add(new BasicNameValuePair("setup_name", "MENU_ALL_ICON"));
					params.add(new BasicNameValuePair("time_out", strTimeOut));
					WebAppUtils.logInfo("", "strMenuAllIconFileName="+strMenuAllIconFileName);
					Message msg = Message.obtain();
					Bundle data = new Bundle();
					data.putInt("http_threadno", nHttpThreadId);
					msg.setData(data);
					msg.what = 3035;	// 메뉴 전체 아이콘 업로드
					msg.obj = params;

					m_clsServerRequest.handler.sendMessage(msg);
				}
	        };
	        Handler h = new Handler();
	        h.postDelayed(run1, 100);
		} else {
			// The counter is reused as the index into lstContentForLoop, so it must start at 0
			// before the first uploadContentFiles call.
			nHttpRetryCount = 0;
			// Integer arithmetic, so "* 10 / 10" changes nothing and the share is truncated before
			// it becomes a float: with nProgressRange 30 and 4 items, 30 / 4 = 7, then 70, then 7,
			// giving 7.0f. lstContentForLoop must not be empty here, since integer division by
			// zero throws.
			fProgressLoop = nProgressRange / lstContentForLoop.size() * 10 / 10;
			uploadContentFiles();
		}
    }

    /**
     * Uploads one content setup file per call, using nHttpRetryCount as the index into
     * lstContentForLoop. Past the last item it sets progress to 40 and moves on to
     * uploadNextSetup. A sent item does not advance the index here.
     */
    private void uploadContentFiles(){
    	if (nHttpRetryCount > 0) {
    		// Shown only after the first item, as "index / total", for example "3 / 10". The index
    		// counts skipped items as well.
    		txtStatus.setText(getResources().getString(R.string.build_message4, String.format("%d / %d", nHttpRetryCount, lstContentForLoop.size())));
    	}
    	
        Runnable run1 = new Runnable() {
            @Override
            public void run() {
    			List<NameValuePair> params = new ArrayList<NameValuePair>();
    			// The bound is checked when the runnable runs, not when it is posted, so
    			// nHttpRetryCount is read as it stands 100 ms after this method was called.
    			if (nHttpRetryCount < lstContentForLoop.size()) {
    				if (lstContentForLoop.get(nHttpRetryCount).name != null) {
		    			params.add(new BasicNameValuePair("url", "/app/saveContentsSetupFile.ax"));
		    			params.add(new BasicNameValuePair("upload", "UPLOAD"));
		    			params.add(new BasicNameValuePair("file", lstContentForLoop.get(nHttpRetryCount).name));
		    			params.add(new BasicNameValuePair("mode", "A"));
		    			params.add(new BasicNameValuePair("contents_srno", String.valueOf(lstContentForLoop.get(nHttpRetryCount).contentsSrno)));
		    			params.add(new BasicNameValuePair("app_srno", lstApp.get(nSelectedIndexBuild).fields[5]));
		    			params.add(new BasicNameValuePair("setup_srno", String.valueOf(lstContentForLoop.get(nHttpRetryCount).setupSrno)));
		    			// The ContentItem fields are sent under other parameter names: icon as
		    			// menu_name, color as menu_url, appSrno as page_srno. The server sees only
		    			// this mapping, so keep it when renaming fields.
		    			params.add(new BasicNameValuePair("menu_name", lstContentForLoop.get(nHttpRetryCount).icon));
		    			params.add(new BasicNameValuePair("menu_url", lstContentForLoop.get(nHttpRetryCount).color));
		    			params.add(new BasicNameValuePair("page_srno", lstContentForLoop.get(nHttpRetryCount).appSrno));
		    			params.add(new BasicNameValuePair("time_out", strTimeOut));
		    			Message msg = Message.obtain();
		    			Bundle data = new Bundle();
		    			data.putInt("http_threadno", nHttpThreadId);
		    			msg.setData(data);
		    			msg.what = 304;	// 콘텐츠 설정 파일 업로드
		    			msg.obj = params;

		    			m_clsServerRequest.handler.sendMessage(msg);
    				} else {
	    				// A null name skips the item. The recursive call only posts a new
	    				// runnable, so the stack does not grow, but each skipped item costs one
	    				// more 100 ms delay.
	    				nHttpRetryCount++;
	    				uploadContentFiles();
    				}
    			} else {
    				progress.setProgress(40);
    				
    				if (lstMenuIcon.size() > 0) {
		    			nHttpRetryCount = 0;
						// Same truncating integer share as for the content files, now per menu
						// icon. When lstMenuIcon is empty, neither the counter nor fProgressLoop
						// is reset, and nHttpRetryCount stays equal to lstContentForLoop.size().
						fProgressLoop = nProgressRange / lstMenuIcon.size() * 10 / 10;
    				}
    				
			    	uploadNextSetup();
    			}
            }
        };
        Handler h = new Handler();
        h.postDelayed(run1, 100);
    }
}
