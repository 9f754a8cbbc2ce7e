/*
 * Shows the one-to-one message board for the app package passed in the package_name extra, backed
 * by Parse queries and cloud functions. In "ALL" mode the list has one row per sender from
 * PushInfo4List; tapping a row switches to "USER" mode, which lists PushInfo4App messages sent to
 * or from that user. Pages of 20 are loaded by loadQuestions, first on start and then through
 * PagingScrollListener as the list is scrolled. Sending runs showSendDialog, then checkSendLimit,
 * then sendQuestion, then a page-1 reload. The static rows, listMode and selectedUserId are shared
 * by the activity, its query callbacks and the static adapter that draws them.
 */
package kr.co.belvano.web2app.users;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.WebAppUtils;

public class UserQuestion4App extends Activity {

	/**
	 * Set to true in onCreate, so the compose menu item always starts hidden; selecting a user row
	 * shows it whatever this flag holds.
	 */
	private static boolean readOnly = false; /* ==== true: 메뉴/버튼 숨김, false: 메뉴/버튼 보임 ==== */

	private static QuestionAdapter listAdapter;
	private ListView listView;
	private PagingScrollListener scrollListener;
	private ImageButton questionButton;
	private ImageButton cancelButton;
	/**
	 * Either "ALL" or "USER"; the query, the row mapping, the row layout, the Back key and the
	 * home button all branch on it.
	 */
	private static String listMode;
	private static String selectedUserId;
	private static String selectedUserNick;
	/**
	 * Read directly by the static QuestionAdapter; a page-1 load clears it, and each later page
	 * appends at most 20 rows.
	 */
	private static List<QuestionItem> rows = new ArrayList<QuestionItem>();

	private MessageDialog messageDialog;

	private String packageName;
	private String useMarket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Jelly Bean on, the action bar with a progress spinner is used; older versions drop
        // the window title and rely on the layout's own title bar and image buttons (see
        // initViews).
        if(WebAppUtils.isJellyBeanOrLater()){
    		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	}else{
    		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	}

		setContentView(R.layout.question_board);

		// Forced on every creation, so the starting visibility of the compose item does not depend
		// on an earlier instance of this static field.
		readOnly = true;

		Intent intent = getIntent();
		packageName = intent.getStringExtra("package_name");
		useMarket = intent.getStringExtra("use_market");

		messageDialog = new MessageDialog(UserQuestion4App.this);

		listMode = "ALL";
		selectedUserId = "";

		initViews();
    }

	@Override
    public void onResume(){
		super.onResume();
		// Notification counts are reset both when the screen comes up and when it leaves.
		clearNotifications();
		registerReloadReceiver();
	}

    @Override
    public void onPause(){
		super.onPause();
		clearNotifications();
		// The reload receiver is registered only between onResume and onPause, so reload
		// broadcasts sent while this screen is in the background are not received.
		unregisterReloadReceiver();
	}

	/*==== 저장된 다른 앱들의 푸시 알림 카운트를 0으로 초기화한다.====*/
	private void clearNotifications() {
		SharedPreferences p = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		Map<String, ?> storedPkgs = p.getAll();
		for (Map.Entry<String, ?> entry : storedPkgs.entrySet()) {
			// Each preference key of the form "pkg_<name>" yields a broadcast on
			// "android.<name>.receiver4"; for example, key pkg_com.example.app sends
			// android.com.example.app.receiver4. Keys without the prefix are skipped.
			if (entry.getKey().startsWith("pkg_")) {
				String noticeAction = "android."+entry.getKey().substring(4)+".receiver4";

				Intent intent = new Intent(noticeAction);
				sendBroadcast(intent);
				WebAppUtils.logInfo("","Set ["+noticeAction+"] noti count 0");
			}
		}
	}

	/***********************************************************
	 * Reload Receiver Start
	 ***********************************************************/
	private BroadcastReceiver reloadReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Work is done only for the reload action with reload_notice "Y": page 1 is reloaded,
            // and the target package's receiver2 action is broadcast if that package is installed;
            // otherwise a toast asks for installation.
            if("reload.admin.question.message".equals(action)){
				String reload_notice = intent.getStringExtra("reload_notice");
				if("Y".equals(reload_notice)){
					loadQuestions(1);
					//외부앱 실행
					if(WebAppUtils.isPackageInstalled(UserQuestion4App.this, packageName)){
						//외부앱의 Receiver 실행
						String noticeAction = "android."+packageName+".receiver2";
						Intent i = new Intent(noticeAction);
						UserQuestion4App.this.sendBroadcast(i);
					}else{
						WebAppUtils.showToast(UserQuestion4App.this, getResources().getString(R.string.alert_install_app));
					}
				}
            }
        }
    };

	private void registerReloadReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("reload.admin.question.message");
		registerReceiver(reloadReceiver, new IntentFilter(intentFilter));
	}

	private void unregisterReloadReceiver() {
		if(reloadReceiver != null){
			unregisterReceiver(reloadReceiver);
		}
	}
	/***********************************************************
	 * Reload Receiver End
	 ***********************************************************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK :
				// In USER mode Back returns to the all-senders list and consumes the key; in ALL
				// mode the activity finishes.
				if ( !"ALL".equals(listMode) ) {
					resetFilter();
					return true;
				}
				finish();
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	private MenuItem questionMenuItem = null;
	private MenuItem refreshMenuItem = null;
	private MenuItem cancelMenuItem = null;
    @Override
   	public boolean onCreateOptionsMenu(Menu menu) {

    	// Menu items exist only on Jelly Bean or later; on older versions the three menu fields
    	// stay null and the layout's image buttons take their place. Ids 104, 105 and 106 are
    	// matched in onOptionsItemSelected.
    	if(WebAppUtils.isJellyBeanOrLater()){
			refreshMenuItem = menu.add(Menu.NONE, 104, 1, "새로고침");
			refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			refreshMenuItem.setIcon(R.drawable.ic_refresh);
			refreshMenuItem.setVisible(true);

			questionMenuItem = menu.add(Menu.NONE, 105, 1, getResources().getString(R.string.asp_request_sub_title2));
			questionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			questionMenuItem.setIcon(R.drawable.ic_edit_dis);
			if(readOnly){
				questionMenuItem.setVisible(false); /* ==== true: 메뉴/버튼 숨김 ==== */
			}

			cancelMenuItem = menu.add(Menu.NONE, 106, 1, getResources().getString(R.string.cancel));
			cancelMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			cancelMenuItem.setIcon(R.drawable.ic_noedit);
			// Cancel, which clears the user filter, starts hidden and is shown when a user row is
			// tapped.
			cancelMenuItem.setVisible(false);

			ActionBar actionBar = getActionBar();
			actionBar.setTitle(getResources().getString(R.string.menu1_one2one));
			actionBar.setIcon(R.drawable.ic_request_dis);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
    	}

		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow behaves like the Back key: it leaves a user filter first and finishes
			// only from ALL mode.
			case android.R.id.home:
				if ( "ALL".equals(listMode) ) {
					finish();
				} else {
					resetFilter();
				}
				break;
			case 104:
				loadQuestions(1);
				break;
			case 105:
				showSendDialog();
				break;
			case 106:
				resetFilter();
				break;
		}
		return true;
	}

	/**
	 * Returns to ALL mode: it clears the selected user, hides the compose and cancel controls and
	 * reloads page 1. On Jelly Bean or later, onCreateOptionsMenu must already have run, because
	 * questionMenuItem is used without a null check.
	 */
	public void resetFilter() {
		listMode = "ALL";
		selectedUserId = "";

		if(WebAppUtils.isJellyBeanOrLater()){
			questionMenuItem.setVisible(false);
		}else{
			questionButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}

		if (cancelMenuItem != null) {
			cancelMenuItem.setVisible(false);
		}

		scrollListener.reset();
		loadQuestions(1);
	}

    public void initViews() {
		//Layout
		LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
		// The in-layout title bar is shown only below Jelly Bean, where no action bar is set up.
		if(WebAppUtils.isJellyBeanOrLater()){
			layoutTitle.setVisibility(View.GONE);
		}else{
			layoutTitle.setVisibility(View.VISIBLE);
		}
		//Title
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(getResources().getString(R.string.menu1_one2one));
		//Alert
		LinearLayout layoutAlert = (LinearLayout)findViewById(R.id.layoutAlert);
		layoutAlert.setVisibility(View.GONE);
		TextView tvAlert = (TextView)findViewById(R.id.tvAlert);
		tvAlert.setText(getResources().getString(R.string.alert_user_question4app));

		//Back Button
		ImageButton ibBack = (ImageButton)findViewById(R.id.ibBack);
		ibBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		//Refresh Button
		ImageButton ibRefresh = (ImageButton)findViewById(R.id.ibRefresh);
		ibRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				loadQuestions(1);
			}
		});
		//Send Message Button
		questionButton = (ImageButton)findViewById(R.id.ibQuestion);
		questionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showSendDialog();
			}
		});
		//Cancel Filer Button
		cancelButton = (ImageButton)findViewById(R.id.ibCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				resetFilter();
			}
		});

		//Initialize ListAdapter
		listAdapter = new QuestionAdapter(UserQuestion4App.this);
		//ListView
		listView = (ListView)findViewById(R.id.lvList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickView, int position, long id) {
				// Taps act only in ALL mode. The tapped row's values[0] (sender id) and values[5]
				// (sender nick) become the selected user, the compose and cancel controls appear,
				// and page 1 of that conversation is loaded. Taps in USER mode do nothing.
				if ( "ALL".equals(listMode) ){
					listMode = "USER";
					selectedUserId =  rows.get(position).values[0];
					selectedUserNick = rows.get(position).values[5];

					if(WebAppUtils.isJellyBeanOrLater()){
						questionMenuItem.setVisible(true);
					}else{
						questionButton.setVisibility(View.VISIBLE);
						cancelButton.setVisibility(View.VISIBLE);
					}

					if (cancelMenuItem != null) {
						cancelMenuItem.setVisible(true);
					}

					loadQuestions(1);
				}
			}
		});
		//Initialize Listview Scroll Listener
		scrollListener = new PagingScrollListener();
		listView.setOnScrollListener(scrollListener);
		//Set Listview Adapter
		listView.setAdapter(listAdapter);
		//Load Datas
		if(WebAppUtils.isOnline(UserQuestion4App.this)){
			loadQuestions(1);
		}
	}

	/**Send Message Dialog**/
	public void showSendDialog() {
		// Empty text only shows a toast. Otherwise newlines become <br> before the limit check, so
		// "hi\nthere" is sent as "hi<br>there".
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String body = messageDialog.getAnswerText();
				if(body == null || "".equals(body)){
					WebAppUtils.showToast(UserQuestion4App.this, getResources().getString(R.string.asp_alert_message5));
				}else{
					body = body.replaceAll("\n","<br>");
					checkSendLimit(body);
				}
			}
		};
		messageDialog.showAnswerDialog(positive);
	}

	//sendCountCheck
	public void checkSendLimit(final String body) {
		// Asks the countPushToAppUser cloud function whether another message may be sent today's
		// date-wise count for this package and market.
		Map<String, String> params = new HashMap<String, String>();
		params.put("packageName", packageName);
		params.put("useMarket", useMarket);
		params.put("sendDate", PushHelper.getCurrentDate());

		ParseCloud.callFunctionInBackground("countPushToAppUser", params, new FunctionCallback<String>() {
			public void done(String result, ParseException e) {
				 handleResult(result, e);
	        }

			public void handleResult(String result, ParseException e) {
				if (e == null) {
					// The result must be a decimal integer string. A negative value blocks
					// sending, and its absolute value is shown with grouping, so -1000 appears as
					// 1,000 in the toast; zero or more proceeds to sendQuestion.
					int resCode = Integer.valueOf(result).intValue();
					if ( resCode < 0 ) {
						String message = String.format("%,d",(resCode*-1));
						WebAppUtils.showToast(UserQuestion4App.this, getResources().getString(R.string.alert_max_send_question , message));
					} else {
						sendQuestion(body);
					}
				} else {
					WebAppUtils.showToast(UserQuestion4App.this, e.toString());
				}
			}
		});
	}

	/**
	 * Sends body to the selected user through sendPushToAppUser. A positive result reloads page 1
	 * so the new message appears; zero or less shows the uninstalled-app toast. It relies on a
	 * user having been selected from the list.
	 */
	public void sendQuestion(final String body) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("packageName", packageName);
		params.put("userid", selectedUserId);
		params.put("usernick", selectedUserNick);
		params.put("message", body);
		params.put("sendDate", PushHelper.getCurrentDate());

		ParseCloud.callFunctionInBackground("sendPushToAppUser", params, new FunctionCallback<String>() {
			public void done(String result, ParseException e) {
				 handleResult(result, e);
	        }

			public void handleResult(String result, ParseException e) {
				if (e == null) {
					int resCode = Integer.valueOf(result).intValue();
					if ( resCode > 0 ) {
						loadQuestions(1);
					} else {
						WebAppUtils.showToast(UserQuestion4App.this, getResources().getString(R.string.alert_uninstall_app));
					}
				} else {
					WebAppUtils.showToast(UserQuestion4App.this, e.toString());
				}
			}
		});
	}

	/**
	 * iPageNo is 1-based. Page 1 first clears rows and the scroll state, so the list restarts from
	 * the top.
	 */
	private void loadQuestions(int iPageNo) {

		if(WebAppUtils.isJellyBeanOrLater()){
			setProgressBarIndeterminateVisibility(Boolean.TRUE);
		}
		WebAppUtils.logInfo("", "iPageNo: "+iPageNo);
		if (iPageNo == 1) {
			rows.clear();
			listAdapter.notifyDataSetChanged();
			scrollListener.reset();
		}

		ParseQuery<ParseObject> pushInfoQuery = null;

		// ALL mode lists PushInfo4List entries for the package, most recently updated first. USER
		// mode ORs two PushInfo4App queries, with the selected user as sender or as receiver,
		// newest created first.
		if ( "ALL".equals(listMode) ){
			pushInfoQuery = ParseQuery.getQuery("PushInfo4List");
			pushInfoQuery.whereEqualTo("packageName", packageName);
			pushInfoQuery.orderByDescending("updatedAt");
		} else {
			ParseQuery<ParseObject> pushSendInfoQuery = ParseQuery.getQuery("PushInfo4App");
			pushSendInfoQuery.whereEqualTo("packageName", packageName);
			pushSendInfoQuery.whereEqualTo("send_user_id", selectedUserId);
			ParseQuery<ParseObject> pushReceiveInfoQuery = ParseQuery.getQuery("PushInfo4App");
			pushReceiveInfoQuery.whereEqualTo("packageName", packageName);
			pushReceiveInfoQuery.whereEqualTo("receive_user_id", selectedUserId);

			List<ParseQuery<ParseObject>> lstQuery = new ArrayList<ParseQuery<ParseObject>>();
			lstQuery.add(pushSendInfoQuery);
			lstQuery.add(pushReceiveInfoQuery);
			pushInfoQuery = ParseQuery.or(lstQuery);
			pushInfoQuery.orderByDescending("createdAt");
		}
		// With a page size of 20, page 3 skips 40 rows and fetches rows 41 to 60.
		pushInfoQuery.setSkip((iPageNo-1) * 20);
		pushInfoQuery.setLimit(20);

		pushInfoQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					QuestionItem row;
					ParseObject object;
					for(int i=0; i<objects.size();i++){
						object = objects.get(i);
						row = new QuestionItem();

						// listMode is read when the results arrive, not when the query was built.
						// Slots hold 0 sender id, 1 receiver id, 2 formatted time, 3 read time, 4
						// contents, 5 sender nick and 6 receiver nick; ALL mode fills 0, 2, 4 and
						// 5 and sets the rest to "".
						if ( "ALL".equals(listMode) ) {
							row.values[0] = object.getString("send_user_id");
							Date listTime = object.getUpdatedAt();
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm" , Locale.getDefault());
							row.values[2] = dateFormat.format(listTime);
							row.values[4] = object.getString("send_contents");
							row.values[5] = object.getString("send_user_nick");
							row.values[1] = "";
							row.values[3] = "";
							row.values[6] = "";
						} else {
							row.values[0] = object.getString("send_user_id");
							row.values[1] = object.getString("receive_user_id");
							Date sendTime = object.getCreatedAt();
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm" , Locale.getDefault());
							row.values[2] = dateFormat.format(sendTime);
							row.values[3] = object.getString("read_dttm");
							row.values[4] = object.getString("send_contents");
							row.values[5] = object.getString("send_user_nick");
							row.values[6] = object.getString("receive_user_nick");
						}

						rows.add(row);
		    		}
					// The adapter is notified on the UI thread only after the whole page has been
					// appended to rows.
					runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                	listAdapter.notifyDataSetChanged();
		                }
		            });
		    		if(WebAppUtils.isJellyBeanOrLater()){
		    			setProgressBarIndeterminateVisibility(Boolean.FALSE);
		    		}
		          } else {
		        	  // A failed query leaves rows as they were and only shows a toast.
		        	  WebAppUtils.showToast(UserQuestion4App.this, "ParseQuery Error !!!");
		          }
		    }
		});
	}

	/**
	 * Requests the next page as the user nears the end of the list. loading means a request is
	 * outstanding. It clears the first time totalItemCount grows past previousTotal, and that also
	 * advances currentPage.
	 */
	public class PagingScrollListener implements AbsListView.OnScrollListener {
		private int currentPage = 0;
		private int previousTotal = 0;
		private boolean loading = true;

		/**
		 * Called on every page-1 load so counting restarts from an empty list.
		 */
		public void reset() {
			currentPage = 0;
			previousTotal = 0;
			loading = true;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			//리스트 스크롤 처리
			WebAppUtils.logInfo("", String.format("loading: %s, previousTotal: %d , firstVisibleItem: %d , visibleItemCount: %d , totalItemCount: %d, currentPage: %d ", loading, previousTotal, firstVisibleItem, visibleItemCount, totalItemCount, currentPage));

			//현재 뷰에 의해 로딩된 아이템(totalItemCount)이 이전보다 큰지 체크(previousTotal)
			if (loading && (totalItemCount > previousTotal)) {
				loading = false;
				//마지막 아이템(totalItemCount)을 previousTotal 값으로 업데이트한다.
				previousTotal = totalItemCount;
				currentPage++;
			}

			// With total 20 and visible 8, the test 12 < first+8 holds once the first visible
			// index reaches 5; currentPage is then 1, so page 2 is requested. A page that adds no
			// rows leaves totalItemCount unchanged, so loading stays true and paging stops until
			// the next reset.
			if (!loading && (totalItemCount - visibleItemCount) < (firstVisibleItem + visibleItemCount)) {
				loadQuestions(currentPage + 1);
				loading = true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	class QuestionItem{
		/**
		 * Only indexes 0 to 6 are ever written; the layout of the slots is described in
		 * loadQuestions.
		 */
		String [] values = new String[15];
	}

	/**
	 * Static, so it reads the shared static rows, listMode and selectedUserId directly instead of
	 * holding its own data.
	 */
	private static class QuestionAdapter extends BaseAdapter {
        private LayoutInflater inflater; //비어있는 레이아웃을 객체화해주는 역할 수행(coversion);
        private Context context;
        private Date now;

        public QuestionAdapter(Context context){
            inflater = LayoutInflater.from(context);
            this.context = context;
            // Captured once, so relative times are computed against the adapter's creation time
            // until initViews builds a new adapter.
            now = new Date();
        }

        public int getCount() {
            return rows.size();
        }

        public Object getItem(int position) {
            return rows.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String sTime = "";

           	// Row views are recycled: the holder is built once per inflated view and fetched from
           	// its tag afterwards.
           	if (convertView == null) {
                convertView = inflater.inflate(R.layout.question_board_row, null);

                holder = new ViewHolder();

                holder.listLayout = (LinearLayout)convertView.findViewById(R.id.layerList);
                holder.detailLayout = (LinearLayout)convertView.findViewById(R.id.layerDetail);

                holder.sendNameView = (TextView)convertView.findViewById(R.id.tvSendName);
                holder.listTimeView = (TextView)convertView.findViewById(R.id.tvSendTime);
                holder.contentsView = (TextView)convertView.findViewById(R.id.tvContents);

                holder.sendInfoLayout = (LinearLayout)convertView.findViewById(R.id.layerMCB_SInfo);
                holder.sendIdView = (TextView)convertView.findViewById(R.id.tvMCB_SId);
                holder.sendTimeView = (TextView)convertView.findViewById(R.id.tvMCB_STime);
                holder.sendContentsLayout = (LinearLayout)convertView.findViewById(R.id.layerMCB_SContents);
                holder.sendContentsView = (TextView)convertView.findViewById(R.id.tvMCB_SContents);

                holder.receiveInfoLayout = (LinearLayout)convertView.findViewById(R.id.layerMCB_RInfo);
                holder.receiveIdView = (TextView)convertView.findViewById(R.id.tvMCB_RId);
                holder.receiveTimeView = (TextView)convertView.findViewById(R.id.tvMCB_RTime);
                holder.receiveContentsLayout = (LinearLayout)convertView.findViewById(R.id.layerMCB_RContents);
                holder.receiveContentsView = (TextView)convertView.findViewById(R.id.tvMCB_RContents);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

           	// ALL mode shows the compact layout: sender nick, a relative time derived from
           	// values[2] that replaces the raw time, and the contents as plain text.
           	if ( "ALL".equals(listMode)) {
           		holder.detailLayout.setVisibility(View.GONE);
           		holder.listLayout.setVisibility(View.VISIBLE);

           		holder.sendNameView.setText( rows.get(position).values[5] );
           		holder.listTimeView.setText( rows.get(position).values[2] );
           		sTime = WebAppUtils.getTimeAgo(rows.get(position).values[2], now);
           		holder.listTimeView.setText(sTime);
           		holder.contentsView.setText( rows.get(position).values[4] );
           	} else {
           		holder.listLayout.setVisibility(View.GONE);
	            holder.detailLayout.setVisibility(View.VISIBLE);

	            String sContents = "";
	            sTime = WebAppUtils.getTimeAgo(rows.get(position).values[2], now);

	            // When the selected user is the receiver (values[1]), the row uses the send-side
	            // layout. When the selected user is the sender (values[0]), it uses the receive
	            // side. The nick shown is always the sender's (values[5]).
	            if (selectedUserId.equals(rows.get(position).values[1])) {

	            	holder.receiveInfoLayout.setVisibility(View.GONE);
	            	holder.receiveContentsLayout.setVisibility(View.GONE);

	            	holder.sendIdView.setText(rows.get(position).values[5]);
	            	holder.sendTimeView.setText(sTime);
	            	if(rows.get(position).values[4] != null) {
	            		// Newlines become <br> so Html.fromHtml keeps line breaks; null contents
	            		// show as empty text.
	            		sContents = rows.get(position).values[4].replace("\n","<br>");
	            	}
	            	holder.sendContentsView.setText(Html.fromHtml(sContents));

	            	holder.sendInfoLayout.setVisibility(View.VISIBLE);
	            	holder.sendContentsLayout.setVisibility(View.VISIBLE);

	            	// The tag holds the <br> form, so a long press copies that text with <br> in
	            	// place of newlines.
	            	holder.sendContentsView.setTag(sContents);
	            	holder.sendContentsView.setOnLongClickListener(new View.OnLongClickListener() {
	            		public boolean onLongClick(View view) {
	            			String tempContents = view.getTag().toString();
	            			ClipboardManager clipboardService = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
	            			ClipData clipboardData = ClipData.newPlainText("question", tempContents);
	            			clipboardService.setPrimaryClip(clipboardData);
		          			WebAppUtils.showToast(context, "Copied" );
		          			// Returning false leaves the long click unconsumed.
		          			return false;
	            		}
	            	});
	            } else if (selectedUserId.equals(rows.get(position).values[0])) {

	            	holder.sendInfoLayout.setVisibility(View.GONE);
	            	holder.sendContentsLayout.setVisibility(View.GONE);

	            	holder.receiveIdView.setText(rows.get(position).values[5]);
	            	holder.receiveTimeView.setText(sTime);
	            	if(rows.get(position).values[4] != null) {
	            		sContents = rows.get(position).values[4].replace("\n","<br>");
	            	}
	            	holder.receiveContentsView.setText(Html.fromHtml(sContents));

	            	holder.receiveInfoLayout.setVisibility(View.VISIBLE);
	            	holder.receiveContentsLayout.setVisibility(View.VISIBLE);

	            	holder.receiveContentsView.setTag(sContents);
	            	holder.receiveContentsView.setOnLongClickListener(new View.OnLongClickListener() {
		          		public boolean onLongClick(View view) {
		          			String tempContents = view.getTag().toString();
		          			ClipboardManager clipboardService = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
		          			ClipData clipboardData = ClipData.newPlainText("question", tempContents);
		          			clipboardService.setPrimaryClip(clipboardData);
		          			WebAppUtils.showToast(context, "Copied" );
		          			return false;
		          		}
		          	});
	            }
	        }

			return convertView;
        }

        static class ViewHolder{
            LinearLayout listLayout;
            LinearLayout detailLayout;

            TextView sendNameView;
        	TextView listTimeView;
           	TextView contentsView;

           	LinearLayout sendInfoLayout;
            TextView sendIdView;
            TextView sendTimeView;
            LinearLayout sendContentsLayout;
           	TextView sendContentsView;

           	LinearLayout receiveInfoLayout;
            TextView receiveIdView;
            TextView receiveTimeView;
            LinearLayout receiveContentsLayout;
           	TextView receiveContentsView;
        }
    }
}
