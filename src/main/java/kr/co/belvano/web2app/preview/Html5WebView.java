/*
 * Wraps a WebView so that a web app can run inside an Activity. initView builds a wrapper layout
 * with two frames, one for the page and one for full-screen content. It also installs a chrome
 * client, a link-routing client, a download listener and a JavaScript bridge. ExternalLinkClient
 * receives every navigation: it hands non-web schemes, video links and app or payment links to
 * other apps through intents, and lets ordinary links load in place. CustomChromeClient swaps the
 * page for an HTML5 full-screen view, opens popup windows into a container supplied by the host,
 * and drives a progress bar the host must set. customView, uploadMessage and childWindowContainer
 * are shared between the outer view, its inner clients and the hosting Activity.
 */
package kr.co.belvano.web2app.preview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.net.URISyntaxException;
import java.util.List;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.youtube.YoutubePlayer;

public class Html5WebView extends WebView {

	/**
	 * Holds the view currently shown full screen by onShowCustomView, or null when none; onKeyDown
	 * and hasCustomView use this null check to tell which mode is active.
	 */
	public View customView;
	/**
	 * Shared match-parent parameters so the inflated custom screen fills the wrapper.
	 */
	static final FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Inflated screen with two frames: contentFrame holds this WebView, and fullscreenContainer
	 * holds a page's custom video view; the show and hide methods keep only one of them visible.
	 */
	private FrameLayout customScreenLayout;
	private FrameLayout contentFrame;
	private FrameLayout fullscreenContainer;
	/**
	 * Saved in onShowCustomView and invoked in onHideCustomView to tell the page its full-screen
	 * view is gone.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	private CustomChromeClient chromeClient;

	/**
	 * The picker result arrives in the hosting Activity, not here, so a picked image reaches the
	 * page only if that Activity matches this code and passes the Uri to uploadMessage.
	 */
	static final int FILE_CHOOSER_REQUEST_CODE = 10;
	/**
	 * Pending upload callback set by openFileChooser; a new pick replaces any earlier one. For the
	 * Android 5 path, a null Uri is passed on as a null array, which the page sees as a cancel.
	 */
	public  ValueCallback<Uri> uploadMessage;
	
	private ProgressBar progressBar;
	private FrameLayout wrapperLayout;
	/**
	 * Supplied by setWindowContainer. Index 0 is treated as the main view and index 1 as the popup
	 * window added by onCreateWindow.
	 */
	private FrameLayout childWindowContainer;
	private Context context;
	private AlertDialogs dialogHelper;
	
	/**
	 * Created during construction, so it is bound to the thread that built the view; JsBridge
	 * methods are called on a WebView background thread and post their work here.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Shared by all three constructors. The context must be an Activity: it is cast here and later
	 * used for startActivityForResult and setTitle, and any other context throws
	 * ClassCastException at this cast.
	 */
	private void initView(Context context) {
		this.context = context;
		Activity activity = (Activity)this.context;

		// Full screen
		wrapperLayout = new FrameLayout(context);
		customScreenLayout = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.custom_screen, null);
		contentFrame = (FrameLayout) customScreenLayout.findViewById(R.id.main_content);
		fullscreenContainer = (FrameLayout) customScreenLayout.findViewById(R.id.fullscreen_custom_content);
		// The wrapper is what getWrapperLayout hands out for placement in a layout, because this
		// view itself ends up as a child of contentFrame at the end of initView.
		wrapperLayout.addView(customScreenLayout, fullscreenLayoutParams);
		
		// Create web chrome client for webview
		chromeClient = new CustomChromeClient();
		// The same client object is kept in chromeClient so hideCustomView can reach its
		// onHideCustomView.
		setWebChromeClient(chromeClient);
		setWebViewClient(new ExternalLinkClient());
		
		this.setDownloadListener(new DownloadListener()
		{
			// Queues the file with the system DownloadManager. The name starts as the last URL
			// path segment, or a guess from the URL and MIME type when there is none, and is
			// replaced by any filename= value in Content-Disposition.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				MimeTypeMap mtm = MimeTypeMap.getSingleton();
				DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri downloadFileUri = Uri.parse(url);
		        String fileName = downloadFileUri.getLastPathSegment();
		        if (fileName == null) {
		        	fileName = URLUtil.guessFileName(url, null, mimetype);
		        }
		        // Example: 'attachment; filename="a/b.pdf"; x=1' gives '"a/b.pdf"; x=1' after the
		        // key, '"a/b.pdf"' after cutting at the last ';', 'a/b.pdf' without quotes, and
		        // 'b.pdf' after the last '/'.
		        int fileNameIndex = contentDisposition.toLowerCase().lastIndexOf("filename=");
		        if (fileNameIndex >= 0) {
		            fileName = contentDisposition.substring(fileNameIndex + "filename=".length());
		            int position = fileName.lastIndexOf(";");
		            // The test is position > 0, so a ';' at index 0 leaves the value uncut.
		            if (position > 0) {
		            	fileName = fileName.substring(0, position);
		            }
		            fileName = fileName.replace("\"", "");
		            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		        } 
		        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
				DownloadManager.Request request;
				request = new DownloadManager.Request(downloadFileUri);
				// Forwards the page's cookies and user agent so the download request carries the
				// same session as the WebView.
				request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
				request.addRequestHeader("User-Agent", userAgent);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setTitle(fileName);
				request.setDescription(url);
				request.setMimeType(mimetype);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				// Creates the public Downloads directory before enqueueing so the destination set
				// above exists.
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
				dm.enqueue(request);
	        }
		});
		
		WebSettings webSettings = this.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		// Location requests are then answered by onGeolocationPermissionsShowPrompt in
		// CustomChromeClient.
		webSettings.setGeolocationDatabasePath("/data/data/kr.co.belvano.ibwebviewer/databases/");
		webSettings.setDomStorageEnabled(true);
		// Page scripts reach JsBridge as the global object android, for example
		// android.callYoutube(id).
		this.addJavascriptInterface(new JsBridge(), "android");

		// Add the custom layout to the contentView
		contentFrame.addView(this);
		dialogHelper = new AlertDialogs(this.context);
	}
	
	public Html5WebView(Context context) {
		super(context);
		initView(context);
	}
	
	public Html5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public Html5WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public FrameLayout getWrapperLayout() {
		return this.wrapperLayout;
	}
	
	/**
	 * True while a full-screen custom view is showing; hideCustomView ends that mode.
	 */
	public boolean hasCustomView() {
		return customView != null;
	}
	
	public void hideCustomView() {
		chromeClient.onHideCustomView();
	}
	
	/**
	 * Must be set before any page loads, because onProgressChanged and onShowCustomView read
	 * progressBar without a null check.
	 */
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	/**
	 * Must be set before a page opens a window or closeChildWindow is called, since both read this
	 * container directly.
	 */
	public void setWindowContainer(FrameLayout container) {
		this.childWindowContainer = container;
	}
	
	/**
	 * Counts views in the window container; onCreateWindow adds one view per popup, so the count
	 * grows while popups are open.
	 */
	public int getChildWindowCount() {
		return this.childWindowContainer.getChildCount();
	}
	
	/**
	 * Mirrors onCloseWindow for the host: it removes and destroys the view at index 1 and shows
	 * index 0 again, so the container must hold at least two children.
	 */
	public void closeChildWindow() {
		WebView newView = (WebView) this.childWindowContainer.getChildAt(1);
		this.childWindowContainer.removeView(newView);
		newView.destroy();
		this.childWindowContainer.getChildAt(0).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Back steps through history only when no full-screen view is showing and there is a page to
	 * go back to; otherwise the key falls through to WebView's default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (customView == null)) {
			if (this.canGoBack()) {
				this.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each method runs on a WebView thread when called from script, so each posts its work to
	 * mainHandler before starting activities or showing toasts.
	 */
	private class JsBridge {
		/**
		 * Starts YoutubePlayer with the id from the page under the extra key contentsId.
		 */
		@JavascriptInterface
		public void callYoutube(final String contentsId) {
			mainHandler.post(new Runnable() {
				public void run() {
					Intent i = new Intent(context, YoutubePlayer.class);
					i.putExtra("contentsId", contentsId);
					context.startActivity(i);
				}
			});
		}
		/**
		 * Appends the location text as is to a maps query URL and opens it with ACTION_VIEW.
		 */
		@JavascriptInterface
		public void openGoogleMap(final String location)
		{
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					String query = "http://maps.google.com/?q=" + location;
					Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
					context.startActivity(intent);
				}
			});
		}
		
		/**
		 * Shows a fixed toast from string resources on the UI thread.
		 */
		@JavascriptInterface
		public void sendMessage2Admin(final String message)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					WebAppUtils.showToast(context, context.getResources().getString(R.string.ibwebviewer_alert_message10));
				}
			});
		}
	}
	
	private class CustomChromeClient extends WebChromeClient {

		// File upload: pick an image from the gallery
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		    openFileChooser(uploadMsg);
		}

		/**
		 * The two- and three-argument overloads are the hidden hooks older WebView versions call,
		 * and both forward to the one-argument form.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		    openFileChooser(uploadMsg);
		}

		/**
		 * Opens the gallery picker for images only, whatever accept type the page asked for, and
		 * keeps the callback until the host delivers a result.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			uploadMessage = uploadMsg;
		    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    i.setType("image/*");

		    ((Activity)context).startActivityForResult(i, FILE_CHOOSER_REQUEST_CODE);
		}

		// Android 5 and later call this instead of openFileChooser.
		@Override
		public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
			// Adapts the array callback to the single-Uri flow: a picked Uri becomes a one-element
			// array and null stays null. Returning true tells WebView the callback will be
			// answered.
			openFileChooser(new ValueCallback<Uri>() {
				public void onReceiveValue(Uri uri) {
					filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
				}
			});
			return true;
		}
		
		/**
		 * Builds a popup WebView with JavaScript, its own clients and a download listener, and
		 * adds it to the window container. It then hands the popup back to WebView through the
		 * transport in resultMsg; returning true reports that the window was created.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Hides the main view so the popup added below fills the container.
			childWindowContainer.getChildAt(0).setVisibility(View.GONE);
			WebView newView = new WebView(context);
			newView.getSettings().setJavaScriptEnabled(true);
			// A fresh CustomChromeClient lets the popup open further windows and close itself
			// through onCloseWindow, both against the same container.
			newView.setWebChromeClient(new CustomChromeClient());
			newView.setWebViewClient(new ExternalLinkClient());
			newView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			newView.setDownloadListener(new DownloadListener()
			{
				// Same queueing as initView's listener but without the guessed-name fallback or
				// the quote and path trimming. The name is therefore the raw filename= value up to
				// its last ';', or else the last path segment.
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					MimeTypeMap mtm = MimeTypeMap.getSingleton();
					DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
					Uri downloadFileUri = Uri.parse(url);
			        String fileName = downloadFileUri.getLastPathSegment();
			        int fileNameIndex = contentDisposition.toLowerCase().lastIndexOf("filename=");
			        if (fileNameIndex >= 0) {
			            fileName = contentDisposition.substring(fileNameIndex + "filename=".length());
			            int position = fileName.lastIndexOf(";");
			            if (position > 0) {
			            	fileName = fileName.substring(0, position);
			            }
			        } 
			        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
					DownloadManager.Request request;
					request = new DownloadManager.Request(downloadFileUri);
					request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
					request.addRequestHeader("User-Agent", userAgent);
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setTitle(fileName);
					request.setDescription(url);
					request.setMimeType(mimetype);
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
					dm.enqueue(request);
		        }
			});
			childWindowContainer.addView(newView);
			// WebView places a WebViewTransport in resultMsg.obj; setting the popup there and
			// sending the message attaches it to the opener.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newView);
			resultMsg.sendToTarget();
			return true;
		}
		
		/**
		 * Removes and destroys the view at index 1 and makes the main view at index 0 visible
		 * again.
		 */
		@Override
		public void onCloseWindow(WebView view) {
			WebView newView = (WebView) childWindowContainer.getChildAt(1);
			childWindowContainer.removeView(newView);
			newView.destroy();
			childWindowContainer.getChildAt(0).setVisibility(View.VISIBLE);
		}

		/**
		 * Both are created on first request and reused for later calls.
		 */
		private View videoLoadingView;
		private Bitmap defaultVideoPoster;
		
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			WebAppUtils.logInfo("", "here in on ShowCustomView");
			WebAppUtils.logInfo("", "View's class: " + view.getClass());

			// While the progress bar is visible the request is turned down with a toast and the
			// page stays shown.
			if (progressBar.getVisibility() == View.VISIBLE) {
				WebAppUtils.showToast(context, "Loading. Please wait");
				return;
			}
			
			// Hiding the page happens before the duplicate check, so a second request leaves this
			// view hidden while the existing custom view keeps the screen.
			Html5WebView.this.setVisibility(View.GONE);
			
			WebAppUtils.logInfo("", "HTML5WebView child count: " + Html5WebView.this.getChildCount());

			// Too many views.
			if (customView != null) {
				// A second custom view is refused by telling the page at once that it was hidden.
				callback.onCustomViewHidden();
				return;
			}

			// Keeps both the view and its callback so that onHideCustomView can undo the whole
			// step.
			fullscreenContainer.addView(view);
			customView = view;
			customViewCallback = callback;
			fullscreenContainer.setVisibility(View.VISIBLE);
		}

		/**
		 * Returns at once when no custom view is showing, so hideCustomView may be called at any
		 * time.
		 */
		@Override
		public void onHideCustomView() {
			WebAppUtils.logInfo("", "onHideCustomView");
			if (customView == null)
				return;
			
			customView.setVisibility(View.GONE);

			fullscreenContainer.removeView(customView);
			// customView is cleared before the page is notified, so hasCustomView is already false
			// when onCustomViewHidden runs.
			customView = null;
			fullscreenContainer.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
			
			Html5WebView.this.setVisibility(View.VISIBLE);
			WebAppUtils.logInfo("", "set it to webVew");
		}
		
		/**
		 * Logs console output with its line number; returning true marks the message as handled.
		 */
		@Override 
		public boolean onConsoleMessage(ConsoleMessage message)  { 
			WebAppUtils.logInfo("", message.lineNumber() + " > " + message.toString()); 
			return true;
		} 
		
		/**
		 * Decoded once from resources and cached in this client instance.
		 */
		@Override
		public Bitmap getDefaultVideoPoster() {
			WebAppUtils.logInfo("", "here in on getDefaultVideoPoster");
			if (defaultVideoPoster == null) {
				defaultVideoPoster = BitmapFactory.decodeResource(
						getResources(), R.drawable.default_video_poster);
			}
			return defaultVideoPoster;
		}
		
		@Override
		public View getVideoLoadingProgressView() {
			WebAppUtils.logInfo("", "here in on getVideoLoadingPregressView");
			
			if (videoLoadingView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				videoLoadingView = inflater.inflate(R.layout.video_loading_progress, null);
			}
			return videoLoadingView;
		}
		
		/**
		 * Shows the page title as the hosting Activity's title.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			WebAppUtils.logInfo("", "onReceivedTitle");
			Activity activity = (Activity)context;
			activity.setTitle(title);
		}

		/**
		 * Grants location access to every origin without asking; the false argument means the
		 * grant is not remembered.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			callback.invoke(origin, true, false);
		}

		/**
		 * Shows alerts as a toast and confirms at once, so the page script continues without
		 * waiting for the user.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			WebAppUtils.showToast(context, message);
			result.confirm();
			return true;
		}

		/**
		 * One fixed message text is cancelled without being shown, as if the user declined. Every
		 * other confirm goes to dialogHelper, which receives result and must answer it.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			if (!"최신 tv팟앱을 설치하면\nHD 화질로 재생이 가능합니다.\n다운로드 하시겠습니까?".equals(message)) {
				dialogHelper.showJsAlert(message, result);
			} else {
				result.cancel();
			}
			return true;
		}

		/**
		 * Below 100 the bar is shown, at 100 it is hidden, and the value is set in both cases: 40
		 * shows the bar at 40, and 100 hides it.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(newProgress < 100){
				progressBar.setVisibility(View.VISIBLE);
			} else if(newProgress == 100){
				progressBar.setVisibility(View.GONE);
			}
			progressBar.setProgress(newProgress);
		}
	}
	
	
	/**
	 * Looks for '.mp4' in the last four characters before any '?'. Example: 'a/b.MP4?x=1' gives
	 * 'a/b.MP4', then '.MP4', then true; 'a/mp4' gives '/mp4', then false. Text shorter than four
	 * characters can never match.
	 */
	private boolean isVideoUrl(String url) {
		if (url.indexOf("?") >= 0) {
			String[] arry = url.split("\\?");
			String lastPart = "";
			if (arry[0].length() >= 4) {
				lastPart = arry[0].substring(arry[0].length() - 4);
			} else {
				lastPart = arry[0];
			}
			if (lastPart.toLowerCase().indexOf(".mp4") >= 0) {
				return true;
			}
		} else {
			String lastPart = "";
			if (url.length() >= 4) {
				lastPart = url.substring(url.length() - 4);
			} else {
				lastPart = url;
			}
			if (lastPart.toLowerCase().indexOf(".mp4") >= 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Linear scan of all installed applications for an exact package name; returns false when none
	 * matches.
	 */
	private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        int i = 0;
        while (i < appList.size()) {
        	ApplicationInfo appInfo = appList.get(i);
        	if (appInfo.packageName.equals(packagename)) {
                return true;
            }
        	i++;
        }
        return false;
    }
	
	/**
	 * Clearing the component and, from API 15 on, the selector means the intent resolves by
	 * action, data and the browsable category rather than by a class named in the link. A
	 * malformed link throws URISyntaxException and each caller picks its own fallback.
	 */
	private Intent parseBrowsableIntent(String url) throws URISyntaxException {
		Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setSelector(null);
		}
		return intent;
	}

	/**
	 * Routes navigations by URL pattern before WebView loads them.
	 */
	private class ExternalLinkClient extends WebViewClient {
		
		/**
		 * Tests run in a fixed order and the first match wins, so an intent: URL containing
		 * ispmobile goes to the payment branch, not the generic intent: branch. Returning true
		 * means the app handled the URL and the WebView does not load it; false lets it load
		 * normally.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.substring(url.length() - 3, url.length()).equals("wmv") || url.indexOf(".wmv") > 0) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/wmv");
				context.startActivity(intent);
				return true;
				
			} else if (isVideoUrl(url)) {
				
				// MP4 links open in an external player; when no app handles video/mp4, a dialog
				// offers the store page of a fixed player package.
				try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/mp4");
                    context.startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.clov4r.android.nil"));
							context.startActivity(intent);
						}
					};
					dialogHelper.showConfirm(Html5WebView.this.getResources().getString(R.string.ibwebviewer_alert_message5), dialogListener);
                }
				return true;
				
			} else if (url.startsWith("tel:")) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
				return true;
				
			} else if (url.startsWith("mailto:")) {

				// Strips the scheme and sends the rest as the recipient in an ACTION_SEND chooser
				// with fixed subject and body texts.
				String email = url.replace("mailto:", "");
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("plain/text");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "제목");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "내용");
		 
				context.startActivity(Intent.createChooser(sendIntent, "이메일 전송"));
				return true;
				
			} else if (url.startsWith("sms:")) {
				
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));                            
				context.startActivity(intent);
				return true;

			} else if (url.indexOf("package=com.nhn.android.navercafe") >= 0) {
				
				// NAVER cafe
				PackageManager pm = context.getPackageManager();
				// getPackageInfo throws NameNotFoundException when the fixed package is absent,
				// which sends the user to its store page instead of launching it.
				try {
					PackageInfo pi = pm.getPackageInfo(
							"com.nhn.android.navercafe", PackageManager.GET_ACTIVITIES);
					Intent it = context.getPackageManager()
							.getLaunchIntentForPackage(pi.packageName);
					context.startActivity(it);
				} catch (PackageManager.NameNotFoundException e) {
					String freeAppUri = "market://details?id=com.nhn.android.navercafe";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
					context.startActivity(intent);
				}
				return true;
				
			} else if (url.startsWith("daumtvpot4:")) {

				// Only links containing HIGH are handed off; the rest leave the chain and return
				// false, so the WebView loads them itself.
				if (url.indexOf("HIGH") >= 0) {
					PackageManager pm = context.getPackageManager();
					try {
						PackageInfo pi = pm.getPackageInfo(
								"net.daum.android.tvpot", PackageManager.GET_ACTIVITIES);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(intent);
					} catch (PackageManager.NameNotFoundException e) {
						String freeAppUri = "market://details?id=net.daum.android.tvpot";
						Intent intent = new Intent(Intent.ACTION_VIEW,	Uri.parse(freeAppUri));
						context.startActivity(intent);
					}
					return true;
				}
				
			} else if (url.startsWith("vguardstart:")) {

				// The install check works by the exception: when the package is present the link
				// goes to ACTION_VIEW, otherwise its store page opens.
				PackageManager pm = context.getPackageManager();
				try {
					PackageInfo pi = pm.getPackageInfo(
							"kr.co.shiftworks.vguardweb", PackageManager.GET_ACTIVITIES);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					String freeAppUri = "market://details?id=kr.co.shiftworks.vguardweb";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
					context.startActivity(intent);
				}
				return true;
				
			} else if (url.startsWith("intent://mvaccine")) {

				// An installed app gets the parsed browsable intent, while a malformed link and a
				// missing app both end at the store page.
				if (isPackageInstalled("com.TouchEn.mVaccine.webs")) {
					try {
						Intent intent = parseBrowsableIntent(url);
						context.startActivity(intent);
					} catch (URISyntaxException e) {
						String  freeAppUri = "market://details?id="+"com.TouchEn.mVaccine.webs";
	 					Intent  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
	 					context.startActivity(intent);
					}
				} else {
	 				String freeAppUri = "market://details?id="+"com.TouchEn.mVaccine.webs";
   					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
   					context.startActivity(intent);
				}
				return true;
				
			} else if (url.startsWith("market:")) {

				// Store links go straight to whichever app handles the market: scheme.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
				return true;
				
			} else if (url.indexOf("ispmobile://") >= 0 || url.indexOf("ispmobile") >= 0) {
				/*
				 * ISP 결제 인 경우
				 * 안드로이드 Market 으로 이동하여 해당 앱을 설치하도록 처리
				 */
				if (isPackageInstalled("kvp.jjy.MispAndroid320")) {
					/*
					 * 어플리케이션 실행 Intent
					 */ 
					try{
						// The same install check and fallback pattern as the branch above, for the
						// package named here.
						Intent intent = parseBrowsableIntent(url);
						context.startActivity(intent);
					}catch(URISyntaxException e){
						String freeAppUri = "market://details?id="+"kvp.jjy.MispAndroid320";
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
						context.startActivity(intent);
					}
				} else {
					/*
					 * Market 으로 이동
					 */
	 				String freeAppUri = "market://details?id="+"kvp.jjy.MispAndroid320";
	  				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
	  				context.startActivity(intent);
				}
				return true;
			} else if (url.indexOf("kftc-bankpay://") >= 0) {
				/*
				 * 계좌이체 결제 앱 호출
				 */
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Handed straight to ACTION_VIEW with no install check.
				context.startActivity(intent);
				return true;
			} else if (url.indexOf("kakaolink://") >= 0) {
				/*
				 * 카카오톡 인 경우
				 * 안드로이드 Market 으로 이동하여 해당 앱을 설치하도록 처리
				 */
				if (WebAppUtils.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN_MR2 && url.startsWith("intent:")) {
					if (url.startsWith("intent:")) {
						final String INTENT_PROTOCOL_START = "intent:";
						final String INTENT_PROTOCOL_INTENT = "#Intent;";
						int start = INTENT_PROTOCOL_START.length();
						int intentIndex = url.indexOf(INTENT_PROTOCOL_INTENT);
						if (intentIndex >= 0) {
						    String uri = url.substring(start, intentIndex);
						    try {
						        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
						    } catch (ActivityNotFoundException e) {
						        int packageStart = url.indexOf("package=", intentIndex) + "package=".length();
						        int packageEnd = url.indexOf(";", packageStart);
						        // Without a ';' after package= the name runs to the end of the
						        // URL.
						        if (packageEnd < 0) {
						            //If there is no `end`
						            packageEnd = url.length();
						        }
						        String packageName = url.substring(packageStart, packageEnd);
						        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
						    }
						    return true;
						}
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
					return true;
				}
			} else if (url.startsWith("intent:")) {
				// True is returned even when nothing starts, so the WebView itself never tries to
				// load an intent: URL.
				try {
					Intent intent = parseBrowsableIntent(url);
					context.startActivity(intent);
				} catch (URISyntaxException e) {
					// A malformed link opens nothing.
				} catch (ActivityNotFoundException e) {
					// No installed app takes the link, so the page stays as it is.
				}
				return true;
			}

			// All other URLs, including ordinary http and https pages, load in this WebView.
			return false;
		}
		
		/**
		 * Called for every resource a page requests, not only navigations, so hand-offs triggered
		 * by subresources are caught here; stopLoading then halts the current page.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
	    	WebAppUtils.logInfo("", "onLoadResource. url: " + url);
	    	super.onLoadResource(view, url);
	    	// This fixed download page is replaced by the store page of the same package used in
	    	// the branch below.
	    	if (url.indexOf("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp") >= 0) {
				String  freeAppUri = "market://details?id="+"kvp.jjy.MispAndroid320";
 				Intent  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
 				context.startActivity(intent);
 				view.stopLoading();
			} else if (url.indexOf("ispmobile://") >= 0 || url.indexOf("ispmobile") >= 0) {
				/*
				 * ISP 결제 인 경우
				 * 안드로이드 Market 으로 이동하여 해당 앱을 설치하도록 처리
				 */
				if (isPackageInstalled("kvp.jjy.MispAndroid320")) {
					/*
					 * 어플리케이션 실행 Intent
					 */ 
					try{
						// An installed app gets the browsable intent, and a malformed link falls
						// back to the store page.
						Intent intent = parseBrowsableIntent(url);
						context.startActivity(intent);  
					}catch(URISyntaxException e){
						String  freeAppUri = "market://details?id="+"kvp.jjy.MispAndroid320";
		 				Intent  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
		 				context.startActivity(intent);
					}
				} else {
					/*
					 * Market 으로 이동
					 */
	 				String freeAppUri = "market://details?id="+"kvp.jjy.MispAndroid320";
	  				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(freeAppUri));
	  				context.startActivity(intent);
				}
				// Stops the current page after either outcome so it does not keep loading behind
				// the other app.
				view.stopLoading();
			}
	    }
		
		/**
		 * Flushes the cookie store after each page finishes, so the page's cookies are persisted.
		 */
		@Override
        public void onPageFinished(WebView view, String url) {
			CookieSyncManager.getInstance().sync();
        }
	}
}
