/*
 * Shows a rotating image banner of ads in a layout, backed by the local ad database. The
 * constructor starts a background request thread, asks the server for the ad list when the stored
 * fetch hour is older than the current hour, and loads the ads active this hour. Server replies
 * reach the handler, which saves ads, downloads their logo images through downloadPendingAds and
 * downloadBanner, and reloads the list once each logo is stored. attachBanner must run before
 * startRotation, because showNext writes into bannerView; the timer then advances currentIndex on
 * the UI thread every period, and clicks open the current ad's link and report the click.
 */
package kr.co.belvano.web2app.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.WebAppUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdBanner {
	/**
	 * Period in milliseconds between rotation ticks, passed to Timer.schedule; the first tick
	 * fires at once.
	 */
	private final int refreshPeriod = 10000; //갱신시간 10초
	private boolean debug = true; //debug flag
	
	private Activity activity;
	private Context context;
	private AlertDialogs errorHandler;
	private AdDatabase database;
	private UserSession userInfo;
	
	private List<AdItem> items = new ArrayList<AdItem>();
	private ServerRequestThread requestThread;
	private Timer timer;
	private ImageView bannerView;
	/**
	 * Current hour as ten digits, year through hour; being fixed-width, it compares correctly both
	 * as text in SQL and as a long against GET_DATE.
	 */
	private String dateKey;
	/**
	 * Index into items of the ad on screen; showNext moves it and the click listener reads it,
	 * both on the UI thread.
	 */
	private int currentIndex; //-1 means empty
	/**
	 * Stays false until the constructor has loaded items, and showNext shows the placeholder image
	 * while it is false.
	 */
	private boolean loaded;
	/**
	 * Inverted from blockFlag: exactly "Y" gives false, anything else, null included, gives true.
	 */
	private boolean adsBlocked;

	public AdBanner(Activity activity, final String blockFlag) {
		this.activity = activity;
		this.context = activity;
		if(debug) WebAppUtils.logInfo("", "Myad 생성중");
		
		errorHandler = new AlertDialogs(context);
		database = new AdDatabase(context);
		userInfo = new UserSession(context);

		// Field initializers run before the constructor body, so handler already exists here;
		// replies to messages sent to requestThread come back through it.
		requestThread = new ServerRequestThread(context, handler);
		requestThread.setDaemon(true);
		requestThread.start();
		timer = null; 
		loaded = false;
		currentIndex = -1;
		adsBlocked = "Y".equals(blockFlag) ? false : true;
		
		//현재 시간 구하기
		Date currentTime = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		dateKey = sdf.format(cal.getTime());
		
		//마지막 광고 갱신 시각 확인
		String getDate = database.getCodeName("AD", "GET_DATE");
		// No stored fetch hour, or an empty one, forces a request.
		if(getDate == null || "".equals(getDate) ) {
			requestAdInfo();
		} else {
			// Both values are in the same hour format, so a stored fetch hour before the current
			// one means the list is refetched at most once per hour while GET_DATE keeps being
			// stamped.
			long getDateValue = Long.valueOf(getDate);
			long dateKeyValue = Long.valueOf(dateKey);
			if(getDateValue < dateKeyValue) {
				requestAdInfo();
			}
		}
		// The request is only queued, so this first reload shows the ads already stored; the
		// handler reloads again when the reply arrives.
		reloadItems();
		loaded = true;
	}
	
	/**
	 * Runs on the thread that built this object; msg.obj is the JSON reply and msg.what is the
	 * request code that was sent.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = (JSONObject) msg.obj;			
			try {
				// When errorCode is missing, the exception leaves both strings null, since
				// errorCode is read first.
				if(!json.isNull("error"))  //서버에서 보낸 에러 메시지가 있다면  
				{   
					String errorMsg = null; 
					String errorCode = null;
					
					try {
						errorCode = json.getString("errorCode");
						errorMsg = json.getString("error");
					} catch (JSONException e) {
						e.printStackTrace(); 
					}

					errorHandler.showError(null, errorMsg, errorCode);   
				} else {
					switch (msg.what) {
						case 310:{ // REQUEST_GET_AD_LIST
							// A complete reply with data upserts the ads and starts their logo
							// downloads; empty data clears the ad table; either way items is
							// rebuilt.
							if( !json.isNull("success") && "complete".equals(json.getString("success")) == true ) { 
								JSONArray results = json.getJSONArray("data");
								if(debug) WebAppUtils.logInfo("", "Myad httpHandler");
								
								if(results.length() > 0){
									database.saveAdsFromJson(results);
									downloadPendingAds();
								}	else
									database.deleteAllAds();
								reloadItems();
							}
							break;
						}
						case 320:{ // REQUEST_AD_CLICK_EVENT
							if( !json.isNull("success") && "complete".equals(json.getString("success")) == true ) { 
								if(debug) {
									WebAppUtils.logInfo("", "클릭 완료");
								}
							}
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	//이미 다운받은 목록을 불러와서 뷰모델로 적재한다
	public void reloadItems() {
		// Rebuilds items from rows whose logo is ready (ad_change 1) and whose start/end window
		// holds dateKey, compared as text, so stored dates must share that ten-digit form.
		AdItem item = null;
		Cursor cursor = null;
		int count = 0;
		
		items.clear();
		
		database.open();
		
		String selectQuery = "";
		selectQuery = "SELECT adinfo_srno, title, desc, start_date, end_date, update_date, logo, link, etc, ad_change ";
		selectQuery += "FROM Ad_Info ";
		selectQuery += "WHERE ad_change = '1' and start_date <= '" + dateKey + "' and end_date >= '" + dateKey + "' ";

		cursor = database.query(selectQuery);
		count = cursor.getCount();
		if (count > 0) {
			cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
            	item = new AdItem();
				// columns is indexed by the select's column position: 6 is the local logo path and
				// 7 the link; position 0 goes to serial and ad_change is not kept.
				item.serial = cursor.getInt(0);
				item.columns[1] = cursor.getString(1);
				item.columns[2] = cursor.getString(2);
				item.columns[3] = cursor.getString(3);
				item.columns[4] = cursor.getString(4);
				item.columns[5] = cursor.getString(5);
				item.columns[6] = cursor.getString(6);
				item.columns[7] = cursor.getString(7);
				item.columns[8] = cursor.getString(8);		

				items.add(item);
				cursor.moveToNext();
			}
		}
		// A reload into a shorter list leaves no ad current until the next rotation tick.
		if (currentIndex >= items.size())
			currentIndex = -1;
		
		cursor.close();
		database.close();
	}
	
	//광고 하단 뷰 설정
	public void attachBanner(LinearLayout container) {
		// 컨테이너 정리
		container.removeAllViews();

		// Each call replaces the container's children with a new ImageView and rebinds bannerView
		// to it.
		bannerView = new ImageView(context); // 광고 배너

		int bannerHeight = getBannerHeight();
		LinearLayout.LayoutParams layoutParams;

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bannerHeight);

		bannerView.setLayoutParams(layoutParams);
		bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url;
				
				// With no current ad, a click opens a fixed default address and sends no click
				// report.
				if(currentIndex < 0)
					url = "http://www.adhost.example";
				else
					url = items.get(currentIndex).columns[7];

				// A link starting with "hidden" hides the banner instead of opening anything; the
				// click is still reported below.
				if (url.startsWith("hidden")) { // 더이상 보여질 필요가 없다.
					bannerView.setVisibility(View.GONE);
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						context.startActivity(intent);
					} catch (ActivityNotFoundException err) {
						Intent gmarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
						gmarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(gmarket);
					}
				}
				
				// The report goes only for a real ad and only when the network check passes; what
				// 320 matches the handler's click case.
				if(currentIndex >= 0 && WebAppUtils.checkNetworkAlert(context, true) == true) { 
					// 클릭이벤트 전송
					List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
					paramsList.add(new BasicNameValuePair("url", "/app/clickAdInfo.ax"));
					paramsList.add(new BasicNameValuePair("adinfo_srno", String.valueOf(items.get(currentIndex).serial)));
					paramsList.add(new BasicNameValuePair("adclick_model", Build.MODEL));
					paramsList.add(new BasicNameValuePair("adclick_os", Build.VERSION.RELEASE));
					paramsList.add(new BasicNameValuePair("adclick_eng_name", context.getPackageName()));
					Message msg = Message.obtain();
					msg.what = 320; // REQUEST_AD_CLICK_EVENT
					msg.obj = paramsList;
					requestThread.handler.sendMessage(msg);
					if(debug) WebAppUtils.logInfo("", "Myad loadDataFromServer");
				}
			}
		});

		container.addView(bannerView);
		if(debug) WebAppUtils.logInfo("", "Myad makeImageView");
	}
	
	//배너표시 - 순환로직
	public void showNext() {
		// Called from the Timer thread; all reads and changes of currentIndex and bannerView are
		// posted to the UI thread.
		new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
            			if(debug) WebAppUtils.logInfo("", String.format("displayAd %s %s %s", loaded, currentIndex, items.size()));
		            	if(!loaded){
		            		Drawable sampleImage = context.getResources().getDrawable(R.drawable.ic_ad);
		            		bannerView.setImageDrawable(sampleImage);		            	
		            	} else {
		            		if(items.size() > 0) {
		            			// With 3 items, index 2 becomes 3 and wraps to 0; from -1 the
		            			// first tick shows index 0.
		            			currentIndex++;
		            			if ( currentIndex >= items.size() ) 
		            				currentIndex = 0; 
		            		} else 
		            			currentIndex = -1;
		            		if(currentIndex < 0) {
		            			Drawable sampleImage = context.getResources().getDrawable(R.drawable.ic_ad);
		                		bannerView.setImageDrawable(sampleImage);
		            		} else {
		            			String logo = items.get(currentIndex).columns[6];

		            			File logoFile = new File(logo);
		            			// A missing logo file falls back to the placeholder; otherwise the
		            			// file is decoded scaled to the screen width and 50dp.
		            			if(!logoFile.exists()) {
		            				Drawable sampleImage = context.getResources().getDrawable(R.drawable.ic_ad);
		                    		bannerView.setImageDrawable(sampleImage);
		            			} else {
			            			Bitmap bitmapBanner = WebAppUtils.decodeSampledFile(logo, context.getResources().getDisplayMetrics().widthPixels, WebAppUtils.dpToPx(context, 50));		            			
			            			bannerView.setImageBitmap(bitmapBanner);
		            			}    					
		            		}
		            	}
		            }
                });
            }
        }).start();
	}
	
	// 서버에 요청해서 배너정보셋 업데이트함(JSON 사용)
	public void requestAdInfo() {
		// Without network nothing is sent and GET_DATE stays unchanged, so the next construction
		// asks again.
		if(WebAppUtils.checkNetworkAlert(context, true) == true) { 
			List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
			paramsList.add(new BasicNameValuePair("url", "/app/getAdInfo.ax"));
			Message msg = Message.obtain();
			msg.what = 310; // REQUEST_GET_AD_LIST
			msg.obj = paramsList;
			requestThread.handler.sendMessage(msg);
			if(debug) WebAppUtils.logInfo("", "Myad loadDataFromServer");
		}
	}
	
	//대기중인 광고들을 삭제, 추가, 업데이트 한다
	public void downloadPendingAds() {
		// Reads every pending row (ad_change 2) into arrays before closing the database, because
		// the downloads it starts finish later; each logo goes to Banner/Ad_<serial>.png under
		// external storage, e.g. serial 17 gives Ad_17.png.
		Cursor cursor = null;
		int cnt = 0;

        String selectQuery = ""; 
 
        selectQuery = "SELECT adinfo_srno, title, desc, start_date, end_date, update_date, logo, link, etc, ad_change "; 
        selectQuery += "FROM Ad_Info ";
        selectQuery += "WHERE ad_change = '2' ";

    	database.open();

    	cursor = database.query(selectQuery);
		cnt = cursor.getCount(); 
         
		int[] adinfoSerial = new int[cnt];
		String[] adLogo = new String[cnt];
        String[] logoImagePath =  new String[cnt];

        if (cnt > 0) {
			cursor.moveToFirst();
            for (int i = 0; i < cnt; i++) {
            	adinfoSerial[i] = cursor.getInt(0);
            	adLogo[i] = cursor.getString(6);
            	logoImagePath[i] = Environment.getExternalStorageDirectory().toString() + "/DIY2App/" + WebAppUtils.getNickname(context) + "/Banner";

            	logoImagePath[i] = logoImagePath[i] + "/Ad_" + String.valueOf(adinfoSerial[i]) + ".png";
				cursor.moveToNext();
			}
		} 
		if(debug) WebAppUtils.logInfo("", "Myad downloadAd");
		cursor.close();
		
		
		database.close();

		for (int i = 0; i < cnt; i++) {
			File fileLogoPath = new File(logoImagePath[i]);
			// An existing file is deleted and otherwise an empty one created; either way
			// downloadBanner writes the path afresh.
			if( fileLogoPath.exists() == true) {  //같은 파일이 있으면 삭제하고
		        fileLogoPath.delete();
			} else {
				try {
					fileLogoPath.createNewFile();    //빈 파일을 생성하고
				} catch (IOException e) {
					e.printStackTrace();
				}     
			}
			downloadBanner(adLogo[i], logoImagePath[i], adinfoSerial[i]);
		}
		
		// The fetch hour is stamped once the downloads are started, before any of them completes.
		database.updateCodeName("AD", "GET_DATE", dateKey);  
	}

	//파일 다운로드 (AsyncTask) 
	public void downloadBanner(final String imagePath, final String logoPath, final int serialNo) {
		// Fetches base URL plus the server's logo path on a background thread and copies it to
		// logoPath in 1 KB chunks; any exception is printed and swallowed.
		new AsyncTask<Integer, Integer, Void>() {

			protected Void doInBackground(Integer... params) {
				int count;

				try {
					String downLoadPath = WebAppUtils.getBaseUrl(context) + imagePath;
					URL url = new URL(downLoadPath);

					URLConnection conection = url.openConnection();
					conection.setConnectTimeout(30000);
					conection.setReadTimeout(30000);
					conection.connect();

					InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(logoPath);

					byte data[] = new byte[1024];

					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				// Runs on the UI thread whether or not the copy succeeded; it marks the row ready
				// with its local path so the next reload includes it.
				database.updateLogo(serialNo, logoPath);	
				reloadItems();
				if(debug) WebAppUtils.logInfo("", "Myad onPostExecute");
			}

		}.execute();
	}
	
	//배너 높이를 반환한다 
	public int getBannerHeight() {
		// Height in dp picks the banner size: under 400 gives 32dp, under 720 gives 50dp,
		// otherwise 90dp; e.g. 1920px at density 3.0 is 640dp, so 50dp.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();  
		float screenHeight = dm.heightPixels / dm.density; 
		int bannerHeight = 0;

		if ( screenHeight < 400 ) {
			bannerHeight = WebAppUtils.dpToPx(context, 32);  
		} else {
			if ( screenHeight < 720 ) {
				bannerHeight = WebAppUtils.dpToPx(context, 50);  
			} else {
				bannerHeight = WebAppUtils.dpToPx(context, 90);
			} 
		} 
		
		return bannerHeight;
	}
	

	
	/*--- 광고 회전 관련 메소드 ---*/
	
	public void startRotation() {
		//타이머 정의 
		if (timer == null) {
			// The null check keeps repeated starts from stacking timers.
			timer = new Timer();
			timer.schedule(new RotationTask(), 0, refreshPeriod);
		}
	}
	
	public void stopRotation() {
		if (timer != null) {
			// A cancelled Timer cannot be rescheduled, so clearing it lets startRotation build a
			// new one.
			timer.cancel();
			timer = null;
		}
	}
	
	
	/*--- 내부클래스 ---*/
	
	class AdItem {
		int serial;
		/**
		 * Only slots 1 to 8 are filled, by reloadItems.
		 */
		String[] columns = new String[20];
	}
	
	class RotationTask extends TimerTask {
		/**
		 * Runs on the Timer's background thread.
		 */
		public void run() {
			showNext();
		}
	}
}
