package kr.co.belvano.web2app;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.facebook.AccessToken;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.CustomTextView;
import kr.co.belvano.web2app.util.Database;
import kr.co.belvano.web2app.util.ServerRequestThread;

public class Web2App extends Activity {

	Handler handler;

	private static String timeOut = "600000";
	private Menu optionsMenu;

	private static Handler mainHandler;
	private static ServerRequestThread serviceHolder;
	private static AppListAdapter appListAdapter;

	private ListView listView;
	private PopupWindow popupWindow;

	private LinearLayout listLayout;
	private LinearLayout bottomLayout;
	private boolean installing;
	
	private final int codeStatus;
	private final int codeBuild;
	private final int codeUpload;
	private final int codeDownload;
	private final int codeIcon;
	private final int codeRelease;
	private final int cancelCode;
	private final int cancelCode2;
		
	/**
	 * These static lists belong to the class, not the activity, so they outlive any single Web2App
	 * instance and are shared by all of them.
	 */
	private static List<ContentItem> buildItems = new ArrayList<ContentItem>();
	private static int selectedIndex;

	private static List<AppInfo> apps = new ArrayList<AppInfo>();
	private static List<AppInfo> bestApps = new ArrayList<AppInfo>();
	private static List<PageItem> items = new ArrayList<PageItem>();

	private static Database database;

	/**
	 * Sorts ascending by priority. compareTo casts its argument, so comparing with anything other
	 * than a ContentItem throws ClassCastException.
	 */
	class ContentItem implements Comparable<Object> {
		String name;
		String title;
		String icon;
		String color;
		String appSrno;
		int priority;
		int size;
		int setupSrno;
		int contentsSrno;

		@Override
		public int compareTo(Object o) {
			return compareOrder((ContentItem) o);
		}

		public int compareOrder(ContentItem newData) {
			// Comparisons instead of subtracting priorities, so values far apart cannot overflow
			// int and flip the sign.
			return (priority < newData.priority ? -1 :
					(priority > newData.priority ? 1 : 0));
		}
	}

	private AccessToken accessToken;
	private UserSession userInfo;
	
	private static AlertDialogs dialogHelper;
	
	private String[] buildInfo;

	private int threadNo;
	private String buildState;
	private static CustomTextView statusView;
	private static CustomTextView messageView;
	private String iconFile;
	private String iconUrl;
	private String iconPath;
	private String appName;
	private String lastUrl;
	private String appId;
	private String appKey;
	private int retryCount;
	private float progressPerStep;
	private int progressTotal;
	private static ProgressBar progressBar;
	private int delayMs;
	private int altIndex;
	private String introBackAddFile2;
	private static AlertDialog dialog;
	private RadioButton noButton;
	private RadioButton deployCheckBox;
	private boolean active;

	/**
	 * Sorts ascending by rank, with the same cast rule and overflow-free comparison as
	 * ContentItem.
	 */
	class PageItem implements Comparable<Object> {
		String code;
		String caption;
		String label;
		int rank;
		int posX;
		int posY;
		int width;
		int height;
		String label2;

		@Override
		public int compareTo(Object o) {
			return compareRank((PageItem) o);
		}

		public int compareRank(PageItem newData) {
			return (rank < newData.rank ? -1 :
					(rank > newData.rank ? 1 : 0));
		}
	}

	/**
	 * Only fields[3] is read here, as a fourteen-digit yyyyMMddHHmmss timestamp.
	 */
	class AppInfo implements Comparable<Object> {
		String[] fields = new String[22];

		@Override
		public int compareTo(Object o) {
			return compareByDate((AppInfo) o);
		}

		// Newer dates sort first.
		public int compareByDate(AppInfo newData) {
			Date newDate = null;
			// A new formatter per call, so no SimpleDateFormat instance is shared between
			// comparisons.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date postDate = null;

			// If either timestamp fails to parse, its Date stays null and the compareTo below
			// throws NullPointerException.
			try {
				postDate = dateFormat.parse(fields[3]);
				newDate = dateFormat.parse(newData.fields[3]);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			int result = postDate.compareTo(newDate);
			return (result > 0 ? -1 : (result < 0 ? 1 : 0));
		}
	}

	class StringPair {
		String[] values = new String[2];
	}

	private static List<StringPair> groups = new ArrayList<StringPair>();

	private ViewPager pager;
	private PageAdapter pageAdapter;
	private boolean bestAppsLoaded;
	private int currentPage;
	private Timer timer;
	private TimerTask timerTask;

	private Runnable refreshTask;
}
