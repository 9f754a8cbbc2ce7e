/*
 * Shows the terms-of-use and privacy-policy pages side by side in two web views, each with its own
 * agreement checkbox, and reports the user's choice back to the launching activity. Agreeing
 * returns RESULT_OK only when both boxes are checked; otherwise a toast names the first unchecked
 * one and the screen stays open. The cancel button, the title-bar back image, the action-bar home
 * arrow and menu item 101 all route to cancelAgreement. On Jelly Bean or later the action bar with
 * its menu items is used and the in-layout title bar is hidden; on older versions the layout's own
 * title bar is shown instead.
 */
package kr.co.belvano.web2app.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.WebAppUtils;

public class UseAgree extends Activity{
	
	/**
	 * Both checkboxes are assigned in initViews and read in confirmAgreement, so agreement can
	 * only be confirmed after onCreate has run initViews.
	 */
	private CheckBox useCheckBox;
	private CheckBox personCheckBox;
	
	// 생성되었을 때
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_agree);
		
		// 뷰 초기화
		initViews();		
		
	}
		
	// 백버튼 누를시
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key finishes without calling setResult, so the caller gets the framework
		// default RESULT_CANCELED with no intent data, not the "update" extra that cancelAgreement
		// adds.
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}	

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// ---------------------------------------------------------------------------
	// 앱바 적용	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {	
		// On older versions no items are added, but the method still returns true; the in-layout
		// Agree and Cancel buttons cover those versions.
		if (WebAppUtils.isJellyBeanOrLater()){
        	// IDs 101 and 102 are the values matched in onOptionsItemSelected; order 1 and 2
        	// places Cancel before Agree.
        	menu.add(0, 101, 1,  getResources().getString(R.string.cancel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	menu.add(0, 102, 2,  getResources().getString(R.string.use_agree_agree)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	
        	ActionBar actionbar = getActionBar(); 
        	// 아이콘 설정
        	actionbar.setIcon(R.drawable.action_settings);
        	
        	// 홈단추 설정
	    	actionbar.setDisplayHomeAsUpEnabled(true); 
	    	
	    	// 현재 화면 타이틀 설정	    	
	    	actionbar.setDisplayShowTitleEnabled(true);
		}
		
        return true;
    }
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch(item.getItemId())
        {
        // 이용동의취소
        case 101 :
        	cancelAgreement();
            break;
            
        // 이용동의
        case 102 :
        	confirmAgreement();
            break;
                                                
        // The up arrow enabled in onCreateOptionsMenu is handled as a cancel, not as ordinary up
        // navigation.
        case android.R.id.home: 
        	cancelAgreement();
        	break;
        
        }

        // True is returned for every item, including unmatched IDs, so no selection is passed on
        // to the superclass.
        return true;
    }
    
	// ---------------------------------------------------------------------------
    
	// 뷰 초기화
	public void initViews() {
    	
    	// 창 타이틀(상단) --------------------------------------------
    	LinearLayout layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);
    	// The layout title bar and the action bar are mutually exclusive: exactly one of them is
    	// shown, depending on the platform version.
    	if (!WebAppUtils.isJellyBeanOrLater()){
    		layoutTitle.setVisibility(View.VISIBLE);
    	}
    	else{
    		layoutTitle.setVisibility(View.GONE);
    	}
		
    	ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
    	ibBack.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {    	
    				cancelAgreement();
    			}
    	});

    	// 버튼 --------------------------------------------
		// 이용동의버튼 클릭
		Button btAgree = (Button) findViewById(R.id.btAgree);
		btAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmAgreement();    		
			}
		});

		// 이용취소버튼 클릭
		Button btCancel = (Button) findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelAgreement();
			}
		});
		    	
		// 동의체크박스 ---------------------------------------
		useCheckBox = (CheckBox) findViewById(R.id.cbUse);
		personCheckBox = (CheckBox) findViewById(R.id.cbPerson);
		
		// 웹뷰 ---------------------------------------------
		WebView wvUse = (WebView) findViewById(R.id.wvUse);
		
		// 웹뷰 기본 설정		
		wvUse.getSettings().setJavaScriptEnabled(true);
		// The wide viewport with FAR default zoom opens the page zoomed out; pinch zoom and
		// built-in zoom controls let the user enlarge it.
		wvUse.getSettings().setUseWideViewPort(true);
		wvUse.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		wvUse.getSettings().setSupportZoom(true);
		wvUse.getSettings().setBuiltInZoomControls(true);
		
		// WebChromeClient 설정
		wvUse.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress){
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result){
				// 알림 메시지를 토스트로 표시
				WebAppUtils.showToast(UseAgree.this, message);
				//window.alert() 처리
				result.confirm();
				return true;
			}
		
		});

		// WebViewClient 설정
		wvUse.setWebViewClient(new WebViewClient() {

			// 오류 발생시
			@Override
			public void onReceivedError(WebView view, int errorCode, 
                    			    String description, String failingUrl) {
				// Load failures appear only as a toast; the web view stays on screen and the
				// checkboxes remain usable.
				WebAppUtils.showToast(UseAgree.this, "오류:" + description);
			}

		});
		
		
		WebView wvPerson = (WebView) findViewById(R.id.wvPerson);
		
		// 웹뷰 기본 설정		
		wvPerson.getSettings().setJavaScriptEnabled(true);
		// This setup is identical to wvUse's, so a change to one page's behaviour must be made in
		// both places.
		wvPerson.getSettings().setUseWideViewPort(true);
		wvPerson.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		wvPerson.getSettings().setSupportZoom(true);
		wvPerson.getSettings().setBuiltInZoomControls(true);
		
		// WebChromeClient 설정
		wvPerson.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress){
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result){
				// 알림 메시지를 토스트로 표시
				WebAppUtils.showToast(UseAgree.this, message);
				//window.alert() 처리
				result.confirm();
				return true;
			}
		
		});

		// WebViewClient 설정
		wvPerson.setWebViewClient(new WebViewClient() {

			// 오류 발생시
			@Override
			public void onReceivedError(WebView view, int errorCode, 
                    			    String description, String failingUrl) {
				WebAppUtils.showToast(UseAgree.this, "오류:" + description);
			}

		});
		
		// URL 접속		
		String baseUrl = WebAppUtils.getBaseUrl(this);
		// The paths are appended with no separator check, so a base URL ending in "/" would
		// produce "//UI/use_agree.html".
		wvUse.loadUrl(baseUrl + "/UI/use_agree.html");
		wvPerson.loadUrl(baseUrl + "/UI/person.html");

	}
	
	// 이용동의 취소
	public void cancelAgreement(){
		// 동의 여부 처리
		Intent intent = new Intent();
		intent.putExtra("update", "");
    	// Unlike confirmation, this result carries an "update" extra set to an empty string.
    	setResult(RESULT_CANCELED, intent);
    	// setResult must come before finish for the result to reach the caller.
    	finish();
	}
	
	// 이용동의
	public void confirmAgreement(){
		// The terms box is checked first, so when both are unchecked only the terms-of-use message
		// appears.
		if (!useCheckBox.isChecked()){
			WebAppUtils.showToast(UseAgree.this, "이용약관에 동의해야 합니다.");
		}
		else if (!personCheckBox.isChecked()){
			WebAppUtils.showToast(UseAgree.this, "개인정보보호정책에 동의해야 합니다.");
		}
		else{
			// 동의 여부 처리
			Intent intent = new Intent();
	    	// The OK result carries an empty intent with no extras.
	    	setResult(RESULT_OK, intent);
	    	finish();
		}
	}

	
}
