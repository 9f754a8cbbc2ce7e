/*
 * Shows a stored web-app in a WebView, framed by a configurable menu and an optional ad banner.
 * The menu can be a horizontal button bar at the top or bottom, a bar that opens in a PopupWindow,
 * or a corner icon that opens the same items as a context menu. onCreate reads the app name,
 * display settings and menu rows from the local database, then startViewer builds the view tree in
 * code, configures the WebView and opens the first menu entry. Every menu path ends in
 * handleMenuItem or loadPage, which either load a URL or run a built-in command such as the option
 * dialog, the intro page or the exit prompt. Choosing new menu positions in the option dialog
 * discards the view tree and calls startViewer again, so the layout code reads the menuPosition
 * and menuArc fields on every build.
 */
package kr.co.belvano.web2app.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.io.File;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.ad.AdBanner;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;

public class IbWebViewer extends Activity {
	public static final int NONE = -1;

	/**
	 * Order matters because the option dialog's spinner positions index these arrays; index 2 of
	 * lineStyles and index 4 of arcStyles are the "none" entries. "popup" is not listed, so that
	 * style can only come from the stored MENU_TYPE setting.
	 */
	private String[] lineStyles = { "line_top", "line_bottom", "none"};
	private String[] arcStyles = { "arc_left_top", "arc_right_top", "arc_right_bottom", "arc_left_bottom", "none" };

	private Web2AppDatabase dbHelper;
	private String isLocal;

	/**
	 * Kept as the stored text; configureWebView parses it as an integer percentage.
	 */
	private String zoomPercent;
	private long appSrno;
	private String appName;
	private int menuCount;

	/**
	 * The committed choices, used to preselect the spinners when the option dialog opens; the
	 * pending pair tracks spinner moves until OK copies them over.
	 */
	private int selectedLineIndex = 0;
	private int selectedArcIndex = 0;
	private int pendingLineIndex	= 0;
	private int pendingArcIndex		= 0;

	private Html5WebView webView;
	private String[] menuItems;
	private String[] menuUrls;
	private String[] menuIcons;
	/**
	 * Whether menu buttons carry an image above their label; decided in loadMenuItems.
	 */
	private boolean useIcons;
	private LinearLayout menuLayout;
	private LinearLayout lineMenuLayout;
	private LinearLayout popupLayout;

	private AdBanner adBanner;
	private boolean adsEnabled;
	/**
	 * Created only when there are more than five menu items; showMenu uses it for the scroll hint
	 * in popup mode.
	 */
	private HorizontalScrollView scrollView = null;

	private String lineMenuBgColor;
	private String lineMenuTextColor;
	private String lineMenuBtnBgColor;

	private String menuType;
	/**
	 * menuArcPosition is the stored setting and decides the left or right side of the corner icon.
	 * menuArc starts equal to it and is the value the option dialog changes; it decides the
	 * vertical placement and the visibility.
	 */
	private String menuArcPosition;
	private String menuAllIcon;

	private String menuPosition;
	private String menuArc;

	private AlertDialogs alertHelper;

	private RelativeLayout rootLayout;
	private PopupWindow popupWindow;

	private FrameLayout webContainer;
	private ImageView menuIcon;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The cookie sync singleton must exist before onResume and onPause call
	    // CookieSyncManager.getInstance().
	    CookieSyncManager.createInstance(this); //Create a singleton CookieSyncManager within a context

	    Intent intent = getIntent();
	    appSrno = intent.getLongExtra("app_srno", 0);
	    isLocal = intent.getStringExtra("is_local");

	    // Ads are shown unless the extra is exactly "none"; a missing extra leaves them on.
	    String adsDisplayYn = intent.getStringExtra("ads");
	    if("none".equals(adsDisplayYn)){
	    	adsEnabled = false;
	    }else{
	    	adsEnabled = true;
	    }

	    // open database
	    dbHelper = new Web2AppDatabase(this);
	    adBanner = new AdBanner(this, isLocal);

		// The database stays open only while the app name, settings and menu rows are read; it is
		// closed before any view is built.
		dbHelper.open(); 

		//get app name
		String query = "Select app_name From App Where app_srno = " + appSrno;
		Cursor cursor = dbHelper.rawQuery(query);
		// If no App row matches, appName stays null.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			appName = cursor.getString(0);
		}

		// Each setting is one App_Setup row; a missing row yields an empty string.
		zoomPercent		= readSetting("ZOOM_PERCENT");
		lineMenuBgColor	= readSetting("LINE_MENU_BG_COLOR");
		lineMenuTextColor	= readSetting("LINE_MENU_TEXT_COLOR");
		lineMenuBtnBgColor = readSetting("LINE_MENU_BTN_BG_COLOR");
		menuType = readSetting("MENU_TYPE");
		menuArcPosition = readSetting("MENU_ARC_POSITION");
		menuAllIcon = readSetting("MENU_ALL_ICON");

		loadMenuItems();
		dbHelper.close();
		
		alertHelper = new AlertDialogs(this); 
	    
		// Both must run after MENU_TYPE and MENU_ARC_POSITION are read, since they copy those
		// values and set the matching dialog indexes.
		menuPosition = resolveLineStyle();
		menuArc = resolveArcStyle();

		startViewer();
	}

	/**
	 * Builds the whole screen in code inside a RelativeLayout: the line menu bar, the ad strip,
	 * the web container, a centered progress bar and the corner icon row. Each piece is placed by
	 * rules that depend on menuPosition and menuArc. Must run before configureWebView, which uses
	 * the webView, menuIcon and menuLayout created here.
	 */
	private void buildLayout() {
		rootLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams rootParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.setLayoutParams(rootParam);
		rootLayout.setGravity(Gravity.BOTTOM);
		rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));


	    ////////////////////
		//   Top Menu     //
		////////////////////
		lineMenuLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams lineMenuParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// For "popup" the bar is still built and aligned to the bottom, but its buttons go into
		// the popup instead and the bar is hidden at the end of this method.
		if(menuPosition.equals("line_top")){
			lineMenuParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		}else if(menuPosition.equals("line_bottom")){
			lineMenuParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}else{ //popup
			lineMenuParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		lineMenuParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lineMenuLayout.setLayoutParams(lineMenuParam);
		lineMenuLayout.setGravity(Gravity.FILL);
		lineMenuLayout.setOrientation(LinearLayout.HORIZONTAL);

		lineMenuLayout.setBackgroundColor(Color.parseColor(lineMenuBgColor));

		LinearLayout buttonLayout = null;
		if(menuPosition.equals("popup")){
			popupLayout = new LinearLayout(this);
			LinearLayout.LayoutParams popMenuParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			popupLayout.setLayoutParams(popMenuParam);
			buttonLayout = popupLayout;

			// Beyond five items the buttons sit in an inner row inside a horizontal scroll view,
			// so five fit across and the rest are reached by scrolling.
			if(menuCount > 5){
				scrollView = new HorizontalScrollView(this);
				LinearLayout.LayoutParams scrollParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				scrollView.setLayoutParams(scrollParam);
				scrollView.setBackgroundColor(Color.parseColor(lineMenuBgColor));
				scrollView.setHorizontalScrollBarEnabled(false);
				popupLayout.addView(scrollView);

				buttonLayout = new LinearLayout(this);
				LinearLayout.LayoutParams popupLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonLayout.setLayoutParams(popupLayoutParam);
				scrollView.addView(buttonLayout);

			}
			buttonLayout.setBackgroundColor(Color.parseColor(lineMenuBgColor));

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int popupWidth = 0;
			if(menuCount > 5){
				// Each button gets a fifth of the screen width, or an equal share when there are
				// five or fewer, minus 2dp for its 1dp margins on both sides. For example, on a
				// 1080 px screen where 1dp is 3 px, six items give 1080 / 5 − 6 = 210 px per
				// button. With the 3 px margins on each side, five buttons fill the width exactly.
				popupWidth = (metrics.widthPixels / 5) - WebAppUtils.dpToPx(this, 2);
			}else{
				popupWidth = (metrics.widthPixels / menuCount) - WebAppUtils.dpToPx(this, 2);
			}
			LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
					popupWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			buttonParam.gravity = Gravity.CENTER;
			buttonParam.setMargins(WebAppUtils.dpToPx(this, 1), WebAppUtils.dpToPx(this, 1), WebAppUtils.dpToPx(this, 1), WebAppUtils.dpToPx(this, 1));

			for(int i = 0; i < menuCount; i++){
				Button btn = new Button(this);
				btn.setLayoutParams(buttonParam);
				btn.setBackgroundResource(R.drawable.bg_button);
				buttonLayout.addView(btn);
				styleButton(btn, i+1);
			}

			int width = metrics.widthPixels;
			int height = WebAppUtils.dpToPx(this, 50);
			WebAppUtils.logInfo("", "popupHeight: "+ String.valueOf(height));

			// The window is focusable and closes on outside touches; PopupWindow needs a
			// background drawable to dismiss on outside touch on older platform versions. The 50dp
			// height passed here is only logged, because setHeight then switches it to wrap
			// content.
			popupWindow = new PopupWindow(popupLayout, width, height, true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		}else{
			// The line bar follows the same width rules as the popup, but its buttons go straight
			// into the bar unless there are more than five.
			buttonLayout = lineMenuLayout;

			if(menuCount > 5){
				scrollView = new HorizontalScrollView(this);
				LinearLayout.LayoutParams scrollParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				scrollView.setLayoutParams(scrollParam);
				scrollView.setBackgroundColor(Color.parseColor(lineMenuBgColor));
				scrollView.setHorizontalScrollBarEnabled(false);
				lineMenuLayout.addView(scrollView);

				buttonLayout = new LinearLayout(this);
				LinearLayout.LayoutParams lineLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonLayout.setLayoutParams(lineLayoutParam);
				buttonLayout.setBackgroundColor(Color.parseColor(lineMenuBgColor));
				scrollView.addView(buttonLayout);

			}

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int menuWidth = 0;
			if(menuCount > 5){
				menuWidth = (metrics.widthPixels / 5) - WebAppUtils.dpToPx(this, 2);
			}else{
				menuWidth = (metrics.widthPixels / menuCount) - WebAppUtils.dpToPx(this, 2);
			}
			
			LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
					menuWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			buttonParam.gravity = Gravity.CENTER;
			buttonParam.setMargins(WebAppUtils.dpToPx(this, 1), WebAppUtils.dpToPx(this, 1), WebAppUtils.dpToPx(this, 1), WebAppUtils.dpToPx(this, 1));
			
		    for(int i = 0; i < menuCount; i++){
				Button btn = new Button(this);
				btn.setLayoutParams(buttonParam);
				btn.setBackgroundResource(R.drawable.bg_button);
				buttonLayout.addView(btn);
				styleButton(btn, i+1);
		    }
		}
		// The ad strip and web container refer to this id in ABOVE and BELOW rules.
		// View.generateViewId exists only from API 17, so older devices take an id from
		// WebAppUtils.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			lineMenuLayout.setId(WebAppUtils.nextSequenceId());
		}else{
			lineMenuLayout.setId(View.generateViewId());
		}
		// With "none" the bar is left out of the tree; none of the rules below refers to its id in
		// that case.
		if(!menuPosition.equals("none")){
			rootLayout.addView(lineMenuLayout);
		}

		////////////////////
		//  ad Banner     //
		////////////////////
		LinearLayout adLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams adLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The ad strip takes the edge the menu leaves free: bottom under a top bar and top over a
		// bottom bar. For popup or no bar it goes opposite the corner icon, at the bottom when the
		// arc value contains "top". With no bar and no corner icon it sits at the bottom.
		if (menuPosition.equals("none") && menuArc.equals("none")) {
			adLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		} else if (menuPosition.equals("line_top")) {
			adLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		} else if (menuPosition.equals("line_bottom")) {
			adLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		} else {
			if (menuArc.indexOf("top") >= 0) {
				adLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			} else {
				adLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			}
		}

		adLayout.setLayoutParams(adLayoutParam);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			adLayout.setId(WebAppUtils.nextSequenceId());
		}else{
			adLayout.setId(View.generateViewId());
		}
		rootLayout.addView(adLayout);

	    ////////////////////
		//  Web view      //
		////////////////////
		webContainer = new FrameLayout(this);
		RelativeLayout.LayoutParams webContainerParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// The web container fills the space between the menu bar and the ad strip, using the ids
		// set above; without a line bar it only keeps clear of the ad strip.
		if (menuPosition.equals("none") && menuArc.equals("none")) {
			webContainerParam.addRule(RelativeLayout.ABOVE, adLayout.getId());
		} else if (menuPosition.equals("line_top")) {
			webContainerParam.addRule(RelativeLayout.BELOW, lineMenuLayout.getId());
			webContainerParam.addRule(RelativeLayout.ABOVE, adLayout.getId());
		} else if (menuPosition.equals("line_bottom")) {
			webContainerParam.addRule(RelativeLayout.ABOVE, lineMenuLayout.getId());
			webContainerParam.addRule(RelativeLayout.BELOW, adLayout.getId());
		} else {
			if(menuArc.indexOf("top") >= 0){
				webContainerParam.addRule(RelativeLayout.ABOVE, adLayout.getId());
			}else{
				webContainerParam.addRule(RelativeLayout.BELOW, adLayout.getId());
			}
		}

		// A new WebView is created on every build, so pages and history from before an option
		// change are not kept.
		webView = new Html5WebView(this);

		webView.setWindowContainer(webContainer);

		View rootWindow = webView.getRootView();
		rootWindow.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		webContainer.addView(rootWindow);
		webContainer.setLayoutParams(webContainerParam);

		// Add the webview root
		rootLayout.addView(webContainer);
		
		progressBar = new ProgressBar(this);
		RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		progressParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        progressBar.setLayoutParams(progressParam);
        rootLayout.addView(progressBar);
        webView.setProgressBar(progressBar);
	    
	    ////////////////////
		//  Arc menu      //
		////////////////////
		menuLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams arcMenuParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// With a line bar the corner icon stays between the bar and the ad strip; otherwise
		// menuArc pins it to the top or bottom edge.
		if(menuPosition.equals("line_top")){
			arcMenuParam.addRule(RelativeLayout.BELOW, lineMenuLayout.getId());
			arcMenuParam.addRule(RelativeLayout.ABOVE, adLayout.getId());
		}else if(menuPosition.equals("line_bottom")){
			arcMenuParam.addRule(RelativeLayout.ABOVE, lineMenuLayout.getId());
			arcMenuParam.addRule(RelativeLayout.BELOW, adLayout.getId());
		}else{
			if("arc_left_top".equals(menuArc) || "arc_right_top".equals(menuArc)){
				arcMenuParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			}else{
				arcMenuParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}
		}
	    // The left or right side comes from menuArcPosition, the stored setting, so it does not
	    // follow arc changes made in the option dialog.
	    if("arc_left_top".equals(menuArcPosition)){
			arcMenuParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	    }else if("arc_right_top".equals(menuArcPosition)){
			arcMenuParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	    }else if("arc_right_bottom".equals(menuArcPosition)){
			arcMenuParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	    }else if("arc_left_bottom".equals(menuArcPosition)){
			arcMenuParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	    }
	    arcMenuParam.setMargins(WebAppUtils.dpToPx(this, 5), WebAppUtils.dpToPx(this, 5), WebAppUtils.dpToPx(this, 5), WebAppUtils.dpToPx(this, 5));

	    menuLayout.setLayoutParams(arcMenuParam);
		
		menuIcon = new ImageView(this);
		LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if("arc_left_top".equals(menuArcPosition)){
			iconParam.gravity = Gravity.TOP;
	    }else if("arc_right_top".equals(menuArcPosition)){
			iconParam.gravity = Gravity.TOP;
	    }else if("arc_right_bottom".equals(menuArcPosition)){
			iconParam.gravity = Gravity.BOTTOM;
	    }else if("arc_left_bottom".equals(menuArcPosition)){
			iconParam.gravity = Gravity.BOTTOM;
	    }
		
		menuIcon.setLayoutParams(iconParam);

		// Without a custom icon path a bundled drawable is used; a custom file is decoded near
		// 48dp and then scaled to exactly 48dp square.
		if(menuAllIcon == null || "".equals(menuAllIcon)){
			menuIcon.setImageDrawable(getResources().getDrawable(R.drawable.device_access_storage));
		}else{  // custom icon for the all-menu button
			Bitmap bitmap = WebAppUtils.decodeSampledFile(menuAllIcon, WebAppUtils.dpToPx(this, 48), WebAppUtils.dpToPx(this, 48));
			Bitmap bMapScaled = Bitmap.createScaledBitmap(bitmap, WebAppUtils.dpToPx(this, 48),
					WebAppUtils.dpToPx(this, 48), true);
			BitmapDrawable bDraw = new BitmapDrawable(getResources(), bMapScaled);
			menuIcon.setImageDrawable(bDraw);
		}

		menuIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMenu();
			}
		});
		menuLayout.addView(menuIcon);
		
		rootLayout.addView(menuLayout);

		// The icon row is still built when hidden, and configureWebView registers it for the
		// context menu either way.
		if(menuArc.equals("none")){
			menuLayout.setVisibility(LinearLayout.GONE);
		}

		setContentView(rootLayout);

		if(!adsEnabled){
			adLayout.setVisibility(View.GONE);
		}else {
			adBanner.attachBanner(adLayout);
		}


		// the popup menu is shown through the PopupWindow instead
		if(menuPosition.equals("popup")){
			lineMenuLayout.setVisibility(View.GONE);
		}
	}


	@Override 
    public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Item ids are the indexes into menuItems, which lets onContextItemSelected read menuUrls by
	 * id. "ib_all" gets no entry because this list already is the full menu. Other built-in keys
	 * show a localized title, and any other name is shown as stored.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(appName);
		for(int i = 0; i < menuItems.length; i++){
			if("ib_option".equals(menuItems[i])){
				menu.add(0, i, i, getResources().getString(R.string.ibwebviewer_alert_option));
			}else if("ib_all".equals(menuItems[i])){
			}else if("ib_finish".equals(menuItems[i])){
				menu.add(0, i, i, getResources().getString(R.string.ibwebviewer_alert_finish));
			}else if("ib_publisher".equals(menuItems[i])){
				menu.add(0, i, i, getResources().getString(R.string.ibwebviewer_alert_publisher));
			}else if("ib_home".equals(menuItems[i])){
				menu.add(0, i, i, getResources().getString(R.string.ibwebviewer_alert_home));
			}else if("ib_talkwithadmin".equals(menuItems[i])){ 
				menu.add(0, i, i, getResources().getString(R.string.menu_talk_with_admin));
			}else{
				menu.add(0, i, i, menuItems[i]);
				WebAppUtils.logInfo("", String.format("%s: %d", menuItems[i], i+1));
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Built-in actions are matched by the item's title, not its id, so a custom item whose name
	 * equals a built-in title runs that action. The ib_home item matches none of the titles
	 * checked and falls through to loadPage with its own url, as do all custom items.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any load in progress is stopped before the choice is handled.
		webView.stopLoading();
		String title = item.getTitle().toString();
		int itemId = item.getItemId();

		if(getResources().getString(R.string.ibwebviewer_alert_option).equals(title)){
			showOptionDialog();
		}else if(getResources().getString(R.string.ibwebviewer_alert_all).equals(title)){
			showMenu();
		}else if(getResources().getString(R.string.ibwebviewer_alert_finish).equals(title)){
			confirmFinish();
		}else if(getResources().getString(R.string.ibwebviewer_alert_publisher).equals(title)){
			showIntro();
		}else if(getResources().getString(R.string.menu_talk_with_admin).equals(title)){
			WebAppUtils.showToast(this, getResources().getString(R.string.ibwebviewer_alert_message10));
		}else{
			loadPage(menuUrls[itemId]);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Applies WebView settings and the long-press handlers; needs the views that buildLayout
	 * creates.
	 */
	public void configureWebView(){
	    webView.getSettings().setAppCacheEnabled(true);
	    webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
	    webView.getSettings().setAllowFileAccess(true);
	    webView.getSettings().setSupportMultipleWindows(true);

	    // ZOOM_PERCENT must be stored as an integer string, since parseInt throws on anything
	    // else. A positive value enables zoom and sets the initial scale in percent, so "150"
	    // opens pages at 150%. Zero or less turns zoom off and leaves the default scale.
	    int zoomPer = Integer.parseInt(zoomPercent);
	    if(zoomPer > 0){
	    	webView.getSettings().setSupportZoom(true);
	    	webView.setInitialScale(zoomPer);
	    }else{
	    	webView.getSettings().setSupportZoom(false);
	    }
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				final WebView.HitTestResult result = webView.getHitTestResult();
				boolean handled = false;
				// Only image hits with a web address offer a download, since the download manager
				// takes nothing else (no inline data or local files). Returning false lets other long
				// presses keep their default handling.
				if ((result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
						&& URLUtil.isNetworkUrl(result.getExtra())) {
					DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startDownload(result.getExtra());
						}
					};

					// The displayed folder is built from the current date in yyyyMMdd form under
					// external storage and is used only in the confirmation text.
					long timestamp = System.currentTimeMillis();
					String dir = Environment.getExternalStorageDirectory().toString();
					String path = dir + "/DIY2App/Images/" + WebAppUtils.formatDate(timestamp, "yyyyMMdd");

					String message = getResources().getString(R.string.ibwebviewer_alert_message6) + "\n(Path: " + path + ")";
					alertHelper.showConfirm(message, confirmListener);
					handled = true;
				}
				return handled;
			}
		});

		// In popup mode the corner icon also opens the popup on a long press; returning true marks
		// the press as handled.
		if(menuPosition.equals("popup")){
			menuIcon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showMenu();
					return true;
				}
			});
		}

		// Registering the icon row lets showMenu open the list as a context menu built by
		// onCreateContextMenu.
		registerForContextMenu(menuLayout);
	}

	@Override 
    protected void onPause() { 
		super.onPause();

		// Cookie sync, the download receiver and ad rotation stop here and restart in onResume.
		// The receiver must be registered and unregistered in pairs, because unregistering one
		// that is not registered throws IllegalArgumentException.
		CookieSyncManager.getInstance().stopSync();
		unregisterReceiver(downloadReceiver);
		if(adsEnabled) adBanner.stopRotation();
	}

	@Override 
    protected void onResume() { 
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		// Registration happens on every resume, matching the unregister in onPause.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filter);
		if(adsEnabled) adBanner.startRotation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The page's file chooser waits for the picked file, or null when the pick is canceled.
		if (requestCode == Html5WebView.FILE_CHOOSER_REQUEST_CODE && webView.uploadMessage != null) {
			webView.uploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
			// Clearing the callback after one delivery keeps the same request from being answered
			// twice.
			webView.uploadMessage = null;
		}
	}

	/**
	 * Builds the screen, configures the WebView and opens the first menu entry. It runs from
	 * onCreate, after OK in the option dialog and from the reload choice, and each run replaces
	 * the whole content view.
	 */
	public void startViewer(){
		buildLayout();
		configureWebView();
		// If WebAppUtils.isMenuIconId accepts the first entry's url, the entry is handled as a
		// menu command 300 ms later, posted to the main thread's queue after the new views are
		// set, while the WebView shows a blank page. Otherwise the url is loaded directly.
		if(WebAppUtils.isMenuIconId(menuUrls[0])){
			final Runnable r = new Runnable() {
				public void run() {
					handleMenuItem(menuItems[0], 0);
		        } 
		    };

		    Handler h = new Handler();
		    h.postDelayed(r, 300);

		    webView.loadUrl("about:blank");
		}else{
			loadPage(menuUrls[0]);
		}


	}

	/**
	 * Opens the full menu: in popup mode as the popup bar at the bottom of the screen, otherwise
	 * as the context menu on the icon row.
	 */
	public void showMenu(){
		if(menuPosition.equals("popup")) {
			popupWindow.setAnimationStyle(R.style.PopupAnimation);
			popupWindow.showAtLocation(popupLayout, Gravity.BOTTOM, 0, 0);

			// With a scrolling bar the row first jumps to its far end after 100 ms, then glides
			// back to the start at 500 ms, which shows that more buttons lie off screen. For
			// example, eight 216 px buttons on a 1080 px display give a row about 1728 px wide, so
			// it jumps to x = 648.
			if(scrollView != null){
				Handler handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if("init".equals(msg.obj)){
							int x = scrollView.getChildAt(0).getMeasuredWidth() - getWindowManager().getDefaultDisplay().getWidth();
							scrollView.scrollTo(x, 0);
						}else if("run".equals(msg.obj)){
							scrollView.smoothScrollTo(0, 0);
						}
					}
				};
				Message initMsg = Message.obtain();
				initMsg.obj = "init";
				handler.sendMessageDelayed(initMsg, 100);
				Message runMsg = Message.obtain();
				runMsg.obj = "run";
				handler.sendMessageDelayed(runMsg, 500);
			}


		} else {
			// The context menu opens 100 ms later rather than at once; the handler does not read
			// the message content.
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					menuLayout.showContextMenu();
				}
			};

			Message msg = Message.obtain();
			msg.obj = "show";
			handler.sendMessageDelayed(msg, 100);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.option_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Home reruns the first menu entry, and Back walks the history or asks to exit on the
		// first page. The method returns false for every item, including handled ones.
		switch(item.getItemId()){
		case R.id.option_home:
			handleMenuItem(menuItems[0], 0);
			break;
		case R.id.option_back:
			if(webView.canGoBack()){
				webView.goBack();
			}else{
				confirmFinish();
			}
			break;
		case R.id.option_forward:
			webView.goForward();
			break;
		case R.id.option_menu:
			showMenu();
			break;
		case R.id.option_refresh:
			webView.reload();
			break;
		case R.id.option_finish:
			confirmFinish();
			break;
		}
		return false;
	}

	/**
	 * Runs the built-in command named by menuItem, or loads menuUrls[index] for any other name,
	 * including "ib_home". index must be the item's position in menuUrls.
	 */
	public void handleMenuItem(String menuItem, int index){
		if("ib_option".equals(menuItem)){
			showOptionDialog();
		}else if("ib_all".equals(menuItem)){
			showMenu();
		}else if("ib_finish".equals(menuItem)){
			confirmFinish();
		}else if("ib_publisher".equals(menuItem)){
			showIntro();
		}else if("ib_talkwithadmin".equals(menuItem)){
			WebAppUtils.showToast(this, getResources().getString(R.string.ibwebviewer_alert_message10));
		}else{
			loadPage(menuUrls[index]);
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed; other keys get the default handling.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back closes the innermost thing first: a full-screen custom view, then an extra
                // child window, then one history step (closing the popup bar first). Only on the
                // first page does it ask to exit.
                if (webView.customView != null) {
                    webView.hideCustomView();
                } else if (webView.getChildWindowCount() > 1) {
                    webView.closeChildWindow();
                } else if (webView.canGoBack()) {
                	if(menuPosition.equals("popup")){
    					if(popupWindow.isShowing()){
    						popupWindow.dismiss();
    					}
                	}
                	webView.goBack();
				}else{
					confirmFinish();
                }
                break;
            }
            default: {
                handled = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return handled;
    }

	/**
	 * Asks before leaving; on confirm the activity returns RESULT_OK with an empty intent and
	 * finishes, and the cancel listener does nothing.
	 */
	private void confirmFinish(){
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		};
		alertHelper.showFinishDialog(confirmListener, cancelListener);
	}

	private void showIntro(){
		WebAppUtils.generateIntroHtml(this, appSrno);
		String sdcard = Environment.getExternalStorageDirectory().toString();
		String path = sdcard + "/DIY2App/" + WebAppUtils.getNickname(this) + "/Html";
		loadPage(path + "/" + String.valueOf(appSrno) + "_intro.html");
	}

	/**
	 * Offers a choice between exiting with RESULT_OK and a full rebuild through startViewer.
	 */
	public void confirmReload(){
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		DialogInterface.OnClickListener reloadListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					startViewer();
			}
		};
		alertHelper.showNetworkErrorDialog(confirmListener, reloadListener);
	}

	/**
	 * Sets one bar button's label, colors, icon and click action; index is 1-based, so each lookup
	 * uses index − 1.
	 */
	private void styleButton(Button btn, final int index){
		if("ib_option".equals(menuItems[index - 1])){
			btn.setText(getResources().getString(R.string.ibwebviewer_alert_option));
		}else if("ib_all".equals(menuItems[index - 1])){
			btn.setText(getResources().getString(R.string.ibwebviewer_alert_all));
		}else if("ib_finish".equals(menuItems[index - 1])){
			btn.setText(getResources().getString(R.string.ibwebviewer_alert_finish));
		}else if("ib_publisher".equals(menuItems[index - 1])){
			btn.setText(getResources().getString(R.string.ibwebviewer_alert_publisher));
		}else if("ib_home".equals(menuItems[index - 1])){
			btn.setText(getResources().getString(R.string.ibwebviewer_alert_home));
		}else if("ib_talkwithadmin".equals(menuItems[index - 1])){
			btn.setText(getResources().getString(R.string.menu_talk_with_admin));
		}else{
			btn.setText(menuItems[index - 1]);
		}

		// The colors come from stored settings, and Color.parseColor throws
		// IllegalArgumentException for text that is not a color.
		btn.setTextColor(Color.parseColor(lineMenuTextColor));
		btn.setBackgroundColor(Color.parseColor(lineMenuBtnBgColor));

		// Icon sources are tried in this order: a drawable resource named by the icon field when
		// WebAppUtils.isMenuIconId accepts it, the bundled placeholder for a blank field, a file
		// at that path, or the placeholder again when the file is missing. Each image is decoded
		// near 48dp and scaled to exactly 48dp.
		if(useIcons){
			if(WebAppUtils.isMenuIconId(menuIcons[index - 1])){
				int resId = getResources().getIdentifier(menuIcons[index - 1], "drawable", getPackageName());
				Bitmap bitmap = WebAppUtils.decodeSampledResource(
						getResources(), resId, WebAppUtils.dpToPx(this, 48), WebAppUtils.dpToPx(this, 48));
				Bitmap bMapScaled = Bitmap.createScaledBitmap(bitmap, WebAppUtils.dpToPx(this, 48),
						WebAppUtils.dpToPx(this, 48), true);
				Drawable drawable = new BitmapDrawable(getResources(), bMapScaled);
				
			    // setCompoundDrawables uses the drawable's bounds as given, so each drawable is
			    // first set to its intrinsic size.
			    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			    btn.setCompoundDrawables(null, drawable, null, null);
			}else if(menuIcons[index - 1] == null || "".equals(menuIcons[index - 1])){
				Drawable d = getResources().getDrawable(R.drawable.menu_empty);
			    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			    btn.setCompoundDrawables(null, d, null, null);
			}else{
				File file = new File(menuIcons[index - 1]);
				if( !file.exists() ) {
					Drawable d = getResources().getDrawable(R.drawable.menu_empty);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					btn.setCompoundDrawables(null, d, null, null);
				}else{
					Bitmap bitmap = WebAppUtils.decodeSampledFile(
							menuIcons[index - 1], WebAppUtils.dpToPx(this, 48), WebAppUtils.dpToPx(this, 48));
					Bitmap bMapScaled = Bitmap.createScaledBitmap(bitmap, WebAppUtils.dpToPx(this, 48),
							WebAppUtils.dpToPx(this, 48), true);
					Drawable drawable = new BitmapDrawable(getResources(), bMapScaled);
					
				    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				    btn.setCompoundDrawables(null, drawable, null, null);
				}
			}
		}else{
			// Text-only buttons get a fixed 48dp height.
			btn.setHeight(WebAppUtils.dpToPx(this, 48));
			btn.setCompoundDrawables(null, null, null, null);
		}
		
		// In popup mode the popup is closed after the action has run.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleMenuItem(menuItems[index - 1], index-1);
				if(menuPosition.equals("popup")){
					if(popupWindow.isShowing()){
						popupWindow.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Lets the user pick the bar and corner icon positions, and applies them only on OK by
	 * rebuilding the screen.
	 */
	public void showOptionDialog(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener okListener = null;
		DialogInterface.OnClickListener cancelListener = null;
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.ib_option, null);
		
		// Spinner positions are used as indexes into lineStyles and arcStyles, so the
		// menu_location and arc_location arrays must list their entries in the same order.
		Spinner lineSpinner = (Spinner)layout.findViewById(R.id.spMenu);
		ArrayAdapter<CharSequence> lineAdapter = ArrayAdapter.createFromResource(this, R.array.menu_location, android.R.layout.simple_spinner_item);
		lineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lineSpinner.setAdapter(lineAdapter);
		lineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				 pendingLineIndex = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});		
		lineSpinner.setSelection(selectedLineIndex);

		Spinner arcSpinner = (Spinner)layout.findViewById(R.id.spArc);
		ArrayAdapter<CharSequence> arcAdapter = ArrayAdapter.createFromResource(this, R.array.arc_location, android.R.layout.simple_spinner_item);
		arcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		arcSpinner.setAdapter(arcAdapter);
		arcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				pendingArcIndex = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});		
		arcSpinner.setSelection(selectedArcIndex);

		dialogBuilder.setTitle(getResources().getString(R.string.ibwebviewer_alert_option));
		okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// Picking both would leave no way to open the menu, so only a toast is shown and
				// the committed choice stays as it was.
				if(pendingLineIndex == 2 && pendingArcIndex == 4){
					// line menu and arc menu cannot both be "none"
					WebAppUtils.showToast(IbWebViewer.this, getResources().getString(R.string.ibwebviewer_alert_message3));
				}else{
					selectedLineIndex = pendingLineIndex;
					selectedArcIndex  = pendingArcIndex;
					menuPosition = lineStyles[selectedLineIndex];
					menuArc = arcStyles[selectedArcIndex];
					
					dialog.dismiss();
				
					// The old tree is removed from the window's root view before startViewer
					// builds and sets a new one.
					ViewGroup vg = (ViewGroup)(findViewById(android.R.id.content).getRootView());
					vg.removeView(rootLayout);
					startViewer();
				}
			}
		};
		cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		};
		
		dialogBuilder.setPositiveButton(getResources().getString(R.string.ibwebviewer_alert_ok), okListener);
		dialogBuilder.setNegativeButton(getResources().getString(R.string.ibwebviewer_alert_cancel), cancelListener);
		AlertDialog dialog = dialogBuilder.create();
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Returns MENU_TYPE unchanged and sets selectedLineIndex to its position in lineStyles; a
	 * value not in the list, such as "popup", leaves the index at its previous value.
	 */
	public String resolveLineStyle(){
		String result = menuType;
		
		for(int i = 0; i < lineStyles.length; i++){
			if(result.equals(lineStyles[i])){
				selectedLineIndex = i;
			}
		}
		return result;
	}
	
	/**
	 * Works the same way for the arc setting against arcStyles; an unmatched value keeps the old
	 * index.
	 */
	public String resolveArcStyle(){
		String result = menuArcPosition;
		
		for(int i = 0; i < arcStyles.length; i++){
			if(result.equals(arcStyles[i])){
				selectedArcIndex = i;
			}
		}
		return result;
	}
	
	
	/**
	 * Returns the value of one App_Setup row for this app, or an empty string when there is none;
	 * the database must be open.
	 */
	public String readSetting(String settingName){
		String result = "";
		
		String query = "Select setup_value From App_Setup Where app_srno = " + appSrno + 
				" and setup_name = '" + settingName + "'";
		Cursor cursor = dbHelper.rawAppSettingQuery(query);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			result = cursor.getString(0);
		}
		return result;
	}
	
	/**
	 * Reads this app's menu rows for the current content in setup_order, fills menuItems, menuUrls
	 * and menuIcons at the same index, and sets menuCount. The database must be open.
	 */
	public void loadMenuItems(){
		String query = "Select setup_value, setup_order From Contents_Setup Where app_srno = " + appSrno
				+ " and contents_srno = " + WebAppUtils.getContentsSrno(this) + " order by setup_order";
		Cursor cursor = dbHelper.rawQuery(query);
		int count = cursor.getCount();
		if(count > 0){
			cursor.moveToFirst();
			menuItems = new String[count];
			menuUrls = new String[count];
			menuIcons = new String[count];
			useIcons = false;
			int imgCount = 0;
			for(int i = 0; i < count; i++){
				String val = cursor.getString(0);
				// A blank value leaves all three array slots for that row null.
				if(val != null && !"".equals(val)){
					// Each value holds up to four fields joined by "!!", and missing trailing
					// fields become empty strings. For example "a.png!!News!!page.html" gives the
					// icon "a.png", the name "News" and the url "page.html".
					String[] fields = val.split("!!");
					//
					// 0: image, 1: menu name, 2: url, 3: page_srno
					//
					if(fields[0] != null && !"".equals(fields[0]))	menuIcons[i] = fields[0];
					else	menuIcons[i] = "";
					if(fields.length > 1 && fields[1] != null && !"".equals(fields[1])){
						menuItems[i] = fields[1];
					}else{
						menuItems[i] = "";
					}
					if(fields.length > 2 && fields[2] != null && !"".equals(fields[2])){
						menuUrls[i] = fields[2];
					}else{
						menuUrls[i] = "";
					}
					// A page number replaces the url with the stored page file name and writes
					// that page's HTML. An unknown page number instead gets a generated
					// placeholder page that shows the no-data message.
					if(fields.length > 3 && fields[3] != null && !"".equals(fields[3])){
						String pageQuery = "Select pages_filename From Pages Where app_srno = " + appSrno +
								" and pages_srno = " + fields[3];
						Cursor pageCursor = dbHelper.rawContentsQuery(pageQuery);
						if(pageCursor.getCount() > 0){
							pageCursor.moveToFirst();
							menuUrls[i] = pageCursor.getString(0);
							WebAppUtils.generatePageHtml(this, appSrno, Integer.valueOf(fields[3]));
						}else{
							String alertMsg = getResources().getString(R.string.alert_no_page_data);
							menuUrls[i] = WebAppUtils.generateEmptyHtml(this, appSrno, alertMsg);
						}
						pageCursor.close();					
					}
					
					// Only rows that WebAppUtils.isNotBottomButton accepts are counted, and icons
					// turn on if any counted row has an image.
					if(fields.length > 1 && fields[1] != null && WebAppUtils.isNotBottomButton(fields[1])){
						if(fields[0] != null && !("".equals(fields[0]))){
							useIcons = true;
						}
						imgCount++;
					}
				}
				cursor.moveToNext();
			}
			// With no counted rows icons default to on, so icons are off only when counted rows
			// exist and none of them has an image.
			if(!useIcons && imgCount < 1){
				useIcons = true;
			}
		}
		menuCount = count;
		cursor.close();
	}

	/**
	 * Values starting with "Web2app_" are commands; anything else goes to the WebView, with a
	 * scheme added when none is present.
	 */
	public void loadPage(String url){
		if(!url.startsWith("Web2app_")){
			if( (url.indexOf("http://") < 0) && (url.indexOf("https://") < 0) && (url.indexOf("file://") < 0) ){
				if(url.indexOf("/storage") >= 0){
					webView.loadUrl("file://" + url);
				}else{
					webView.loadUrl("http://" + url);
				}
			}else{
				webView.loadUrl(url);		
			}
		}else{
			// No page loads for a command, so the spinner is hidden; an unknown Web2app_ value
			// does nothing more.
			progressBar.setVisibility(View.GONE);
			
			if("Web2app_option".equals(url)){
				showOptionDialog();
			}else if("Web2app_all".equals(url)){
				showMenu();
			}else if("Web2app_finish".equals(url)){
				confirmFinish();
			}else if("Web2app_publisher".equals(url)){
				showIntro();
			}else if("Web2app_talkwithadmin".equals(url)){
				WebAppUtils.showToast(this, getResources().getString(R.string.ibwebviewer_alert_message10));
			}
		}
	}

	/**
	 * Queues a download of the given url with the system download manager, saving it in the public
	 * Downloads folder.
	 */
	private void startDownload(String url){
		MimeTypeMap mtMap = MimeTypeMap.getSingleton();
		DownloadManager downManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		// The file name is the url's last path segment, or a guess from the url when it has none.
		String fileName = uri.getLastPathSegment();
		if(fileName == null){
			fileName = URLUtil.guessFileName(url, null, null);
		}
		// The extension is the text after the last dot, lower-cased, so "photo.JPG" gives "jpg". A
		// name without a dot is used whole, and an extension the map does not know gives a null
		// MIME type.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
		String mimeType = mtMap.getMimeTypeFromExtension(ext);

		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(fileName);
		request.setDescription(url);
		request.setMimeType(mimeType);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// The Downloads folder is created if it is missing before the request is queued.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		downManager.enqueue(request);
	}
	
	/**
	 * Registered only while the activity is resumed; on a completed download it shows a toast and
	 * opens the system's downloads list.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			WebAppUtils.showToast(context, "다운로드 완료");
			startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
		}
   };

}
