package kr.co.belvano.web2app;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * @description
 * 어플 메인 화면으로 어플 리스트를 관리 해준다
 */
public class Web2App extends Activity {

	
	private int currentPage;
	private final int codeStatus;
	private final int codeUpload;
	private final int cancelCode;
	
	private static Web2AppDatabase database;
	private static ServerRequestThread serviceHolder;
	private static Handler mainHandler;	
	Handler handler;
	private Runnable refreshTask;

	private static List<AppInfo> apps = new ArrayList<AppInfo>();
	
	private int altIndex;

	
	private UserSession userInfo;

        
    /**
     * Creates an empty app in "edit" status and seeds its maker info, settings and menu items,
     * then returns the new app_srno. The empty app_name keeps it out of readAppsFromDb until a
     * name is saved.
     */
    public long createAppDraft()
    {
        database.open(); 
        long appSrno;
        String strNow  = WebAppUtils.formatDate(System.currentTimeMillis( ),"yyyyMMddHHmmss");
        appSrno = database.insertApp("","","","edit",strNow,0);
        database.updateMakerInfo(appSrno, getResources().getString(R.string.publisher_hint), getResources().getString(R.string.email_address_hint), getResources().getString(R.string.contact_number_hint), getResources().getString(R.string.message_hint), getResources().getString(R.string.website_hint),"","");

        // Use_Contents is only seeded when the new app has no row yet.
        int count=0;
        long setupSrno = 1;
    	String sqlUseContents =  "Select count(*) From Use_Contents Where app_srno = " + appSrno;
    	
		Cursor cur = database.rawUseContentsQuery(sqlUseContents);
		count = cur.getInt(0);
		cur.close();
		if( count < 1 ) {
			database.insertUseContents(appSrno,2);
		}

        
		// One App_Setup row is made per APP_SETUP_WEB2APP code, numbered from 1 in sort_order. The
		// updates below match on setup_name, so they change nothing for a name that this loop did
		// not insert.
		String sqlCommonCode = "Select common_clss_cd, Common_detail_cd From Common_Code"
	    		+ " Where common_clss_cd = '"+"APP_SETUP_WEB2APP" + "' Order By sort_order ";

		cur = database.rawCommonCodeQuery(sqlCommonCode);
		count = cur.getCount();
		cur.moveToFirst();
		
		for(int i=0; i<count; i++)
		{
			database.insertAppSetting(setupSrno, appSrno,cur.getString(1),null); 
			cur.moveToNext();
			setupSrno = setupSrno+1;
		}
		cur.close();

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
		

  	   
	   	// Each default menu item is added only if no Contents_Setup value for this app and
	   	// contents already contains its id, so a repeated call does not duplicate it.
	   	String queryTalk = "Select setup_value From Contents_Setup"
	    		+" Where app_srno = "+appSrno + " and contents_srno = " +WebAppUtils.getContentsSrno(this) + " and setup_value like '%ib_talkwithadmin%'";
			
		cur = database.rawAppSettingQuery(queryTalk);
		int rowCount = cur.getCount();
		cur.close();
		if( rowCount < 1 ) 
		{
		
		
		
	   	// The new row takes the current highest setup_srno plus one (a max of 3 gives 4). The max
	   	// is read again before each insert, so the talk, publisher and finish items get
	   	// consecutive numbers in that order.
	   	String sqlTalk = "Select max(setup_srno) From Contents_Setup"
	    		+" Where app_srno = "+appSrno + " and contents_srno = " +WebAppUtils.getContentsSrno(this);
			
		cur = database.rawContentsQuery(sqlTalk);
		int contentsSetupSrno  = cur.getInt(0) + 1;
		cur.close();
		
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
    
    
    
    
    class StringPair {
    	String[] values = new String[2];
    }
    

    /**
     * Ordered only by sortOrder. Equal values compare as 0, and Collections.sort is stable, so
     * ties keep their list order.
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


    /**
     * Same ordering rule as SortedEntry: sortOrder only, ties keep list order.
     */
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


    /**
     * Same ordering rule as SortedEntry: sortOrder only, ties keep list order.
     */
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
     * Holds one app row in fixed slots: 0 app_srno, 1 app_name, 2 app_eng_name, 3 app_create_date,
     * 4 app_icon, 5 server_app_srno, 20 maker_desc; 21 is never set here.
     */
    class AppInfo implements Comparable {
    	String[] fields = new String[22];
    
    	 @Override
    	 public int compareTo(Object o) {
    	         return compareByDate((AppInfo) o);
    	 }
    	 
    	 /**
    	  * Sorts newest first. fields[3] must be a yyyyMMddHHmmss timestamp, the same pattern
    	  * createAppDraft writes into app_create_date, so a later create time sorts ahead of an
    	  * earlier one.
    	  */
    	 public int compareByDate(AppInfo a) {
    		 SimpleDateFormat f  = new SimpleDateFormat("yyyyMMddHHmmss");
    		 Date one = null;
    		 Date another = null;
    		 try {
				 one = f.parse(this.fields[3]);
				 another = f.parse(a.fields[3]);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
    		 // Both parses must have succeeded here, since one or another is still null if the
    		 // format did not match.
    		 int result = one.compareTo(another); 
    		 if( result > 0 ) return -1; //descending order
    		 if( result < 0 ) return 1;
    		 return 0;
    	 }
    }

    /**
     * Only a message whose obj equals "run" starts a reload; any other message is only logged.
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
    
    private void postRunMessage() {
    	Message msg  = Message.obtain();
    	msg.obj = "run";
    	mainHandler.sendMessage(msg);
    }
    
    /**
     * Reads the local apps off the main thread. When online and logged in, or set to auto-login,
     * the list is requested from the server. Otherwise the local list is sorted here and
     * refreshTask is posted back to the main handler.
     */
    public void loadAppsInBackground() {
    	Thread t = new Thread() {
    		@Override
    		public void run() {
    			try {
					readAppsFromDb();
					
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

    /**
     * Sends message 201 to the request thread's handler, with the server path and the nickname as
     * class_code as name/value pairs.
     */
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
     * Appends every named, non-deleted app to the shared static list. Slots the query does not
     * return are filled with fixed defaults.
     */
    public void readAppsFromDb() {
    	database.open();
    	
    	String query = "Select app_srno, app_name, app_eng_name, app_create_date, app_icon, server_app_srno, maker_desc "
    			+ "From App Where app_name <> '' and app_status <> '"+"delete"+"' order by app_create_date desc ";
    	
    	Cursor cur = database.rawAppQuery(query);
    	int count = cur.getCount(); 
    	// The query already orders by app_create_date descending. The offline path in
    	// loadAppsInBackground sorts again with the same newest-first rule.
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

}
