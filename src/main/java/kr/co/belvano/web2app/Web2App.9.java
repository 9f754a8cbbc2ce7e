package kr.co.belvano.web2app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Web2App extends Activity {
	
	class PageItem implements Comparable 
	{
		String caption;
		String code;
		String label;
		int rank;
		int width;
		int height;
		int posX;
		int posY;
		String label2;
		@Override
		public int compareTo(Object another) 
		{
			return compareRank((PageItem) another);
		}

		public int compareRank(PageItem another)
		{
			return rank < another.rank ? -1 : rank > another.rank ? 1 : 0;
		}
	}
	class ContentItem implements Comparable 
	{
		String title;
		String color;
		String icon;
		String name;
		String appSrno;
		int priority;
		int setupSrno;
		int contentsSrno;
		int size;
		@Override
		public int compareTo(Object another) 
		{
			return compareOrder((ContentItem) another);
		}
		public int compareOrder(ContentItem another)
		{
			return priority < another.priority ? -1 : priority > another.priority ? 1 : 0;
		}
	}
	class SortableEntry implements Comparable {
		  String value;
		  String name;
		  int order;
		  int count;
		  String extra;
		  @Override
		  public int compareTo(Object other) {
		    return compareOrder((SortableEntry) other);
		  }
		  
		  public int compareOrder(SortableEntry other) {
		      return order < other.order ? -1
		           : order > other.order ? 1
		           : 0;
		  }
	}

	class StringPair
	{
		String [] values;
		public StringPair()
		{
			this.values = new String[2];
		}
	}
	private static ServerRequestThread serviceHolder;
	private static Web2AppDatabase database;
	private PopupWindow popupWindow;
	private static AlertDialog dialog;
	private static ProgressBar progressBar;
	private static AlertDialogs dialogHelper;
	private final int cancelCode;
	private static int selectedIndex;
	private final int codeStatus;
	private final int codeUpload;
	private final int codeIcon;
	private final int codeRelease;
	
	private UserSession userInfo;
	private static List<StringPair> groups = new ArrayList<StringPair>();
	private static List<AppInfo> apps = new ArrayList<AppInfo>();
	private static List<AppInfo> bestApps = new ArrayList<AppInfo>();
	private static List<ContentItem> buildItems = new ArrayList<ContentItem>();
	private static List<PageItem> items = new ArrayList<PageItem>();
	private String buildState;
	private static AppListAdapter adapter;
	private int retryCount;
	private int currentPage;
	Handler handler;
	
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
	public void addIconPair(String name, String url)
	{
		StringPair aPair = new StringPair();
		aPair.values[0] = name;
		aPair.values[1] = url;
		groups.add(aPair);
	}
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
					if (rec.getString(flist[j]) != null)
					{
						sfields[j] = rec.getString(flist[j]);
						if ("null".equals(sfields[j]))
							sfields[j] = "";
						if ("APP_ICON".equals(flist[j]))
						{
							if (sfields[j] != null && !"".equals(sfields[j]))
							{
								groups.clear();
								String iconfile = sfields[j];
								sfields[j] = iconPath(sfields[j], appSrno, 0, 1);
								addIconPair(iconfile, sfields[j]);
							}
						}
						
						
					}
					else
						sfields[j] = "";
				}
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

	private static String sqlNumber(String value)
	{
		return String.valueOf(Long.parseLong(value.trim()));
	}

	public void restoreIcons()
	{
		progressBar.setProgress(70);
		final Runnable r = new Runnable() {
	        @Override
	        public void run() 
	        {
				for(int i = 0; i < groups.size(); i++)
				{
					WebAppUtils.logInfo("", "RestoreIcon(" + i + "): " + WebAppUtils.getBaseUrl(Web2App.this) + groups.get(i).values[0] + "/" + groups.get(i).values[1]);
					if (groups.get(i).values[0] != null && !"".equals(groups.get(i).values[0]))
						if (groups.get(i).values[1] != null && !"".equals(groups.get(i).values[1]))
							downloadImage(WebAppUtils.getBaseUrl(Web2App.this) + groups.get(i).values[0], groups.get(i).values[1]);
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    apps.clear();
		bestApps.clear();
		buildItems.clear();
		items.clear();

	}
	

	public void removeApkAndRetry()
	{
		
		String apkName = apps.get(selectedIndex).fields[2] + "_" + apps.get(selectedIndex).fields[6] + ".apk";
		String path = WebAppUtils.getAppDataDirectory(this) + "/apk";
		String fName = path + "/" + apkName;
		
		File apkFile = new File(fName);
		if (apkFile.exists())
			apkFile.delete();
		showBuildDialog(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
		case 10:
			if (resultCode==RESULT_OK)
			{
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
}
