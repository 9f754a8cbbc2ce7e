/*
 * Runs a paged question-and-answer message board between app users and an administrator, backed by
 * server requests. onCreate sets the role and the starting scope, then initViews wires the list
 * and asks for page 1. loadPage, sendQuestion and sendAnswer each post a parameter list to the
 * ServerRequestThread's handler, tagged with a request code. The JSON reply reaches this
 * activity's handler, which fills the shared static messages list and refreshes the
 * MessageAdapter. The scope and receiverId pair picks what is listed: "ALL" is every conversation
 * for an admin, and "USER" is one user's thread; tapping a row or choosing cancel switches between
 * them and restarts paging at page 1.
 */
package kr.co.belvano.web2app.users;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.ArrayList;
import java.util.List;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.PushHelper;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.WebAppUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserQuestion extends Activity {

	/**
	 * Request codes carried in Message.what; the reply handler switches on the same codes, so each
	 * must stay distinct.
	 */
	private static final int LIST_USER_MESSAGE = 275;
	private static final int SEND_USER_MESSAGE = 285;
	private static final int SEND_ADMIN_MESSAGE = 295;

    private ServerRequestThread networkThread;
    /**
     * Static so the static nested MessageAdapter can reach shared state; onCreate overwrites these
     * on every creation of the activity.
     */
    private static AlertDialogs errorHandler;
	private static UserSession userInfo;

    private MessageDialog questionInput;
    /**
     * Static because the reply handler and the click listeners all refresh this one adapter
     * instance.
     */
    private static MessageAdapter adapter;
    private ListView listView;
    private ImageButton writeButton;
    private Menu menu;

    /**
     * isAdmin, scope, receiverId and messages are read directly by MessageAdapter.getView, so
     * changing scope without clearing messages would redraw old rows under the new rules.
     */
    private static boolean isAdmin;
	private static String scope;
	private static String receiverId;
	/**
	 * Grows as each page is appended, and is cleared when the scope switches or a send reply
	 * brings back a fresh first page.
	 */
	private static List<QuestionRow> messages = new ArrayList<QuestionRow>();
	/**
	 * Sent as page_count in every list and send request.
	 */
	private final int pageSize = 10;
	/**
	 * Only reset to 1 and used for the first load; later page numbers come from the scroll
	 * listener's pageIndex.
	 */
	private int currentPage = 1;
	private EndlessScrollListener scrollListener;

	private MenuItem editMenuItem = null;
	private MenuItem cancelMenuItem = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; older devices lose the title
        // and use the in-layout title bar shown by initViews instead.
        if(WebAppUtils.isJellyBeanOrLater()) {
        	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        else {
        	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.question_board);

        userInfo = new UserSession(this);
        // Only the exact value "Y" grants admin mode; null or any other value means a regular
        // user.
        if("Y".equals(userInfo.getIsAdmin())) {
        	isAdmin = true;
        }
        else {
        	isAdmin = false;
        }

        // The worker thread is started before initViews so its handler can accept the first
        // loadPage request; as a daemon thread it does not keep the process alive on its own.
        networkThread = new ServerRequestThread(UserQuestion.this, handler);
		networkThread.setDaemon(true);
        networkThread.start();
        questionInput = new MessageDialog(this);
        errorHandler = new AlertDialogs(this);
        // An admin starts on the list of all conversations with no receiver; a user starts on
        // their own thread, so loadPage filters by their id.
        if(isAdmin) {
			scope = "ALL";
			receiverId = "";
        }
        else {
			scope = "USER";
			receiverId = userInfo.getUserId();
        }
        
        initViews();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Item ids 105 (write) and 106 (cancel) are matched in onOptionsItemSelected; the write item
	 * exists only on Jelly Bean or later and starts hidden for admins until a conversation is
	 * chosen, while cancel is added on all versions but starts hidden.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		if(WebAppUtils.isJellyBeanOrLater()) {
			editMenuItem = menu.add(Menu.NONE, 105, 1, getResources().getString(R.string.asp_request_sub_title2));
			editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			editMenuItem.setIcon(R.drawable.ic_edit_dis);
			if(isAdmin) {
				editMenuItem.setVisible(false);	
			}
			ActionBar actionBar = getActionBar();
			actionBar.setIcon(R.drawable.ic_request_dis);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
		}	
		cancelMenuItem = menu.add(Menu.NONE, 106, 2, getResources().getString(R.string.cancel)).setIcon(R.drawable.ic_noedit);
		cancelMenuItem.setVisible(false);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// An admin replies to the selected receiverId, a regular user writes a new question.
		case 105: // 글쓰기
			if(isAdmin) {
				showAnswerDialog();
			}
			else {
				showQuestionDialog();
			}
			break;
		// Returns the admin to the list of all conversations: hide the write controls, clear and
		// redraw the list before the reload so no old rows render under the new scope, then
		// restart paging from page 1.
		case 106: // 취소
			scope = "ALL";
			receiverId = "";
			if(WebAppUtils.isJellyBeanOrLater()) {
				editMenuItem.setVisible(false);			
			}
			else {
				writeButton.setVisibility(View.GONE);
			}
			if(cancelMenuItem != null) {
				cancelMenuItem.setVisible(false);
			}
		
			messages.clear();
			adapter.notifyDataSetChanged();
			currentPage = 1;
			// Resets the listener's counters so that, once page 1 arrives, the next scroll request
			// asks for page 2.
			scrollListener.reset();
			loadPage(currentPage);
			break;
		case android.R.id.home: // 액션바 왼쪽 상단
			finish();
			break;
		}

		return true;
	}

    public void initViews() {

        LinearLayout layoutTitle = (LinearLayout)findViewById(R.id.layoutTitle);
        // Before Jelly Bean there is no action bar, so the layout's own title bar with its back
        // button is shown instead.
        if(!WebAppUtils.isJellyBeanOrLater()) {
        	layoutTitle.setVisibility(LinearLayout.VISIBLE);
        }
        else {
        	layoutTitle.setVisibility(LinearLayout.GONE);
        }
        
        ImageButton imageBack = (ImageButton) findViewById(R.id.ibBack);
        imageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        });

        // Pre-Jelly Bean counterpart of editMenuItem; its visibility is toggled together with that
        // item on row tap and cancel.
        writeButton = (ImageButton) findViewById(R.id.ibQuestion);
        writeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(isAdmin) {
            		showAnswerDialog();
            	}
            	else {
            		showQuestionDialog();
            	}
            }
        });
       
        adapter = new MessageAdapter(UserQuestion.this);

        listView = (ListView) findViewById(R.id.lvList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only an admin on the all-conversations list can open a thread, and rows sent by
				// the fixed administrator id are skipped because their sender is not a user to
				// answer. Example: tapping a row sent by user X sets scope "USER" and receiverId
				// X, so the reload asks listUserMessage with send_user_id X.
				if(isAdmin && "ALL".equals(scope) && !"admin@service.example".equals(messages.get(position).values[0])) {	
					scope = "USER";
					receiverId = messages.get(position).values[0];
					if(WebAppUtils.isJellyBeanOrLater()) {
						editMenuItem.setVisible(true);			
					}
					else {
						writeButton.setVisibility(View.VISIBLE);
					}
					if(cancelMenuItem != null) {
						cancelMenuItem.setVisible(true);
					}
					
					messages.clear();
					adapter.notifyDataSetChanged();
					currentPage = 1;
					scrollListener.reset();
					loadPage(currentPage);
				}
			}
        });
        // Created before the first loadPage; with an empty list onScroll never requests anything,
        // because totalItemCount never exceeds previousTotal of 0.
        scrollListener = new EndlessScrollListener();
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);

        // When offline nothing is requested and the list stays empty.
        if(WebAppUtils.isOnline(this)) {
			messages.clear();
			currentPage = 1;
			loadPage(currentPage);
        }
    }

    /**
     * 질문 입력 다이얼로그
     */
	public void showQuestionDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Read when the dialog's button is pressed; null or empty text only shows a toast
				// and nothing is sent.
				String value = questionInput.getAnswerText();
				if(value == null || "".equals(value)) {
					WebAppUtils.showToast(UserQuestion.this, getResources().getString(
                            R.string.asp_alert_message4));
				} else {
					// Newlines become <br> so the text matches the HTML rendering through
					// Html.fromHtml in the adapter; for example "a\nb" is sent as "a<br>b".
					String sendContent = value.replaceAll("\n", "<br>");
                    sendQuestion(sendContent);
				}
			}
		};
		
		questionInput.showQuestionDialog(listener);
	}

	/**
	 * 답변 입력 다이얼로그
	 */
	public void showAnswerDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = questionInput.getAnswerText();
				if(value == null || "".equals(value)) {
					WebAppUtils.showToast(UserQuestion.this, getResources().getString(
                            R.string.asp_alert_message5));
				} else {
					// Same newline-to-<br> conversion as in showQuestionDialog, so answers render
					// the same way.
					String sendContent = value.replaceAll("\n", "<br>");
                    sendAnswer(sendContent);
				}
			}
		};
		
		questionInput.showAnswerDialog(listener);
	}
	
	/**
	 * 사용자 질문 전송
	 */
	private void sendQuestion(String sendContent) {
		// The save reply carries a fresh first page, which the handler uses to replace the list,
		// so paging starts again at 1.
		currentPage = 1;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The endpoint path travels in the same list as the form fields, under the key "url".
		params.add(new BasicNameValuePair("url", "/app/saveUserMessage.ax"));
		params.add(new BasicNameValuePair("send_contents", sendContent));
		params.add(new BasicNameValuePair("page_count", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("current_page", "1"));
		
        // The request is handed to the worker thread's handler; the reply comes back through this
        // activity's handler with the same code.
        Message msg = Message.obtain();
        msg.what = SEND_USER_MESSAGE;
        msg.obj = params;
    	networkThread.handler.sendMessage(msg);
	}

	/**
	 * 관리자 답변 전송
	 */
	private void sendAnswer(String sendContent) {
		currentPage = 1;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("url", "/app/saveAdminUserMessage.ax"));
		// receiverId is the user chosen by tapping a row; the answer controls are only shown once
		// that choice has been made.
		params.add(new BasicNameValuePair("receive_user_id", receiverId));
		params.add(new BasicNameValuePair("send_contents", sendContent));
		params.add(new BasicNameValuePair("page_count", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("current_page", "1"));
		
        Message msg = Message.obtain();
        msg.what = SEND_ADMIN_MESSAGE;
        msg.obj = params;
    	networkThread.handler.sendMessage(msg);
	}
	
	/**
	 * 질문/답변 페이지 로딩
	 */
    private void loadPage(int page) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The all-conversations endpoint takes no user filter; the per-user endpoint is filtered
		// by send_user_id.
		if("ALL".equals(scope)) {
			params.add(new BasicNameValuePair("url", "/app/listAdminUserMessage.ax"));
		}
		else {
			params.add(new BasicNameValuePair("url", "/app/listUserMessage.ax"));
			params.add(new BasicNameValuePair("send_user_id", receiverId));
		}
		params.add(new BasicNameValuePair("page_count", String.valueOf(pageSize)));
		// Page numbers start at 1.
		params.add(new BasicNameValuePair("current_page", String.valueOf(page)));
		
        Message msg = Message.obtain();
        msg.what = LIST_USER_MESSAGE;
        msg.obj = params;
    	networkThread.handler.sendMessage(msg);
    }
    
    /**
     * 스크롤 이벤트 리스너
     * 더 읽을 게시물이 있으면 다음 페이지를 로딩한다.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

    	/**
    	 * pageIndex counts pages received, previousTotal is the item count when a page last
    	 * arrived, and loading stays true while a request is outstanding.
    	 */
    	private int pageIndex = 0;
    	private int previousTotal = 0;
    	private boolean loading = true;
    
    	/**
    	 * Called whenever the list is cleared, so counting starts over from an empty list.
    	 */
    	public void reset() {
    		this.pageIndex = 0;
    		this.previousTotal = 0;
    		this.loading = true;
    	}
    	
    	@Override
    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    		WebAppUtils.logInfo("", String.format("loading: %s, previousTotal: %d , firstVisibleItem: %d , visibleItemCount: %d , totalItemCount: %d",loading,previousTotal,firstVisibleItem,visibleItemCount,totalItemCount));

    		// Notes that a page has arrived: the count grew past previousTotal while loading.
    		// Example: page 1 brings 10 rows, so previousTotal becomes 10 and pageIndex becomes 1.
    		if (loading && totalItemCount > previousTotal) {
    			loading = false;
    			previousTotal = totalItemCount;
    			pageIndex++;
    		}
    		// Asks for the next page once the visible rows come within about a screen of the end.
    		// Example: total 10, visible 6, first 0 gives 4 <= 6, so loadPage(2) is sent. An empty
    		// page leaves the total unchanged, loading stays true, and no further requests are
    		// made.
    		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleItemCount)) {
    			loadPage(pageIndex+1);
    			loading = true;
    		}		
    	}
    
    	@Override
    	public void onScrollStateChanged(AbsListView view, int scrollState) {
    		
    	}
    }

    class QuestionRow {
    	/**
    	 * The handler fills only indexes 0 to 5; the remaining slots stay null.
    	 */
    	String[] values = new String[15];
    }
    
	/**
	 * 목록 어댑터
	 */
	private static class MessageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;
		
		public MessageAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A row layout is inflated only when no recycled view is offered; its child views are
			// cached in a ViewHolder stored as the tag.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.question_board_row, null);

				holder = new ViewHolder();
				holder.layerSendInfo = (LinearLayout)convertView.findViewById(R.id.layerMCB_SInfo);
				holder.sendIdView = (TextView)convertView.findViewById(R.id.tvMCB_SId);
				holder.sendTimeView = (TextView)convertView.findViewById(R.id.tvMCB_STime);
				holder.layerSendContents = (LinearLayout)convertView.findViewById(R.id.layerMCB_SContents);
				holder.sendContentsView = (TextView)convertView.findViewById(R.id.tvMCB_SContents);
				holder.layerRecvInfo = (LinearLayout)convertView.findViewById(R.id.layerMCB_RInfo);
				holder.recvIdView = (TextView)convertView.findViewById(R.id.tvMCB_RId);
				holder.recvTimeView = (TextView)convertView.findViewById(R.id.tvMCB_RTime);
				holder.layerRecvContents = (LinearLayout)convertView.findViewById(R.id.layerMCB_RContents);
				holder.recvContentsView = (TextView)convertView.findViewById(R.id.tvMCB_RContents);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			String contents = "";
			// In "ALL" scope, a message addressed to the fixed administrator id uses the send half
			// of the row and a message from that id uses the receive half; in "USER" scope the
			// same test is made against receiverId. Each branch hides the other half, because a
			// recycled row may still show it.
			if("ALL".equals(scope)) {
				if("admin@service.example".equals(messages.get(position).values[1])) {
					holder.layerRecvInfo.setVisibility(LinearLayout.GONE);
					holder.layerRecvContents.setVisibility(LinearLayout.GONE);
					if("admin@service.example".equals(messages.get(position).values[0])) {
						// The fixed administrator id is shown as a display label instead of the
						// raw id.
						holder.sendIdView.setText("Web2App 관리자");
					}
					else {
						holder.sendIdView.setText(messages.get(position).values[0]);
					}
					holder.sendTimeView.setText(messages.get(position).values[2]);
					// contents stays empty when the row has no text.
					if(messages.get(position).values[4] != null) {
						contents = messages.get(position).values[4].replace("\n", "<br>");
					}
					
					holder.sendContentsView.setText(Html.fromHtml(contents));
					holder.layerSendInfo.setVisibility(LinearLayout.VISIBLE);
					holder.layerSendContents.setVisibility(LinearLayout.VISIBLE);
					// The text is stored on the view itself, so the long-press copies whatever row
					// the recycled view currently shows.
					holder.sendContentsView.setTag(contents);
					holder.sendContentsView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							String copiedContents = v.getTag().toString();
							ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("question", copiedContents);
							clipboard.setPrimaryClip(clip);
							WebAppUtils.showToast(context, "Copied");
							// Returning false leaves the long press unconsumed.
							return false;
						}
						
					});
				}
				else if("admin@service.example".equals(messages.get(position).values[0])) {
					holder.layerSendInfo.setVisibility(LinearLayout.GONE);
					holder.layerSendContents.setVisibility(LinearLayout.GONE);	
					if("admin@service.example".equals(messages.get(position).values[0])) {
						holder.recvIdView.setText("Web2App 관리자");
					}
					else {
						holder.recvIdView.setText(messages.get(position).values[0]);
					}
					holder.recvTimeView.setText(messages.get(position).values[2]);		
					if(messages.get(position).values[4] != null) {
						contents = messages.get(position).values[4].replace("\n", "<br>");
					}
					holder.recvContentsView.setText(Html.fromHtml(contents));
					holder.layerRecvInfo.setVisibility(LinearLayout.VISIBLE);
					holder.layerRecvContents.setVisibility(LinearLayout.VISIBLE);
					holder.recvContentsView.setTag(contents);
					holder.recvContentsView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							String copiedContents = v.getTag().toString();
							ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("question", copiedContents);
							clipboard.setPrimaryClip(clip);
							WebAppUtils.showToast(context, "Copied");
							return false;
						}
						
					});
				}
			}		
			else {
				// In "USER" scope, messages addressed to receiverId go on the send side and
				// messages from receiverId go on the receive side.
				if(receiverId.equals(messages.get(position).values[1])) {
					holder.layerRecvInfo.setVisibility(LinearLayout.GONE);
					holder.layerRecvContents.setVisibility(LinearLayout.GONE);	
					if("admin@service.example".equals(messages.get(position).values[0])) {
						holder.sendIdView.setText("Web2App 관리자");
					}
					else {
						holder.sendIdView.setText(messages.get(position).values[0]);
					}
					holder.sendTimeView.setText(messages.get(position).values[2]);
					if(messages.get(position).values[4] != null) {
						contents = messages.get(position).values[4].replace("\n", "<br>");
					}
					holder.sendContentsView.setText(Html.fromHtml(contents));
					holder.layerSendInfo.setVisibility(LinearLayout.VISIBLE);
					holder.layerSendContents.setVisibility(LinearLayout.VISIBLE);
					holder.sendContentsView.setTag(contents);
					holder.sendContentsView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							String copiedContents = v.getTag().toString();
							ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("question", copiedContents);
							clipboard.setPrimaryClip(clip);
							WebAppUtils.showToast(context, "Copied");
							return false;
						}
						
					});
				}
				else if(receiverId.equals(messages.get(position).values[0])) {
					holder.layerSendInfo.setVisibility(LinearLayout.GONE);
					holder.layerSendContents.setVisibility(LinearLayout.GONE);	
					if("admin@service.example".equals(messages.get(position).values[0])) {
						holder.recvIdView.setText("Web2App 관리자");
					}
					else {
						holder.recvIdView.setText(messages.get(position).values[0]);
					}
					holder.recvTimeView.setText(messages.get(position).values[2]);
					if(messages.get(position).values[4] != null) {
						contents = messages.get(position).values[4].replace("\n", "<br>");
					}
					holder.recvContentsView.setText(Html.fromHtml(contents));
					holder.layerRecvInfo.setVisibility(LinearLayout.VISIBLE);
					holder.layerRecvContents.setVisibility(LinearLayout.VISIBLE);
					holder.recvContentsView.setTag(contents);
					holder.recvContentsView.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							String copiedContents = v.getTag().toString();
							ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("question", copiedContents);
							clipboard.setPrimaryClip(clip);
							WebAppUtils.showToast(context, "Copied");
							return false;
						}
						
					});
				}
			}

			return convertView;
		}

		/**
		 * Caches the ten child views of one row so getView skips findViewById on recycled rows.
		 */
		static class ViewHolder {
			LinearLayout layerSendInfo;
			TextView sendIdView;
			TextView sendTimeView;
			LinearLayout layerSendContents;
			TextView sendContentsView;
			LinearLayout layerRecvInfo;
			TextView recvIdView;
			TextView recvTimeView;
			LinearLayout layerRecvContents;
			TextView recvContentsView;
		}
	}
	
	/**
	 * Receives each server reply as a JSONObject in msg.obj and dispatches on the request code in
	 * msg.what.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			JSONObject result = (JSONObject) msg.obj;

			try {

				// A reply without an "error" key is processed by request type; one with it goes to
				// the error dialog.
				if(result.isNull("error")) {
	
					switch (msg.what) {

					case LIST_USER_MESSAGE:
						// List replies append rows to messages without clearing them, which is
						// what builds the endless list page by page.
						if (!result.isNull("success")&& "complete".equals(result.getString("success"))) {
														
							JSONArray array = result.getJSONArray("report");
							for (int i = 0; i < array.length(); i++) {

								JSONObject jsonObj = array.getJSONObject(i);

								// add row data
								QuestionRow data = new QuestionRow();
								data.values[0] = jsonObj.getString("SEND_USER_ID"); // from user
								data.values[1] = jsonObj.getString("RECEIVE_USER_ID"); // to user
								data.values[2] = jsonObj.getString("SEND_DTTM_INFO"); // send time
								data.values[3] = jsonObj.getString("READ_DTTM"); // read time
								data.values[4] = jsonObj.getString("SEND_CONTENTS"); // qna contents
								data.values[5] = jsonObj.getString("NOTI_SRNO"); // qna seq


								messages.add(data);
							}
							WebAppUtils.logInfo("", "UserQuestion ReadDataCount:" + messages.size());
							
							// The adapter change is posted with runOnUiThread so the list is only
							// touched on the UI thread.
							UserQuestion.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
								
							});
							
						}

						break;
					case SEND_USER_MESSAGE:
						if (!result.isNull("success") && "complete".equals(result.getString("success"))) {
							
							// Send replies replace the whole list with the first page the server
							// returns after saving.
							messages.clear();
														
							JSONArray array = result.getJSONArray("report");
							for (int i = 0; i < array.length(); i++) {

								JSONObject jsonObj = array.getJSONObject(i);

								// add row data
								QuestionRow data = new QuestionRow();
								data.values[0] = jsonObj.getString("SEND_USER_ID"); // from user
								data.values[1] = jsonObj.getString("RECEIVE_USER_ID"); // to user
								data.values[2] = jsonObj.getString("SEND_DTTM_INFO"); // send time
								data.values[3] = jsonObj.getString("READ_DTTM"); // read time
								data.values[4] = jsonObj.getString("SEND_CONTENTS"); // qna contents
								data.values[5] = jsonObj.getString("NOTI_SRNO"); // qna seq
	
								messages.add(data);
							}
							WebAppUtils.logInfo("", "UserQuestion ReadDataCount:" + messages.size());
							
							UserQuestion.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Resets the paging counters to match the replaced list and
									// scrolls to the top, where the new first page starts.
									scrollListener.reset();
									adapter.notifyDataSetChanged();
									listView.setSelection(0);
								}
								
							});
						
							WebAppUtils.showToast(UserQuestion.this,
									getResources().getString(R.string.asp_alert_message3));
							
							// Notifies the administrator only after the question was saved
							// successfully.
							PushHelper.sendPushToAdmin(UserQuestion.this,
									getResources().getString(R.string.alert_register_question));
						}

						break;
					case SEND_ADMIN_MESSAGE:
						if (!result.isNull("success") && "complete".equals(result.getString("success"))) {	

							messages.clear();
														
							JSONArray array = result.getJSONArray("report");
							for (int i = 0; i < array.length(); i++) {

								JSONObject jsonObj = array.getJSONObject(i);

								// add row data
								QuestionRow data = new QuestionRow();
								data.values[0] = jsonObj.getString("SEND_USER_ID"); // from user
								data.values[1] = jsonObj.getString("RECEIVE_USER_ID"); // to user
								data.values[2] = jsonObj.getString("SEND_DTTM_INFO"); // send time
								data.values[3] = jsonObj.getString("READ_DTTM"); // read time
								data.values[4] = jsonObj.getString("SEND_CONTENTS"); // qna contents
								data.values[5] = jsonObj.getString("NOTI_SRNO"); // qna seq

								messages.add(data);
							}
							WebAppUtils.logInfo("", "UserQuestion ReadDataCount:" + messages.size());

							UserQuestion.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									scrollListener.reset();
									adapter.notifyDataSetChanged();
									listView.setSelection(0);
								}
								
							});
							
							WebAppUtils.showToast(UserQuestion.this,
									getResources().getString(R.string.asp_alert_message3));
							
							// Notifies the user being answered, identified by receiverId.
							PushHelper.sendPushToPackageUser(UserQuestion.this, receiverId,
									getResources().getString(R.string.alert_register_answer));
						}
						
						break;
					}
				}
				else {
					// Each lookup may throw; the exception is caught here so showError still runs,
					// with null for any missing value.
					String errorCode = null;
					String error = null;
					try {
						errorCode = result.getString("errorCode");
						error = result.getString("error");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The first argument is passed as null; the message and code come from the
					// reply.
					errorHandler.showError(null, error, errorCode);
				}

			} catch (JSONException e) {
				// A malformed success reply is logged and dropped; rows already added by then stay
				// in messages.
				e.printStackTrace();
			}

		};
	};
}
