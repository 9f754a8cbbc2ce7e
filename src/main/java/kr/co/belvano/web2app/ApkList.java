/*
 * Shows the deployed apps from the server as a paged grid of three per row, and lets the user
 * download and install an app's APK or, as admin, change its deployment ban. Each request is a
 * name/value list sent as a Message with code 215 (list), 225 (download count) or 227 (ban) to a
 * ServerRequestThread, and handler switches on the same codes to read the JSON replies, fill the
 * static appList and refresh the static adapter. PagingScrollListener calls loadPage for the next
 * page as the list nears its end, and toggleSort clears everything and restarts at page 1. Tapping
 * a cell stores selectedIndex and selectedApp, which the later download, install and count steps
 * read.
 */
package kr.co.belvano.web2app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.ImageLoader;
import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.WebAppUtils;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkList extends Activity {
	private UserSession userSettings;
	/**
	 * Background thread for server calls; requests are posted to its handler field with the
	 * parameter list as msg.obj.
	 */
	private ServerRequestThread serverThread;
	private static AlertDialogs dialogHelper;
	/**
	 * Static and set on every onCreate from the session flag "Y"; getView reads it to decide
	 * whether cells get the long-press ban listener.
	 */
	private static boolean isAdmin;
	
	/**
	 * Either RECENT or DOWNLOAD, sent as sort_cd; toggleSort flips it before every reload.
	 */
	private String sortCode;
	/**
	 * Search text sent with every page request; an empty string sends no filter text.
	 */
	private String keyword;
	private TextView titleView;
	private ListView listView;
	private PagingScrollListener scrollListener;
	private String[] parseKeys = new String[2];
	/**
	 * Static selection written by confirmInstall and confirmDeploymentBan and read later by
	 * delayed callbacks, so a newer selection made before they run changes which app they act on.
	 */
	static private int selectedIndex;
	static private AppEntry selectedApp;
	
	/**
	 * Entries asked for per page; 30 entries fill 10 grid rows.
	 */
	private final int pageCount = 30;
	/**
	 * Only used for the first request after a clear; later page numbers come from
	 * PagingScrollListener.
	 */
	private int currentPage = 1;
	
	/**
	 * One entry of the list reply, by slot: 0 APP_SRNO, 1 APP_NAME, 2 APP_ENG_NAME, 3
	 * APP_CREATE_DATE, 4 APP_ICON, 5 MAKER_NAME, 6 APP_LOCATION with "null" turned into "", 7 raw
	 * APP_LOCATION, 8 APP_SHAREABLE_URL, 9 USER_SRNO, 10 APP_PARSE_ID; the remaining slots stay
	 * null.
	 */
	class AppEntry {
		String[] values = new String[15];
	}
	/**
	 * Static, so it is shared by every instance and outlives the activity; callers clear it before
	 * asking for page 1 so old entries don't mix with new ones.
	 */
	static private List<AppEntry> appList = new ArrayList<AppEntry>();
	static private AppListAdapter adapter;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView; Jelly Bean and later get an
		// action-bar spinner for downloads, older versions drop the system title and use the
		// layout's own title bar (see initViews).
		if (WebAppUtils.isJellyBeanOrLater()) {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.apk_list);
		
		userSettings = new UserSession(this);
		if ("Y".equals(userSettings.getIsAdmin())) {
			isAdmin = true;
		} else {
			isAdmin = false;
		}
		
		// The thread must be created and started before initViews, whose first loadPage posts to
		// serverThread.handler.
		serverThread = new ServerRequestThread(this, handler);
		serverThread.setDaemon(true);
		serverThread.start();
		
		dialogHelper = new AlertDialogs(this);
		
		// 정렬 코드
		sortCode = "RECENT";
		
		// 검색 초기화
		keyword = "";

		// initViews loads page 1 directly, so the first list is sorted RECENT; every later reload
		// flips the order first.
		initViews();
		
		WebAppUtils.sendFabricEvent(this, "ContentView", new String[]{"공개된APP목록", "", ""});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the activity; the key event is still passed to the superclass afterwards.
		switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	finish();
            break;
        }
        
		return super.onKeyDown(keyCode, event);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Only Jelly Bean and later build the action-bar menu; older versions rely on the ibBack
        // and ibSort buttons in the layout title, and true is returned either way.
        if (WebAppUtils.isJellyBeanOrLater()) {
        	getMenuInflater().inflate(R.menu.search_view, menu);

        	// SearchView
	        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
	        searchView.setQueryHint(getResources().getString(R.string.input_keyword));
	        
	        // 검색 조건 적용
	        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					// 검색어 설정
					keyword = query;
					// Submitting goes through toggleSort, so it also flips the sort order while
					// restarting at page 1 with the new keyword.
					toggleSort();
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing is consumed without reloading; the list only changes on submit or
					// close.
					return true;
				}
			});
	        
	        // 검색 종료
	        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				
				@Override
				public boolean onClose() {
					// Clearing the keyword and calling toggleSort reloads the unfiltered list and
					// flips the sort order again.
					keyword = "";
					toggleSort();
					return false;
				}
			});

	        // Id 105 is the one onOptionsItemSelected matches to toggle the sort.
	        MenuItem itemAdd = menu.add(0, 105, 1, getResources().getString(R.string.main_menu5));
			itemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			itemAdd.setIcon(R.drawable.ic_sort);
			
			ActionBar actionBar = getActionBar();
			actionBar.setIcon(R.drawable.ic_apk_list);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
        }
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case 105: {
				toggleSort();
				break;
			}
			case android.R.id.home:
				finish();
				break;
			default:
			    break;
	    }
	    return true;
	}
	
	/**
	 * Resets all paging state before the new request: the entries are emptied and the view told,
	 * currentPage goes back to 1, and the scroll listener is reset so it can notice page 1
	 * arriving. Without reset, lastTotal would keep the old row count and no further page would
	 * load until the new list outgrew it.
	 */
	public void toggleSort() {
		appList.clear();
		adapter.notifyDataSetChanged();
		currentPage = 1;
		scrollListener.reset();
		
		if ("RECENT".equals(sortCode)) {
			sortCode = "DOWNLOAD";
		} else {
			sortCode = "RECENT";
		}
		
		loadPage(currentPage);
	}
	
	public void initViews() {
		LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		// The layout's title bar is only shown where there is no action-bar menu.
		if (!WebAppUtils.isJellyBeanOrLater()) {
			layoutTitle.setVisibility(View.VISIBLE);
		} else {
			layoutTitle.setVisibility(View.GONE);
		}
		
		// BackButton
		ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.tvTitle);
		
		// Sort Button
		ImageButton ibSort = (ImageButton) findViewById(R.id.ibSort);
		ibSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSort();
			}
		});
		
		adapter = new AppListAdapter(this);
		listView = (ListView) findViewById(R.id.lvList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		scrollListener = new PagingScrollListener();
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);
		
		// Offline, the list starts empty and only a later toggleSort asks for data.
		if (WebAppUtils.isOnline(this)) {
			appList.clear();
			adapter.notifyDataSetChanged();
			currentPage = 1;
			loadPage(currentPage);
		}
	}
	
	/**
	 * Created during field initialization on the main thread, so replies are handled on the UI
	 * thread. A reply with a non-null "error" goes to the error dialog; otherwise msg.what chooses
	 * the action.
	 */
	Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = (JSONObject) msg.obj;
			try {
				if (json.isNull("error")) {
					switch (msg.what) {
						// List reply from loadPage: entries are appended to appList, so rows build
						// up page after page.
						case 215: {
							if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
								// Parse SDK Initialize
								if (!json.isNull("parse_use") && "TRUE".equals(json.getString("parse_use")) 
										&& !json.isNull("db_info") && !"".equals(json.getString("db_info"))) {
									// Two 40-character slices of parse_info go into parseKeys;
									// parse_info must be at least 89 characters long, since
									// substring throws otherwise.
									String parseInfo = json.getString("parse_info");
									parseKeys[0] = parseInfo.substring(49, 89);
									parseKeys[1] = parseInfo.substring(2, 42);
									PushHelper.initParse(ApkList.this);
								}
								
								JSONArray jsonArray = json.getJSONArray("report");
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject jsonItem = jsonArray.getJSONObject(i);
										
										// Each reply row carries the overall TOTAL_CNT; only the
										// first row's is read and shown in the title with
										// grouping, e.g. 1234 becomes "(1,234)".
										if (i == 0) {
											String appCount = jsonItem.getString("TOTAL_CNT");
											
											if (WebAppUtils.isJellyBeanOrLater()) {
												getActionBar().setTitle(
														getResources().getString(R.string.apk_list)
														+ " ("
														+ String.format("%,d", Integer.valueOf(appCount))
														+ ")");
											} else {
												titleView.setText(getResources().getString(R.string.apk_list) + " ("
														+ String.format("%,d", Integer.valueOf(appCount)) + ")");
												titleView.setSelected(true);
											}
										}
										
										AppEntry item = new AppEntry();
										
										item.values[0] =  jsonItem.getString("APP_SRNO");
										
										// getString returns the text "null" for a JSON null, so
										// slots 1 to 6 map that text to an empty string for
										// display and URL building.
										if (!"null".equals(jsonItem.getString("APP_NAME"))) {
											item.values[1] =  jsonItem.getString("APP_NAME");
										} else {
											item.values[1] =  "";
										}
										if (!"null".equals(jsonItem.getString("APP_ENG_NAME"))) {
											item.values[2] =  jsonItem.getString("APP_ENG_NAME");
										} else {
											item.values[2] =  "";
										}
										if (!"null".equals(jsonItem.getString("APP_CREATE_DATE"))) {
											item.values[3] =  jsonItem.getString("APP_CREATE_DATE");
										} else {
											item.values[3] =  "";
										}
										if (!"null".equals(jsonItem.getString("APP_ICON"))) {
											item.values[4] =  jsonItem.getString("APP_ICON");
										} else {
											item.values[4] =  "";
										}
										if (!"null".equals(jsonItem.getString("MAKER_NAME"))) {
											item.values[5] =  jsonItem.getString("MAKER_NAME");
										} else {
											item.values[5] =  "";
										}
										if (!"null".equals(jsonItem.getString("APP_LOCATION"))) {
											item.values[6] =  jsonItem.getString("APP_LOCATION");
										} else {
											item.values[6] =  "";
										}
										
										// Slots 7 to 10 keep "null" as text; confirmInstall tests
										// slot 7 and slot 10 for it to decide whether and how to
										// download.
										item.values[7] =  jsonItem.getString("APP_LOCATION");
										item.values[8] =  jsonItem.getString("APP_SHAREABLE_URL");
										item.values[9] =  jsonItem.getString("USER_SRNO");
										item.values[10] =  jsonItem.getString("APP_PARSE_ID");
										
										appList.add(item);
									}
									// The grid is refreshed once per page, after all its entries
									// are added.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.notifyDataSetChanged();
										}
									});
								}
								WebAppUtils.logInfo("", "Apklist ReadDataCount:" + appList.size());
							}
							break;
						}
						case 225: {
							// Add Download Count Apk File
							if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
								WebAppUtils.logInfo("", "Add Download count Success !!!");
							}
							break;
						}
						// Ban reply only shows a toast; the list is not reloaded, so the grid
						// still shows the app.
						case 227: {
							if (!json.isNull("success") && "complete".equals(json.getString("success"))) {
								WebAppUtils.showToast(ApkList.this, "처리 되었습니다. !!!");
							}
							break;
						}
						default:
							break;
					}
				} else {
					// errorCode is read first, so if it is missing, error also stays null; the
					// exception is caught and the dialog is still shown with whatever was read.
					String error = null;
					String errorCode = null;
					try {
						errorCode = json.getString("errorCode");
						error = json.getString("error");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialogHelper.showError(null, error, errorCode);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Decides when to request the next page. totalItemCount counts grid rows, not entries, and
	 * pageIndex counts pages seen so far.
	 */
	public class PagingScrollListener implements AbsListView.OnScrollListener {
		private int pageIndex = 0;
		private int lastTotal = 0;
		private boolean canLoad = true;
		
		/**
		 * Called by toggleSort so the first page of the new list is counted as page 1 again.
		 */
		public void reset() {
			pageIndex = 0;
			lastTotal = 0;
			canLoad = true;
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Notices that the list has grown (a page arrived), counts it and arms one load by
			// clearing canLoad.
			if (canLoad && totalItemCount > lastTotal) {
				canLoad = false;
				lastTotal = totalItemCount;
				pageIndex++;
			}
			// Fires when the last visible row is within a screen of the end. Example: 10 rows, 5
			// visible, first at 0: 10-5=5 <= 0+5, so page 2 is requested as soon as page 1 shows.
			// canLoad then goes true, and with totalItemCount still 10 neither block runs until
			// the next page adds rows; a page that adds no rows leaves it idle.
			if (!canLoad && totalItemCount - visibleItemCount <= firstVisibleItem + visibleItemCount) {
				loadPage(pageIndex + 1);
				canLoad = true;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
	
	/**
	 * The "url" pair gives the server path for ServerRequestThread and the other pairs are the
	 * query fields. The Search event is sent for every page of a search, not once per query.
	 */
	private void loadPage(int nextPage) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("url", "/app/listDeployedApp.ax"));
		params.add(new BasicNameValuePair("class_code", WebAppUtils.getNickname(this)));
		params.add(new BasicNameValuePair("page_count", String.valueOf(pageCount)));
		params.add(new BasicNameValuePair("current_page", String.valueOf(nextPage)));
		params.add(new BasicNameValuePair("keyword", keyword));
		params.add(new BasicNameValuePair("sort_cd", sortCode));
		
		Message msg = Message.obtain();
		msg.what = 215;
		msg.obj = params;
		serverThread.handler.sendMessage(msg);
		
		if (!"".equals(keyword)) {
			WebAppUtils.sendFabricEvent(this, "Search", new String[]{keyword});
		}
	}
	
	/**
	 * Presents appList as rows of three cells; getCount, getView and the click handlers convert
	 * between row positions and entry indices.
	 */
	private class AppListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ImageLoader imageLoader;
		
		public AppListAdapter(Context c) {
			inflater = LayoutInflater.from(c);
			context = c;
			imageLoader = new ImageLoader(context);
		}
		
		@Override
		public int getCount() {
			// Rows needed for all entries, rounded up: 31 entries give 31/3 = 10 plus 1 for the
			// remainder, 11 rows; 30 entries give 10.
			int count = appList.size();
			return (count % 3 > 0) ? ((count / 3) + 1) : (count / 3);
		}
		
		@Override
		public Object getItem(int position) {
			return appList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A fresh row view is inflated once and its nine views cached in a ViewHolder tag;
			// recycled views reuse it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.web_app_pager, null);
				holder = new ViewHolder();
				
				holder.layoutApp1 = (LinearLayout) convertView.findViewById(R.id.layoutBestApp1);
				holder.layoutApp2 = (LinearLayout) convertView.findViewById(R.id.layoutBestApp2);
				holder.layoutApp3 = (LinearLayout) convertView.findViewById(R.id.layoutBestApp3);

				holder.nameView1 = (TextView) convertView.findViewById(R.id.tvAppName1);
				holder.nameView2 = (TextView) convertView.findViewById(R.id.tvAppName2);
				holder.nameView3 = (TextView) convertView.findViewById(R.id.tvAppName3);
				
				holder.iconView1 = (ImageView) convertView.findViewById(R.id.ivLogo1);
				holder.iconView2 = (ImageView) convertView.findViewById(R.id.ivLogo2);
				holder.iconView3 = (ImageView) convertView.findViewById(R.id.ivLogo3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// From here position is the index of the row's first entry: row 2 covers entries 6, 7
			// and 8.
			position = (position * 3);
			
			if (appList.size() > position) {
				// The tag holds the row's first index, not this cell's; each listener adds its
				// cell offset. The tag is rewritten on every bind, so a recycled view acts on the
				// entry it shows now.
				holder.layoutApp1.setTag(position);
				holder.layoutApp1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int rowStart = Integer.valueOf(v.getTag().toString());
						confirmInstall(rowStart);
					}
				});
				// Long-press is only attached for admins; when isAdmin is false nothing is set
				// here, and empty cells clear it below.
				if (isAdmin) {
					holder.layoutApp1.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							int rowStart = Integer.valueOf(v.getTag().toString());
							confirmDeploymentBan(rowStart);
							
							return false;
						}
					});
				}
				
				holder.nameView1.setText(appList.get(position).values[1]);
				// Icon address is the server base URL followed by the APP_ICON path.
				imageLoader.displayImage(WebAppUtils.getBaseUrl(context) + appList.get(position).values[4], holder.iconView1);
			} else {
				// Cells past the end of appList (the last row when the count isn't a multiple of
				// 3) are blanked and lose their listeners, so a recycled row cannot open an
				// earlier entry.
				holder.nameView1.setText("");
				holder.iconView1.setImageDrawable(null);
				holder.layoutApp1.setOnClickListener(null);
				holder.layoutApp1.setOnLongClickListener(null);
			}
			
			if (appList.size() > (position + 1)) {
				holder.layoutApp2.setTag(position);
				holder.layoutApp2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int rowStart = Integer.valueOf(v.getTag().toString());
						confirmInstall(rowStart + 1);
					}
				});
				if (isAdmin) {
					holder.layoutApp2.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							int rowStart = Integer.valueOf(v.getTag().toString());
							confirmDeploymentBan(rowStart + 1);
							return false;
						}
					});
				}
				
				holder.nameView2.setText(appList.get(position + 1).values[1]);
				imageLoader.displayImage(WebAppUtils.getBaseUrl(context) + appList.get(position + 1).values[4], holder.iconView2);
			} else {
				holder.nameView2.setText("");
				holder.iconView2.setImageDrawable(null);
				holder.layoutApp2.setOnClickListener(null);
				holder.layoutApp2.setOnLongClickListener(null);
			}
			
			if (appList.size() > (position + 2)) {
				holder.layoutApp3.setTag(position);
				holder.layoutApp3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int rowStart = Integer.valueOf(v.getTag().toString());
						confirmInstall(rowStart + 2);
					}
				});
				if (isAdmin) {
					holder.layoutApp3.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							int rowStart = Integer.valueOf(v.getTag().toString());
							confirmDeploymentBan(rowStart + 2);
							return false;
						}
					});
				}
  
				holder.nameView3.setText(appList.get(position + 2).values[1]);
				imageLoader.displayImage(WebAppUtils.getBaseUrl(context) + appList.get(position + 2).values[4], holder.iconView3);
			} else {
				holder.nameView3.setText("");
				holder.iconView3.setImageDrawable(null);
				holder.layoutApp3.setOnClickListener(null);
				holder.layoutApp3.setOnLongClickListener(null);
			}
			
			return convertView;
		}
		
		/**
		 * A raw location that is null or "null" means there is no file and only a toast appears;
		 * otherwise the user confirms and the download starts.
		 */
		public void confirmInstall(int position) {
			selectedIndex = position;
			selectedApp = appList.get(position);
			
			if (appList.get(selectedIndex).values[7] == null || "null".equals(appList.get(selectedIndex).values[7])) {
				WebAppUtils.showToast(context, context.getResources().getString(R.string.alert_not_download_apk));
			} else {
		    	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download starts 1 second after OK, on a Handler created in the
						// dialog callback on the UI thread.
						final Runnable runner = new Runnable() {
							@Override
							public void run() {
								String downloadDir =
										WebAppUtils.getAppDataDirectory(context) + "/apk";
								
								File TempDir = new File(downloadDir);

								// A new apk folder is created; an existing one is first passed
								// with "apk" to WebAppUtils.deleteTempImages before anything is
								// written.
								if (!TempDir.exists()) {
									TempDir.mkdirs();
								} else {
									WebAppUtils.deleteTempImages(context, "apk");
								}
								
								// Without a Parse id the file comes from the server over HTTP;
								// with one it comes from the apkFile of the Parse "Web2app" object
								// with that objectId.
								if (selectedApp.values[10] == null
										|| "null".equals(selectedApp.values[10])) {
									String url = WebAppUtils.getBaseUrl(context) + "/app_build/work" + selectedApp.values[6];
									String path = downloadDir + "/" + WebAppUtils.getFileName(selectedApp.values[6]);
									
									// If isInsideDir rejects the path, this branch does nothing,
									// while the Parse branch below shows the download error.
									if (url != null && !"".equals(url) && path != null && !"".equals(path)
											&& isInsideDir(downloadDir, path)) {
										downloadApk(url, path);
									}
								} else {
									String parseId = selectedApp.values[10];
									final String targetFile = 
											downloadDir 
											+ "/" 
											+ WebAppUtils.getFileName(selectedApp.values[6]);
									
									if (!isInsideDir(downloadDir, targetFile)) {
										showDownloadError();
										return;
									}
									
									ParseQuery<ParseObject> query = ParseQuery.getQuery("Web2app");
									query.whereEqualTo("objectId", parseId);
									query.findInBackground(new FindCallback<ParseObject>() {
										@SuppressLint("NewApi")
										@Override
										public void done(List<ParseObject> objList, ParseException e) {
											// Continues only when the query succeeded and found an
											// object; the first match is used.
											if (e == null && !objList.isEmpty()) {
												if (WebAppUtils.isJellyBeanOrLater()) {
											 		setProgressBarIndeterminateVisibility(Boolean.TRUE);
												}
												WebAppUtils.showNotification(
														context,
														selectedApp.values[1],
														getResources().getString(R.string.build_message6),
														0);
												
												ParseObject appObject = objList.get(0);
												ParseFile file = (ParseFile) appObject.get("apkFile");
											    // The fetched bytes are written in full to
											    // targetFile before installApk runs; a fetch or
											    // write error only shows a toast.
											    file.getDataInBackground(new GetDataCallback() {
											    	@Override
											    	public void done(byte[] data, ParseException e) {
											    		if (e == null) {
											    			try {
																FileOutputStream fos =
																		new FileOutputStream(targetFile);
																fos.write(data);
																fos.close();
																installApk(targetFile);
															} catch (FileNotFoundException e1) {
																e1.printStackTrace();
																WebAppUtils.showToast(context, "Parse FileNotFoundException");
															} catch (IOException e1) {
																e1.printStackTrace();
																WebAppUtils.showToast(context, "Parse IOException");
															}
											    		} else {
									    					WebAppUtils.showToast(context, "Parse Object Data Error !!!");
											    		}
											    	}
											    });
												
											    // The apkBestCount increment is saved right after
											    // the fetch is requested, without waiting for it to
											    // finish or succeed.
											    appObject.increment("apkBestCount", 1);
											    appObject.saveInBackground();
											} else {
												WebAppUtils.showToast(context, "ParseQuery Error !!!");
											}
										}
									});
								}
							}
						};
						new Handler().postDelayed(runner, 1000);
					}
				};
				
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};
				
		    	// Confirm
		    	String msg =
		    			"App: ["
		    			+ appList.get(selectedIndex).values[1]
		    			+ "] \n\n" 
		    			+ context.getResources().getString(R.string.alert_best_app_install);
		    	
				dialogHelper.showTwoListenerAlert(
						null,
						msg, 
						null, 
						null, 
						okListener, 
						cancelListener);
			}
		}
		
		/**
		 * Admin long-press: after confirmation, sends code 227 with the entry's APP_SRNO and
		 * USER_SRNO 1 second later; the reply only shows a toast.
		 */
		public void confirmDeploymentBan(int position) {
			selectedIndex = position;
			selectedApp = appList.get(position);
			
	    	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Runnable runner = new Runnable() {
						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("url", "/app/SetAdminDeployed.ax"));
							params.add(new BasicNameValuePair("app_srno", selectedApp.values[0]));
							params.add(new BasicNameValuePair("user_srno", selectedApp.values[9]));
							
							Message msg = Message.obtain();
							msg.what = 227;
							msg.obj = params;
							serverThread.handler.sendMessage(msg);
						}
					};
					new Handler().postDelayed(runner, 1000);
				}
			};
			
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			
	    	// Confirm
	    	String msg =
	    			"App: ["
	    			+ appList.get(selectedIndex).values[1]
	    			+ "] \n\n" 
	    			+ "배포금지 설정을 변경 할까요?";
	    	
			dialogHelper.showTwoListenerAlert(
					null,
					msg, 
					null, 
					null, 
					okListener, 
					cancelListener);
		}
		
		/**
		 * Caches the three cells of one grid row so getView does not look them up again on reuse.
		 */
		class ViewHolder {
			LinearLayout layoutApp1;
			LinearLayout layoutApp2;
			LinearLayout layoutApp3;
			
			TextView nameView1;
			TextView nameView2;
			TextView nameView3;
			
			ImageView iconView1;
			ImageView iconView2;
			ImageView iconView3;
		}
	}
	
	/**
	 * Shows the spinner and notification, fetches url with loopj, writes the bytes to filePath,
	 * then hands off to installApk; any failure shows showDownloadError.
	 */
	private void downloadApk(final String url, final String filePath) {
		if (WebAppUtils.isJellyBeanOrLater()) {
	 		setProgressBarIndeterminateVisibility(Boolean.TRUE);
		}
		WebAppUtils.showNotification(this, selectedApp.values[1], getResources().getString(R.string.build_message6), 0);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(
				url,
				new BinaryHttpResponseHandler(new String[]{"application/vnd.android.package-archive"}) {
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
			    	showDownloadError();
			    	WebAppUtils.logInfo("", "DownloadApkLoopj onFailure: " + error.toString());
			    }

			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
					try {
						OutputStream fos = new FileOutputStream(filePath);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						bos.write(binaryData);
						bos.flush();
						bos.close();
						fos.close();

						installApk(filePath);
						WebAppUtils.logInfo("", "DownloadApkLoopj onSuccess: " + statusCode);
					} catch (FileNotFoundException e) {
						showDownloadError();
						e.printStackTrace();
					} catch (IOException e) {
						showDownloadError();
						e.printStackTrace();
					}
			    }
			});
	}
	
	/**
	 * True only when path, once canonical, lies strictly under dir. The separator is appended so
	 * the folder itself and siblings such as ".../apk2/x.apk" fail; ".../apk/../x.apk" resolves to
	 * ".../x.apk" and also fails. An IOException while resolving counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void showDownloadError() {
		dialogHelper.showSimpleAlert(
				getResources().getString(R.string.build_message17),
				null, 
				null);
	}
	
	/**
	 * Runs 100 ms later on a new Handler: opens the APK with ACTION_VIEW and the package-archive
	 * MIME type, then hides the spinner, cancels the notification and reports the download.
	 */
	private void installApk(final String path) {
    	final Runnable runner = new Runnable() {
			@Override
			public void run() {
				File file = new File(path);
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(file),
							"application/vnd.android.package-archive");
					ApkList.this.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (WebAppUtils.isJellyBeanOrLater()) {
			 		setProgressBarIndeterminateVisibility(Boolean.FALSE);
				}
				WebAppUtils.cancelNotification(ApkList.this);
				
				// Reached even when starting the installer failed, since that exception is caught
				// above.
				sendDownloadCount();
			}
    	};
    	new Handler().postDelayed(runner, 100);
	}
	
	/**
	 * Uses selectedApp as it is when this runs, so it reports the entry selected most recently.
	 */
	private void sendDownloadCount() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("url", "/app/AddDownloadCount.ax"));
		params.add(new BasicNameValuePair("app_srno", selectedApp.values[0]));
		params.add(new BasicNameValuePair("user_srno", selectedApp.values[9]));
		
		Message msg = Message.obtain();
		msg.what = 225;
		msg.obj = params;
		serverThread.handler.sendMessage(msg);
	}
}
