/*
 * Shows an app's registration period and lets the user pay to register it or extend it. On
 * creation it starts a background request thread, binds the views and hides the whole layout.
 * After a 300 ms delay it posts a what-501 request for /app/viewAspInfo.ax, keyed by the app_srno
 * intent extra. responseHandler, handed to the thread at construction, gets each reply as a
 * JSONObject in msg.obj, fills the shared fields (registered, endDate, requestStatus, app name and
 * icon) and calls updateViews to reveal the layout. A successful AspRegOptions payment updates the
 * same fields locally and redraws, and every exit goes through finishWithResult so the caller
 * receives itemCode.
 */
package kr.co.belvano.web2app.asp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketReg extends Activity {
	
	private LinearLayout allLayout;
	private LinearLayout usePeriodLayout;			// 사용 기간
	private LinearLayout setPeriodLayout;			// 설정 사용 기간
	private LinearLayout payLayout;					// 결제
	private LinearLayout costLayout;				// 금액
	private TextView endDateText;					// 종료일
	private TextView costText;						// 금액	
	private ImageView logoImage;
	private TextView appNameText;
	private TextView packageNameText;
	private TextView statusText;
	private Spinner periodSpinner;
	private Button payButton;
	
	private AlertDialogs dialogHelper;
	private ImageLoader imageLoader;
	private ServerRequestThread requestThread;
	
	/**
	 * Read from the app_srno extra (0 if absent); sent as the key of the server request and
	 * forwarded to the payment screen.
	 */
	private long appSrno;
	/**
	 * Spinner position, used as the index into the price array when the cost text is drawn.
	 */
	private int selectedPeriod;
	/**
	 * Filled from max_end_dttm, or blank when the reply lacks it.
	 */
	private String maxEndDate;
	/**
	 * Stays null until a payment result arrives, so leaving without paying returns a null
	 * item_code extra.
	 */
	private String itemCode;
	private String appName;
	private String appEngName;
	private String requestStatus;
	private String appIcon;
	private String endDate;
	private boolean registered;
	/**
	 * Request code matched in onActivityResult to recognise the payment screen's result.
	 */
	private static final int payRequestCode = 11;
	
	/**
	 * Created as a field initializer, so the no-argument Handler binds to the thread that
	 * constructs the activity, and handleMessage runs there.
	 */
	Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			String errorCode;
			String errorMessage;
        	JSONObject jsonData = (JSONObject) msg.obj;
        	try {
        		// Any reply carrying an error key shows a dialog and stops. errorCode is read
        		// first, so if it is missing both values stay null and the dialog is shown with
        		// nulls.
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
        				// Reset before parsing, so a reply with an empty report leaves the screen
        				// in the not-registered state.
        				registered = false;
        				endDate = "";
        				if (!jsonData.isNull("success")) {
        					if ("complete".equals(jsonData.getString("success"))) {
            					maxEndDate = "";
            					if (!jsonData.isNull("max_end_dttm")) {
            						maxEndDate = jsonData.getString("max_end_dttm");
            					}
            					String[] requestArr = getResources().getStringArray(R.array.request_status);
            					JSONArray jsonArray = jsonData.getJSONArray("report");
            					// Only the first report entry is used. An empty array means no
            					// registration, and the status label falls back to index 0.
            					if (jsonArray.length() > 0) {
            						JSONObject jsonObj = jsonArray.getJSONObject(0);
                					endDate = jsonObj.getString("ORDER_END_DTTM");
                					// Needs at least eight characters; e.g. "12345678" becomes
                					// "1234.56.78".
                					endDate = endDate.substring(0, 4) + "." + endDate.substring(4, 6) + "." + endDate.substring(6, 8);
                					registered = true;
                					// REQ_STATUS must be a numeric string within the bounds of the
                					// request_status array, because it is used directly as an
                					// index.
                					Integer requestNum = Integer.valueOf(jsonObj.getString("REQ_STATUS"));
                					requestStatus = requestArr[requestNum.intValue()];
            					} else {
            						requestStatus = requestArr[0];
            					}
            					// When appinfo is absent, the earlier values are kept (null on the
            					// first load).
            					if (!jsonData.isNull("appinfo")) {
            						JSONObject jsonObj = jsonData.getJSONObject("appinfo");
                					appName = jsonObj.getString("APP_NAME");
                					appEngName = jsonObj.getString("APP_ENG_NAME");
                					appIcon = jsonObj.getString("APP_ICON");
            					}
        						// Called only for a "complete" success, so any other reply leaves
        						// the layout invisible.
        						updateViews();
        					}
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
		// Window features must be requested before setContentView. The action bar is used on Jelly
		// Bean or later, and older versions get no title.
		if (WebAppUtils.isJellyBeanOrLater()) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		// Intent로 전달된 app_srno값 읽기
		appSrno = getIntent().getLongExtra("app_srno", 0);
		WebAppUtils.logInfo("", "rowId = " + String.valueOf(appSrno));
		setContentView(R.layout.market_reg);
		
		// The thread is started before initViews schedules the first request. As a daemon it does
		// not keep the JVM alive on its own.
		requestThread = new ServerRequestThread(this, responseHandler);
		requestThread.setDaemon(true);
		requestThread.start();
		
		// Both helpers must exist before any reply reaches responseHandler, so they are built
		// before initViews sends the request.
		dialogHelper = new AlertDialogs(this);
		imageLoader = new ImageLoader(this);
		initViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the result and finishes first; the default key handling still runs afterward.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
		}
		return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Customises the action bar only where FEATURE_ACTION_BAR was requested. Returning true
		// lets the menu be displayed.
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
            // The up/home icon behaves like back and returns itemCode.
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
		// On older versions the in-layout title bar, with its back button, takes the place of the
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
    	usePeriodLayout = (LinearLayout) findViewById(R.id.layoutUsePeriod);
    	setPeriodLayout = (LinearLayout) findViewById(R.id.layoutSetPeriod);
    	payLayout = (LinearLayout) findViewById(R.id.layoutPay);
    	costLayout = (LinearLayout) findViewById(R.id.layoutCost);
    	endDateText = (TextView) findViewById(R.id.tvEndDate);
    	costText = (TextView) findViewById(R.id.tvCost);
    	logoImage = (ImageView) findViewById(R.id.ivLogo);
    	appNameText = (TextView) findViewById(R.id.tvAppName);
    	packageNameText = (TextView) findViewById(R.id.tvPackageName);
    	statusText = (TextView) findViewById(R.id.tvStatus);
    	// 개월 Spinner ================================================================================
    	periodSpinner = (Spinner) findViewById(R.id.spPeriod);
    	payButton = (Button) findViewById(R.id.btnPay);
    	payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result comes back to onActivityResult under payRequestCode.
				Intent intent = new Intent(MarketReg.this, AspRegOptions.class);
				intent.putExtra("app_srno", appSrno);
				intent.putExtra("pay_option", "am_wa_06");
		        startActivityForResult(intent, payRequestCode);
			}
		});
    	
    	selectedPeriod = 0;
    	// Spinner에 등록한 String배열을 어댑터(ArrayAdapter)에 저장
    	ArrayAdapter<CharSequence> countAdapter = ArrayAdapter.createFromResource(this, R.array.pay_bymonth, 
				android.R.layout.simple_spinner_item);
    	// 드롭 다운 리스트 만들기
    	countAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	periodSpinner.setAdapter(countAdapter);
    	periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes pay_asp_market_reg, so that array needs at least as many
				// entries as pay_bymonth, each a plain integer. "%,d" groups digits using the
				// default locale, e.g. 30000 gives "30,000".
				selectedPeriod = position;
				String[] priceArr = getResources().getStringArray(R.array.pay_asp_market_reg);
				costText.setText(String.format("%,d", Integer.valueOf(priceArr[selectedPeriod])));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedPeriod = 0;
			}
		});

		// Kept invisible until updateViews runs with server data.
		allLayout.setVisibility(View.INVISIBLE);
    	// Delay 후 서버에서 읽어오기
    	Runnable task = new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> requestData = new ArrayList<BasicNameValuePair>();
				requestData.add(new BasicNameValuePair("url", "/app/viewAspInfo.ax"));
				requestData.add(new BasicNameValuePair("app_srno", String.valueOf(appSrno)));
				Message requestMessage = Message.obtain();
				requestMessage.what = 501;
				requestMessage.obj = requestData;
				requestThread.handler.sendMessage(requestMessage);
			}
		};
		// The request is sent 300 ms later from the UI thread; its reply arrives in
		// responseHandler under what 501.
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
        statusText.setText(requestStatus);
		// appIcon is a path relative to the server base URL.
		imageLoader.displayImage(WebAppUtils.getBaseUrl(this) + appIcon, logoImage);
        // Both branches show the same three sections; only the end-date text and the button label
        // differ.
        if (registered) {
        	endDateText.setText(endDate);
        	usePeriodLayout.setVisibility(View.VISIBLE);
        	setPeriodLayout.setVisibility(View.VISIBLE);
        	payLayout.setVisibility(View.VISIBLE);
			payButton.setText(getResources().getString(R.string.asp_add_pay));
        } else {
        	endDateText.setText(getResources().getString(R.string.asp_not_reg));
        	usePeriodLayout.setVisibility(View.VISIBLE);
        	setPeriodLayout.setVisibility(View.VISIBLE);
        	payLayout.setVisibility(View.VISIBLE);
        	payButton.setText(getResources().getString(R.string.asp_pay));
        }
		allLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * finish()로 Activity를 종료할 때 결과를 돌려주는 method
     */
    public void finishWithResult() {
        // 되돌릴 데이터를 가지는 intent
        Intent result = new Intent();
        // Null unless a payment completed in this screen.
        result.putExtra("item_code", itemCode);
        // 결과 코드 지정
        setResult(RESULT_OK, result);
        // Activity 종료
        finish();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		// Only RESULT_OK is handled; a cancelled payment leaves the current state and view
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case payRequestCode:
					registered = true;
					// order_end_dttm uses the same eight-digit form as the server reply and is
					// reformatted the same way.
					endDate = data.getStringExtra("order_end_dttm");
					endDate = endDate.substring(0, 4) + "." + endDate.substring(4, 6) + "." + endDate.substring(6, 8);
					itemCode = data.getStringExtra("item_code");
					String[] requestArr = getResources().getStringArray(R.array.request_status);
					// The status becomes request_status index 1 locally, with no new server
					// request.
					requestStatus = requestArr[1];
					updateViews();
					break;
			}
		}
	}
}
