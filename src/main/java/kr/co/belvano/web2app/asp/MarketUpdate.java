/*
 * Lets the user request an update of their app and pay for it, or send the request by email
 * instead. On creation it starts a background request thread, binds the views, hides the layout
 * and after 300 ms posts a what-501 request for /app/viewLatestRequest.ax. responseHandler loads
 * the latest request's status, contents and app info into shared fields, and updateViews shows
 * either the submitted-request summary or the input and payment sections. Paying needs non-empty
 * contents and runs AspRegOptions for a result. On success, onActivityResult sends a what-531 save
 * to /app/saveRequest.ax, and that reply, once its alert is confirmed, marks the request submitted
 * and redraws.
 */
package kr.co.belvano.web2app.asp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.billing.AspRegOptions;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.ImageLoader;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.WebAppUtils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketUpdate extends Activity {
	
	private LinearLayout allLayout;
	private LinearLayout requestInfoLayout;			// 업데이트 요청 정보
	private LinearLayout usePeriodLayout;			// 사용 기간
	private LinearLayout setPeriodLayout;			// 설정 사용 기간
	private LinearLayout moneyLayout;				// 금액
	private LinearLayout contentsLayout;			// 업데이트 내용 입력
	private LinearLayout payLayout;					// 결제
	private LinearLayout costLayout;				// 금액
	private EditText contentsEdit;					// 업데이트 요청 내용
	private TextView endDateText;					// 종료일
	private TextView costText;						// 금액
	private ImageView logoImage;
	private TextView requestInfoText;
	private TextView appNameText;
	private TextView packageNameText;
	private TextView statusText;
	private Spinner typeSpinner;
	private Button payButton;
	private Button emailButton;
	
	private AlertDialogs dialogHelper;
	private ImageLoader imageLoader;
	private ServerRequestThread requestThread;
	
	private long appSrno;
	/**
	 * Spinner position; in onActivityResult it indexes the same request_type array that fills the
	 * spinner, so the saved req_type is the visible label.
	 */
	private int selectedType;
	/**
	 * Null until a payment result arrives; returned to the caller by finishWithResult.
	 */
	private String itemCode;
	private String appName;
	private String appEngName;
	private String requestStatusText;
	private String requestContents;
	private String appIcon;
	/**
	 * Decides in updateViews whether the request summary or the input form is shown.
	 */
	private boolean requestSubmitted;
	private static final int payRequestCode = 11;
	
	Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			String errorCode;
			String errorMessage;
        	JSONObject jsonData = (JSONObject) msg.obj;
        	try {
        		// Any error key shows a dialog and stops. If errorCode is missing, neither value
        		// is read, so both stay null.
        		if (!jsonData.isNull("error")) {
    				errorCode = null;
    				errorMessage = null;
    				try {
    					errorCode = jsonData.getString("errorCode");
    					errorMessage = jsonData.getString("error");
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
        			dialogHelper.showError(null, errorMessage, errorCode);
        			return;
        		}
        		switch (msg.what) {
        			case 501:
        				// Reset first, so a reply without report leaves the form shown with status
        				// index 0 and blank contents.
        				requestSubmitted = false;
        				requestStatusText = "";
        				requestContents = "";
    					String[] requestArr = getResources().getStringArray(R.array.request_status);
    					if (!jsonData.isNull("success")) {
        					if ("complete".equals(jsonData.getString("success"))) {
            					if (!jsonData.isNull("report")) {
            						// REQ_STATUS must be a numeric string within the bounds of
            						// request_status, because it is used directly as an index.
            						JSONObject jsonObj = jsonData.getJSONObject("report");
            						Integer requestNum = Integer.valueOf(jsonObj.getString("REQ_STATUS"));
                					requestStatusText = requestArr[requestNum.intValue()];
                					requestContents = jsonObj.getString("REQ_CONTENTS");
                					// Statuses below 3 count as an open request and hide the form;
                					// 3 or higher let a new one be entered. For example, status 1
                					// shows the summary and status 3 shows the form.
                					if (requestNum.intValue() < 3) {
                						requestSubmitted = true;
                					}
            					} else {
            						requestStatusText = requestArr[0];
            					}
            					if (!jsonData.isNull("appinfo")) {
            						JSONObject jsonObj = jsonData.getJSONObject("appinfo");
                					appName = jsonObj.getString("APP_NAME");
                					appEngName = jsonObj.getString("APP_ENG_NAME");
                					appIcon = jsonObj.getString("APP_ICON");
            					}
        						// Runs only for a "complete" success, so other replies keep the
        						// layout invisible.
        						updateViews();
        					}
        				}
        				break;
        			// Has its own try block, so a parse failure here only prints the trace.
        			case 531: // 업데이트 서버 저장
    					try {
        					if (!jsonData.isNull("success")) {
        						if ("complete".equals(jsonData.getString("success"))) {
        							// The state changes only when the user taps the alert, so the
        							// screen keeps showing the form until then.
        							DialogInterface.OnClickListener checkListener = new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int which) {
    										String[] requestArr = getResources().getStringArray(R.array.request_status);
    	        							// Index 1 matches the req_status "1" sent with the
    	        							// save request.
    	        							requestStatusText = requestArr[1];
    	        							requestSubmitted = true;
    	        							updateViews();
    										dialog.dismiss();
    									}
    								};
    								dialogHelper.showAlertWithListener(getResources().getString(R.string.asp_alert_message2), 
    										null, null, checkListener);
            					}
        					}
        				} catch (JSONException e) {
    						e.printStackTrace();
    					}
    					break;
        		}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		if (WebAppUtils.isJellyBeanOrLater()) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		// Intent로 전달된 app_srno값 읽기
		appSrno = getIntent().getLongExtra("app_srno", 0);
		WebAppUtils.logInfo("", "rowId = " + String.valueOf(appSrno));
		setContentView(R.layout.market_update);
		
		// Started before initViews schedules the delayed request. As a daemon it does not keep the
		// JVM alive on its own.
		requestThread = new ServerRequestThread(this, responseHandler);
		requestThread.setDaemon(true);
		requestThread.start();
		
		// Both helpers must exist before any reply reaches responseHandler.
		dialogHelper = new AlertDialogs(this);
		imageLoader = new ImageLoader(this);
		initViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the result and finishes first; the default back handling still runs afterward.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
		}
		return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Applies only where FEATURE_ACTION_BAR was requested. Returning true lets the menu be
		// displayed.
		if (WebAppUtils.isJellyBeanOrLater()) {
			ActionBar aBar = getActionBar();
			aBar.setIcon(R.drawable.ic_market_dis);
			aBar.setDisplayHomeAsUpEnabled(true);
			aBar.setDisplayShowTitleEnabled(true);
		}
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up/home icon exits the same way as back.
            case android.R.id.home:
            	finishWithResult();
                break;
        }
        return true;
    }
    
    /**
     * 화면 출력
     */
    public void initViews() {
    	LinearLayout titleLayout = (LinearLayout) findViewById(R.id.layoutTitle);
		// On older versions the in-layout title bar and its back button take the place of the
		// action bar.
		if (!WebAppUtils.isJellyBeanOrLater()) {
			titleLayout.setVisibility(View.VISIBLE);
		} else {
			titleLayout.setVisibility(View.GONE);
		}
		
		ImageButton backButton = (ImageButton) findViewById(R.id.ibBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
    	
    	allLayout = (LinearLayout) findViewById(R.id.layoutAll);
    	requestInfoLayout = (LinearLayout) findViewById(R.id.layoutRequestInfo);
    	usePeriodLayout = (LinearLayout) findViewById(R.id.layoutUsePeriod);
    	setPeriodLayout = (LinearLayout) findViewById(R.id.layoutSetPeriod);
    	moneyLayout = (LinearLayout) findViewById(R.id.layoutMoney);
    	contentsLayout = (LinearLayout) findViewById(R.id.layoutContents);
    	payLayout = (LinearLayout) findViewById(R.id.layoutPay);
    	costLayout = (LinearLayout) findViewById(R.id.layoutCost);
    	contentsEdit = (EditText) findViewById(R.id.etContents);
    	endDateText = (TextView) findViewById(R.id.tvEndDate);
    	costText = (TextView) findViewById(R.id.tvCost);
    	logoImage = (ImageView) findViewById(R.id.ivLogo);
    	requestInfoText = (TextView) findViewById(R.id.tvRequestInfo);
    	appNameText = (TextView) findViewById(R.id.tvAppName);
    	packageNameText = (TextView) findViewById(R.id.tvPackageName);
    	statusText = (TextView) findViewById(R.id.tvStatus);
    	typeSpinner = (Spinner) findViewById(R.id.spPeriod);
    	payButton = (Button) findViewById(R.id.btnPay);
    	payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks payment while the contents are empty. The text is read again in
				// onActivityResult, so the saved text is whatever the field holds when payment
				// returns.
				if (contentsEdit.getText().toString() == null || 
						"".equals(contentsEdit.getText().toString())) {
					WebAppUtils.showToast(MarketUpdate.this, "업데이트 내용을 입력해 주세요");
				} else {
					Intent intent = new Intent(MarketUpdate.this, AspRegOptions.class);
					intent.putExtra("app_srno", appSrno);
					intent.putExtra("pay_option", "am_wa_11");
			        startActivityForResult(intent, payRequestCode);
				}
			}
		});
    	emailButton = (Button) findViewById(R.id.btnEmail);
    	emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a chooser for an ACTION_SEND intent with a fixed recipient, subject and
				// body; nothing is sent to this app's server.
				Intent emailIntent = new Intent();
				emailIntent.setAction(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Web2App 마켓 업데이트 신청내용 입니다.");
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("업데이트 요청 내용과 이미지를 첨부해 주세요."));
				emailIntent.setType("text/html");
				MarketUpdate.this.startActivity(Intent.createChooser(emailIntent, "메일발송"));
			}
		});
    	// 요청사항 Spinner ===========================================================================
    	selectedType = 0;
    	// Spinner에 등록한 String배열을 어댑터(ArrayAdapter)에 저장
    	ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.request_type, 
				android.R.layout.simple_spinner_item);
    	// 드롭 다운 리스트 만들기
    	typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	// The type spinner is bound to the spPeriod view id.
    	typeSpinner.setAdapter(typeAdapter);
    	typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedType = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedType = 0;
			}
		});
    	// The price comes from a single string resource that must parse as an integer. It is set
    	// once here, unlike the per-period spinner lookup, and grouped by the default locale.
    	costText.setText(String.format("%,d", Integer.valueOf(getResources().getString(R.string.pay_asp_market_update))));

		// Kept invisible until updateViews runs with server data.
		allLayout.setVisibility(View.INVISIBLE);
    	// Delay 후 서버에서 읽어오기
    	Runnable task = new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> requestData = new ArrayList<BasicNameValuePair>();
				requestData.add(new BasicNameValuePair("url", "/app/viewLatestRequest.ax"));
				requestData.add(new BasicNameValuePair("app_srno", String.valueOf(appSrno)));
				Message requestMessage = Message.obtain();
				requestMessage.what = 501;
				requestMessage.obj = requestData;
				requestThread.handler.sendMessage(requestMessage);
			}
		};
		// The request is sent 300 ms later; its reply arrives in responseHandler under what 501.
		new Handler().postDelayed(task, 300);
    }
    
    public void updateViews() {
    	// 로케일에 따라 상품 가격 표시
    	if (getResources().getConfiguration().locale.getLanguage().indexOf("ko") == 0) {
    		costLayout.setVisibility(View.VISIBLE);
    	} else {
    		costLayout.setVisibility(View.GONE);
    	}
        appNameText.setText(appName);
        packageNameText.setText(appEngName);
        statusText.setText(requestStatusText);
        requestInfoText.setText(requestContents);
		imageLoader.displayImage(WebAppUtils.getBaseUrl(this) + appIcon, logoImage);
		// usePeriodLayout is hidden in both branches. A submitted request shows only its summary,
		// and otherwise the type, price, contents and pay sections are shown.
		if (requestSubmitted) {
			requestInfoLayout.setVisibility(View.VISIBLE);
			usePeriodLayout.setVisibility(View.GONE);
			setPeriodLayout.setVisibility(View.GONE);
			moneyLayout.setVisibility(View.GONE);
			contentsLayout.setVisibility(View.GONE);
			payLayout.setVisibility(View.GONE);
		} else {
			requestInfoLayout.setVisibility(View.GONE);
			usePeriodLayout.setVisibility(View.GONE);
			setPeriodLayout.setVisibility(View.VISIBLE);
			moneyLayout.setVisibility(View.VISIBLE);
			contentsLayout.setVisibility(View.VISIBLE);
			payLayout.setVisibility(View.VISIBLE);
		}
		allLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * finish()로 Activity를 종료할 때 결과를 돌려주는 method
     */
    public void finishWithResult() {
        // 되돌릴 데이터를 가지는 intent
        Intent result = new Intent();
        result.putExtra("item_code", itemCode);
        // 결과 코드 지정
        setResult(RESULT_OK, result);
        // Activity 종료
        finish();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		// Only RESULT_OK is handled; a cancelled payment sends nothing.
		if (resultCode == RESULT_OK) {
			String[] requestArr;
			String contentsStr;
			String inAppResult;
			switch (requestCode) {
				case payRequestCode:
					// request_type is the array the spinner was built from, so selectedType stays
					// within its bounds.
					requestArr = getResources().getStringArray(R.array.request_type);
					contentsStr = contentsEdit.getText().toString();
					// The payment's inapp_srno and item_code are passed on in the save request.
					inAppResult = data.getStringExtra("inapp_srno");
					itemCode = data.getStringExtra("item_code");
		        	// 요청 정보를 담아서 서버에 저장 요청
					List<BasicNameValuePair> requestData = new ArrayList<BasicNameValuePair>();
		        	requestData.add(new BasicNameValuePair("url", "/app/saveRequest.ax"));
		        	requestData.add(new BasicNameValuePair("app_srno", String.valueOf(appSrno)));
		        	requestData.add(new BasicNameValuePair("req_type", requestArr[selectedType]));
		        	requestData.add(new BasicNameValuePair("req_contents", contentsStr));
		        	// Every save sends status "1" and mode "A", whatever type was selected.
		        	requestData.add(new BasicNameValuePair("req_status", "1"));
		        	requestData.add(new BasicNameValuePair("mode", "A"));
		        	requestData.add(new BasicNameValuePair("inapp_srno", inAppResult));
		        	requestData.add(new BasicNameValuePair("item_code", itemCode));
					Message requestMessage = Message.obtain();
					// The reply returns to responseHandler under what 531, which shows the
					// confirmation alert.
					requestMessage.what = 531;
					requestMessage.obj = requestData;
					requestThread.handler.sendMessage(requestMessage);
					break;
			}
		}
	}
}
