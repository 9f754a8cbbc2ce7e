package kr.co.belvano.web2app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import kr.co.belvano.web2app.setting.Setting;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Web2App extends Activity {

	private AppListView appListView;
	/**
	 * These static fields are shared by every instance of the activity and outlive a single
	 * instance.
	 */
	private static int selectedIndex;
	private static List<AppInfo> bestApps = new ArrayList<AppInfo>();
	private final int cancelCode;
	private boolean active;
	private int currentPage;
	private int altIndex;
	private ViewPager pager;
	private Menu optionsMenu;
	private int delayMs;
	private Timer timer;
	private TimerTask timerTask;
	private final int codeUpload;
	private static ServerRequestThread serviceHolder;
	Handler handler;
	private boolean bestAppsLoaded;
	private int threadNo;
	private PopupWindow popupWindow;

	private UserSession userInfo;
	private AccessToken accessToken;

	private LinearLayout listLayout;
	private LinearLayout bottomLayout;

	private int retryCount;
	private static Web2AppDatabase database;
	private ListView listView;
	private static AppListAdapter adapter;

	private static AlertDialogs dialogHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView below, or Android throws.
		if(WebAppUtils.isJellyBeanOrLater()){
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		}else{
			if(WebAppUtils.isJellyBeanOrLater())
				getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			else
				getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.web_app);
		// The Facebook SDK is initialised here, before sendLoginRequest reads AccessToken.
		FacebookSdk.sdkInitialize(getApplicationContext());

		serviceHolder = new ServerRequestThread(this, handler);
		// As a daemon, the request thread does not keep the process alive after other threads end.
		serviceHolder.setDaemon(true);
		serviceHolder.start();

		userInfo = new UserSession(this);
		userInfo.logout();
		dialogHelper = new AlertDialogs(this);
		database = new Web2AppDatabase(this);
		
		// 디렉토리 작성
		WebAppUtils.createAppDirectories(this);
		threadNo = 1;
		bestAppsLoaded = false;
		active = false;
		initHandler();
		setupViews();
		initDatabase();

		String agreement = WebAppUtils.loadVersionedValue(this);
		if (!"Y".equals(agreement)) {
		}
		showAgreementThenCheck();
		ParseAnalytics.trackAppOpened(getIntent());
		WebAppUtils.logInfo("", "onCreate !!!");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check keeps a second timer from starting. The slideshow starts here only once
		// bestAppsLoaded is true.
		if (timer == null && bestAppsLoaded) {
			startSlideshow();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;
		switch (keyCode) {

		// The back key is consumed. The activity finishes only when the confirm dialog's positive
		// button is pressed.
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
			// Returning true stops the default back handling, which would otherwise finish at
			// once.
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
		// Stops the slideshow while the activity is hidden. Nulling the field lets onResume create
		// a fresh Timer.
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
		WebAppUtils.logInfo("", "onDestroy !!!");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;

		MenuItem miEdit, miConf;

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
		switch (item.getItemId()) {
		// Ids 101 and 102 exist only on Jelly Bean or later, where they are added as action bar
		// items. They share handling with the resource-id items.
		case 101:
		case R.id.wizard:
			dialogListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					long appSrno = createAppDraft();
					Intent intent = new Intent(Web2App.this, Wizard.class);
					intent.putExtra("app_srno", appSrno);
					intent.putExtra("pay_user", "N");
					// Request code 11 marks a return from Wizard and 10 a return from Setting.
					startActivityForResult(intent, 11);
				}
			};
			dialogHelper.showTwoButtonAlert(null,
					getResources().getString(R.string.alert_message2), null,
					null, dialogListener);
			break;
		case 102:
		case R.id.action_settings:
			Intent intent = new Intent(this, Setting.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.etc:
			dialogHelper.showNotice();
			break;
		case R.id.build:
			// Cycles the "server" preference between 1, 2 and 3.
			String server = WebAppUtils.getPreference(this, "server");
			// Any stored value other than "1" or "2", including null, resets the preference to
			// "1".
			if ("1".equals(server)) {
				WebAppUtils.putPreference(this, "server", "2");
			} else if ("2".equals(server)) {
				WebAppUtils.putPreference(this, "server", "3");
			} else {
				WebAppUtils.putPreference(this, "server", "1");
			}
			dialogHelper.showSimpleAlert(WebAppUtils.getBaseUrl(this), null, null);
			break;
		}

		// Every item, including unknown ids, is reported as handled, so none reach the superclass.
		return true;
	}


	/**
	 * Sets up the title bar buttons, the app list and the banner pager.
	 */
	public void setupViews() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTitle);
		// The custom title row is shown only before Jelly Bean, where the action bar items are not
		// added.
		if (!WebAppUtils.isJellyBeanOrLater()) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
		ImageButton ib = (ImageButton) findViewById(R.id.ibWizard);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position is saved before the popup opens. The missing-image toast does not
				// stop the popup.
				selectedIndex = position;

				if (!imageExists()) {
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
		altIndex = 0;
		pager = (ViewPager) findViewById(R.id.pager);
		appListView = new AppListView(this);
		pager.a(appListView);
		pager.a(new ViewPager.f() {

			@Override
			public void b(int state) {
			}

			@Override
			public void a(int pos, float arg1, int arg2) {

			}

			@Override
			public void a(int pageIndex) {
				currentPage = pageIndex;
				// A page change, whether manual or from the slideshow, restarts the countdown from
				// that page. A cancelled Timer cannot schedule again, so startSlideshow builds a
				// new one.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				startSlideshow();
			}
		});
	}

	public void startSlideshow() {
		// This overwrites the timer field without cancelling the old one, so callers must cancel
		// any running timer first or two slideshows will run at once.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's background thread, so the page change is posted to
				// the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Integer division runs before Math.ceil, so with 7 apps the bound is 7 /
						// 3 = 2 and pages cycle 0, 1, 2, 0. With fewer than 3 apps the bound is 0
						// and the page stays at 0.
						if (currentPage + 1 > (int) Math.ceil(bestApps.size() / 3)) {
							currentPage = 0;
						} else {
							currentPage++;
						}
						pager.a(currentPage);
					}

				});
			}
		};
		// The first delay and the repeat period are both delayMs.
		timer.scheduleAtFixedRate(timerTask, delayMs, delayMs);
	}

	public void checkPushNotification() {
		String noti = WebAppUtils.getPreference(this, "NotiObjectid");
		// A null or empty id means nothing is pending. The id is cleared only after a successful
		// fetch, so a failed lookup is tried again on the next call.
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

	public void sendLoginRequest() {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// A current Facebook token selects the Facebook login endpoint. Otherwise the password is
		// sent as an MD5 hex digest. user_id, app_code and app_version are sent in both cases.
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
		// The request goes to the server thread's own handler. what = 102 tells that handler which
		// request this is.
		msg.what = 102;
		msg.obj = data;
		serviceHolder.handler.sendMessage(msg);
	}

	/** Seeds the local database with default contents and setup codes on first run. */
	public void initDatabase() {
		database.open();
		// count(*) always yields exactly one row. Seeding happens only when the table is empty, so
		// later launches do not insert duplicates.
		Cursor contentsCursor = database.queryContents("Select count(*) From Contents");
		int contentsCount = contentsCursor.getInt(0);
		contentsCursor.close();
		if (contentsCount < 1) {
			database.insertContents(2L, WebAppUtils.getNickname(this));
		}
		Cursor codeCursor = database.queryCommonCode("Select count(*) From Common_Code");
		int codeCount = codeCursor.getInt(0);
		codeCursor.close();
		if (codeCount < 1) {
			// Each row's last argument gives its order, 1 through 32. Values start empty.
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
		// Closes the connection opened at the top of this method once both checks are done.
		database.close();
	}

	/**
	 * Orders entries by ascending order, and equal orders compare as 0. Because Comparable is raw,
	 * compareTo casts and throws ClassCastException for any other type.
	 */
	class SortableEntry implements Comparable {
		String name;
		String value;
		int order;
		int count;
		String extra;

		@Override
		public int compareTo(Object o) {
			SortableEntry other = (SortableEntry) o;
			return this.compareOrder(other);
		}

		public int compareOrder(SortableEntry other) {
			// Comparing instead of subtracting avoids int overflow when orders have opposite signs
			// and large magnitudes.
			return this.order < other.order ? -1 : this.order > other.order ? 1
					: 0;
		}
	}

	/**
	 * Sorts by order in the same way as SortableEntry. The other fields do not affect ordering.
	 */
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

	/**
	 * Sorts by order alone. Entries with equal order keep no defined relative position unless the
	 * sort is stable.
	 */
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

}
