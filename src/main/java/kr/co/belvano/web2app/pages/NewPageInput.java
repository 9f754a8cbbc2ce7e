/*
 * Activity for editing a block of rich text that arrives as HTML with an alignment value and a
 * position, and hands back the edited HTML, the alignment and the same position. Three alignment
 * buttons toggle LEFT, CENTER or RIGHT, and the bold, italic and underline buttons put spans on
 * the current selection. Every exit path goes through finishWithResult, which turns the text back
 * into HTML and sets RESULT_OK for a save or RESULT_CANCELED otherwise. A save is refused with an
 * alert while the plain text is longer than 1000 characters.
 */
package kr.co.belvano.web2app.pages;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.lang3.StringEscapeUtils;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.WebAppUtils;

public class NewPageInput extends Activity{
	private AlertDialogs alertHelper;
	private TextView contentsView;
	private String alignment;
	private int inputPosition;
	private String inputText;
	/**
	 * Limit on the plain-text length in characters, checked only when saving.
	 */
	private final int maxLength = 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      // requestFeature must come before setContentView or Android throws; older versions get no
      // title bar here and instead show the title layout inside the screen from initViews.
      if(WebAppUtils.isJellyBeanOrLater()) {
          getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
      } else {
          getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      }
      setContentView(R.layout.new_page_input);
      
      Intent intent = getIntent();
      // -1 when the caller passes no position; the value goes back unchanged under "position".
      inputPosition = intent.getIntExtra("input_position", -1);
      inputText = intent.getStringExtra("input_data");
      alignment = intent.getStringExtra("sort");
      alertHelper = new AlertDialogs(this);
      
      initViews();
      
      WebAppUtils.showToast(this, "NewPageInput2");
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back counts as cancel.
			finishWithResult(0);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		if(WebAppUtils.isJellyBeanOrLater()) {
		    // Item id 101 is matched in onOptionsItemSelected; before Jelly Bean no item is added
		    // and the save button in the title layout is used instead.
		    MenuItem item = menu.add(Menu.NONE, 101, 1, getResources().getString(R.string.new_page_save));
		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		    item.setIcon(R.drawable.ic_save);
            
            ActionBar actionBar = getActionBar();
            actionBar.setIcon(R.drawable.action_settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
		}
        
        return true;
    } // onCreateOptionsMenu()
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 101:
            	finishWithResult(1);
                return true;
            // The action bar's up arrow also saves rather than cancels.
            case android.R.id.home:
            	finishWithResult(1);
                return true;
            default:
                // Other items are reported as handled without doing anything.
                return true;
        }
    } // onOptionsItemSelected()
	
	public void initViews(){
	    LinearLayout title = (LinearLayout)findViewById(R.id.layoutTitle);
	    if(!WebAppUtils.isJellyBeanOrLater()) {
	        title.setVisibility(View.VISIBLE);
	    } else {
	        title.setVisibility(View.GONE);
	    }
	    
	    ((ImageView)findViewById(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finishWithResult(0);
            }
        });
	    
	    ((ImageButton)findViewById(R.id.ibSave)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finishWithResult(1);
            }
        });
	    
		final Button leftButton = (Button)findViewById(R.id.btLeft);
		final Button centerButton = (Button)findViewById(R.id.btCenter);
		final Button rightButton = (Button)findViewById(R.id.btRight);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing the selected alignment again clears it to an empty string and restores
				// its plain image; pressing another one selects it and resets the other two.
				if(!"LEFT".equals(alignment)){
					setButtonBackground(leftButton, R.drawable.ic_selected_left);
					setButtonBackground(centerButton, R.drawable.ic_edit_center);
					setButtonBackground(rightButton,R.drawable.ic_edit_right);
					
					alignment = "LEFT";
					
				} else {
					setButtonBackground(leftButton, R.drawable.ic_edit_left);
					
					alignment = "";
				}
			}
		});
		centerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"CENTER".equals(alignment)){
					setButtonBackground(centerButton, R.drawable.ic_selected_center);
					setButtonBackground(leftButton, R.drawable.ic_edit_left);
					setButtonBackground(rightButton,R.drawable.ic_edit_right);
					
					alignment ="CENTER";
				}
				else {
					setButtonBackground(centerButton, R.drawable.ic_edit_center);
					
					alignment = "";
				}
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!("RIGHT").equals(alignment)){
					setButtonBackground(rightButton, R.drawable.ic_selected_right);
					setButtonBackground(leftButton, R.drawable.ic_edit_left);
					setButtonBackground(centerButton, R.drawable.ic_edit_center);
					
					alignment = "RIGHT";
				}
				else {
					setButtonBackground(rightButton, R.drawable.ic_edit_right);
					
					alignment = "";
				}
			}
		});
		((Button)findViewById(R.id.btBold)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyStyle("BOLD");
				
			}
		});
		((Button)findViewById(R.id.btItalic)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyStyle("ITALIC");
				
			}
		});
		((Button)findViewById(R.id.btUnderline)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyStyle("UNDERLINE");
				
			}
		});
		
		// Highlights the button for the alignment passed in; an empty or unknown value leaves all
		// three plain.
		if("LEFT".equals(alignment)) //전달받은 값 있을때
			setButtonBackground(leftButton, R.drawable.ic_selected_left);
		else if("CENTER".equals(alignment))
			setButtonBackground(centerButton, R.drawable.ic_selected_center);
		else if("RIGHT".equals(alignment))
			setButtonBackground(rightButton, R.drawable.ic_selected_right);
		
		contentsView = (TextView)findViewById(R.id.etText);
		
		// The HTML is parsed so styles already in the text show up as spans.
		contentsView.setText(Html.fromHtml(inputText));
	}
	
	
	public void applyStyle(String type){
		// A selection made backwards starts after its end, so the span runs from the smaller index.
		int selectedStIdx = Math.min(contentsView.getSelectionStart(), contentsView.getSelectionEnd());
		int selectedEdIdx= Math.max(contentsView.getSelectionStart(), contentsView.getSelectionEnd());
		
		// -1 means there is no selection; a collapsed selection, where start equals end, gives an
		// empty span.
		if(!(selectedStIdx == -1 | selectedEdIdx == -1)){
			// The cast needs the view to hold spannable text, as an editable text view does.
			Spannable spanText = (Spannable)contentsView.getText();
			if("BOLD".equals(type))
				spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), selectedStIdx, selectedEdIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			else if("ITALIC".equals(type))
				spanText.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), selectedStIdx, selectedEdIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			else if("UNDERLINE".equals(type))
				spanText.setSpan(new UnderlineSpan(), selectedStIdx, selectedEdIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		
			// Setting the text again makes the view show the new span.
			contentsView.setText(spanText);
		}

	}
	
	public void setButtonBackground(Button button, int drawableId){
		// setBackground exists only from Jelly Bean on; this call works on every supported version.
		button.setBackgroundDrawable(getResources().getDrawable(drawableId));
	}

	// result: 1이면 저장, 그 외는 취소
	public void finishWithResult(int result) {
		// HTML is built on every call, including cancel. The &apos; escape runs after unescapeHtml4,
		// so its output is escaped too.
		String outputText = Html.toHtml((SpannableStringBuilder)contentsView.getText());
		// Turns the character entities in toHtml's output back into plain characters.
		outputText = StringEscapeUtils.unescapeHtml4(outputText);
		outputText = outputText.replaceAll("'", "&apos;");
		
		//Text 길이 확인
		if(result == 1 && contentsView.getText().toString().length() > maxLength) {
			// show alert
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the dialog is dismissed, so the screen stays open for the user to
					// shorten the text.
					dialog.dismiss();
				}
			};
			
			// Formats the current and maximum lengths with grouping, so 1234 characters show as
			// "1,234 / 1,000"; the separator depends on the locale.
			final String messageToShow = String.format("%,d / %,d", contentsView.getText().toString().length(), maxLength);
			alertHelper.showTwoButtonAlert(null, getResources().getString(R.string.alert_max_length, messageToShow), null, null, dialogClickListener);
			
		} else {
			Intent intent = new Intent();
		    intent.putExtra("input_data", outputText);
		    intent.putExtra("sort", alignment);
		    // The position passed in is echoed back so the caller can tell which entry the text
		    // belongs to.
		    intent.putExtra("position", inputPosition);
		    
		    if(result == 1) {
		        setResult(RESULT_OK, intent);
		    } else {
		        setResult(RESULT_CANCELED, intent);
		    }
		    
		    finish();
		}
		
	}
}
