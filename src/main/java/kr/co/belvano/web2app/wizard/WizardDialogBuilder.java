/*
 * Builds the wizard's AlertDialogs from inflated layouts and reads back what the user entered:
 * free-text, HTML message, image, icon-shape, colour, percentage and menu-editing dialogs. Each
 * show or create method inflates a layout, stores the widgets it needs in instance fields, and
 * attaches watchers that undo any edit containing a forbidden character. It also wires the
 * caller's listeners to the commit and cancel buttons. The getters read those same fields, so they
 * reflect only the most recently built dialog and must be called after it, typically from the
 * positive listener.
 */
package kr.co.belvano.web2app.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.WebAppUtils;

/**
 * One instance can build many dialogs in turn; each build overwrites the widget fields below, so a
 * dialog's values must be read before another dialog is built on the same instance.
 */
public class WizardDialogBuilder {
	private TextView questionText;
	private TextView subQuestionText;
	/**
	 * Shared by the input, message, YouTube and colour dialogs; getAnswer reads whichever of these
	 * was built last and needs one of them to have been built first.
	 */
	private EditText answerInput;
	private EditText menuNameInput;
	private EditText menuIconInput;
	private EditText urlInput;
	private ImageView iconView;
	private UserSession userStore;
	private Context context;
	/**
	 * Holds the last dialog built through create() in the show methods; showColorDialog and the
	 * create* methods that return their dialog do not assign it.
	 */
	private Dialog dialog;

	// shape
	private RadioButton roundRadio, circleRadio, squareRadio;
	
	// link
	private RadioButton linkRadio, pageRadio;
	
	// colorpicker
	private ColorPicker colorPicker;
	private SVBar svBar;
	private OpacityBar opacityBar;
	private ValueBar valueBar;
	private SaturationBar saturationBar;
	/**
	 * Text the colour field held when it gained focus; it is restored on blur if the typed code
	 * has an invalid length.
	 */
	private String lastAnswer;
	/**
	 * Decides which side drives the other in the colour dialog: while true, typed text updates the
	 * picker; while false, picker moves rewrite the text. Without it each update would echo back
	 * into the other widget.
	 */
	private boolean colorFieldFocused;
	
	// number
	private SeekBar seekBar;
	
	/**
	 * The context supplies resources, the layout inflater, the input-method service and the toasts
	 * used by the watchers.
	 */
	public WizardDialogBuilder(Context context) {
		this.context = context;
		this.userStore = new UserSession(context);
	}
	
	/**
	 * Shows a dialog with one text field and returns at once; the caller's positive listener
	 * should read the value through getAnswer. Cancel just dismisses.
	 */
	public void showInputDialog(DialogInterface.OnClickListener positiveListener, String question, String contentStr, int inputType) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog, null);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		// The question text always gets " ?" appended, so callers pass it without a question mark.
		questionText.setText(question + " ?");
		
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		// This is an exact equality test, so the English-mode keyboard hint is only requested when
		// the caller passes this constant by itself.
		if(inputType == InputType.TYPE_TEXT_VARIATION_URI) {
	        answerInput.setPrivateImeOptions("defaultInputmode=english;");
		}
		answerInput.setInputType(inputType);	
		
		if(contentStr != null) {
			answerInput.setText(contentStr);
			
			String packageNameQuestion = context.getResources().getString(R.string.app_package_name);

			// For the package-name question the cursor goes to the end so typing extends the
			// existing name; for any other question all text is selected so typing replaces it.
			// Example: content "kr.co.app" has length 9, so the cursor is placed at 9.
			if(!question.equals(packageNameQuestion)) {
				answerInput.selectAll();

			} else {
				int len = contentStr.length();
				answerInput.setSelection(len);
			}

		}
		
		// Undo-on-forbidden-character pattern: beforeTextChanged saves the text as it was, and
		// onTextChanged puts it back if the new text contains any blocked character. Example: text
		// "ab" plus a typed "," gives "ab,"; the field is reset to "ab", the cursor moves to 2 and
		// a toast explains the rule.
		answerInput.addTextChangedListener(new TextWatcher(){
			String s;
			
			public void afterTextChanged(Editable arg0) {}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				s = arg0.toString();
			}
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				if(arg0.toString().indexOf("^") >= 0 || arg0.toString().indexOf("\\") >= 0
						|| arg0.toString().indexOf(",") >= 0 || arg0.toString().indexOf("!") >= 0
						|| arg0.toString().indexOf("/") >= 0 || arg0.toString().indexOf("&") >= 0
						|| arg0.toString().indexOf("<") >= 0 || arg0.toString().indexOf(">") >= 0
						|| arg0.toString().indexOf("'") >= 0 || arg0.toString().indexOf("*") >= 0) {
					// setText re-enters this watcher, but the restored text holds no blocked
					// character, so the check passes and the recursion stops there.
					answerInput.setText(s);
					// Without this, setText would leave the cursor at the start of the restored
					// text.
					answerInput.setSelection(answerInput.getText().length());
					
					WebAppUtils.showToast(context, context.getResources().getString(R.string.alert_not_use_character2));
				}
			}
			
		});
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
		});
		builder.setTitle(title);
		
		dialog = builder.create();
		
		// The keyboard is requested only once the dialog is on screen, because the field must be
		// attached to a shown window for showSoftInput to take effect.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		
		dialog.show();		
	}
	
	/**
	 * Same as showInputDialog except that the caller supplies the cancel listener, the initial
	 * text is always fully selected, and only four characters are blocked.
	 */
	public void showInputDialogWithCancel(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
			String question, String contentStr, int inputType) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog, null);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		questionText.setText(question + " ?");
		
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		if(inputType == InputType.TYPE_TEXT_VARIATION_URI) {
	        answerInput.setPrivateImeOptions("defaultInputmode=english;");
		}
		answerInput.setInputType(inputType);	
		
		if(contentStr != null) {
			answerInput.setText(contentStr);
			answerInput.selectAll();
			
		}
		
		answerInput.addTextChangedListener(new TextWatcher(){
			String s;
			
			public void afterTextChanged(Editable arg0) {}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				s = arg0.toString();
			}
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// This watcher blocks a shorter set, so "/", "&", "<", ">", "'" and "*" are
				// accepted here, and the toast uses the first, shorter message.
				if(arg0.toString().indexOf("^") >= 0 || arg0.toString().indexOf("\\") >= 0
						|| arg0.toString().indexOf(",") >= 0 || arg0.toString().indexOf("!") >= 0) {
					answerInput.setText(s);
					answerInput.setSelection(answerInput.getText().length());
					
					WebAppUtils.showToast(context, context.getResources().getString(R.string.alert_not_use_character1));
				}
			}
			
		});
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, negativeListener);
		builder.setTitle(title);
		
		dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		
		dialog.show();		
	}
	
	/**
	 * Returns the dialog without showing it; the caller shows it and receives taps on the icon
	 * area through listener.
	 */
	public AlertDialog createImageDialog(View.OnClickListener listener, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
			String question, String subQuestion) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog_image, null);
		
		LinearLayout iconLayout =(LinearLayout)view.findViewById(R.id.layoutIcon);
		iconLayout.setOnClickListener(listener);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		questionText.setText(question + " ?");
		
		subQuestionText = (TextView) view.findViewById(R.id.tvSubQuestion);
		subQuestionText.setText(subQuestion);
		
		ImageView iconImage = (ImageView) view.findViewById(R.id.ivIcon);
		// On releases before Jelly Bean the icon is replaced with a folder drawable; newer
		// releases keep the one from the layout.
		if(!WebAppUtils.isJellyBeanOrLater()) {
			iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dark_folder));
		}
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, negativeListener);
		// Not cancelable, so the back key or a touch outside cannot dismiss it; the user must
		// press commit or cancel.
		builder.setCancelable(false);
		builder.setTitle(title);
		
		return builder.create();
	}
	
	/**
	 * Like createImageDialog but with a different layout that also has round, circle and square
	 * radio buttons; the choice is read later through getIconShape.
	 */
	public AlertDialog createShapeDialog(View.OnClickListener listener, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
			String question, String subQuestion) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog_icon, null);
		
		LinearLayout iconLayout =(LinearLayout)view.findViewById(R.id.layoutIcon);
		iconLayout.setOnClickListener(listener);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		questionText.setText(question + " ?");
		
		subQuestionText = (TextView) view.findViewById(R.id.tvSubQuestion);
		subQuestionText.setText(subQuestion);
		
		roundRadio = (RadioButton) view.findViewById(R.id.rbRound);
		circleRadio = (RadioButton) view.findViewById(R.id.rbCircle);
		squareRadio = (RadioButton) view.findViewById(R.id.rbSquare);
		
		ImageView iconImage = (ImageView) view.findViewById(R.id.ivIcon);
		if(!WebAppUtils.isJellyBeanOrLater()) {
			iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dark_folder));
		}
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, negativeListener);
		builder.setCancelable(false);
		builder.setTitle(title);
		
		return builder.create();
	}
	
	/**
	 * Shows multi-line content that may contain HTML markup, editable by the user, with its own
	 * button wiring like showInputDialog.
	 */
	public void showMessageDialog(DialogInterface.OnClickListener positiveListener, String question, String contentStr) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog_message, null);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		String annoucement = context.getResources().getString(R.string.announce_title);
		
		// When the question is the announcement title, the question line is hidden and that title
		// becomes the dialog title instead of the generic input title.
		if(!annoucement.equals(question)) {
			questionText.setText(question + " ?");
		} else {
			questionText.setVisibility(View.GONE);
		}
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		
		if(contentStr != null) {
			// Html.fromHtml turns markup into styled text, so getAnswer later returns the plain
			// visible text, not the original tags.
			answerInput.setText(Html.fromHtml(contentStr));
			answerInput.selectAll();
		}
		
		answerInput.addTextChangedListener(new TextWatcher(){
			String s;
			
			public void afterTextChanged(Editable arg0) {}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				s = arg0.toString();
			}
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				// Blocks "^", "\", ",", "!" and "/"; angle brackets stay allowed here.
				if(arg0.toString().indexOf("^") >= 0 || arg0.toString().indexOf("\\") >= 0
						|| arg0.toString().indexOf(",") >= 0 || arg0.toString().indexOf("!") >= 0
						|| arg0.toString().indexOf("/") >= 0) {
					answerInput.setText(s);
					answerInput.setSelection(answerInput.getText().length());
					
					WebAppUtils.showToast(context, context.getResources().getString(R.string.alert_not_use_character1));
				}
			}
			
		});
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
		});
		
		if(!annoucement.equals(question)) {
			builder.setTitle(title);
		} else {
			builder.setTitle(question);
		}
		
		dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		
		dialog.show();		
	}
	
	/**
	 * colorCodeStr must be a form Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB";
	 * anything else throws IllegalArgumentException before the dialog is shown. The chosen colour
	 * is read with getPickedColor, and the text field holds its hex digits without "#".
	 */
	public void showColorDialog(DialogInterface.OnClickListener positiveListener, String colorCodeStr) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog_colorpicker, null);
		
		// Reset for each new colour dialog so picker moves fill the text field until the user
		// focuses it.
		colorFieldFocused = false;
		
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		answerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View parent, boolean hasFocus) {
				
				String inColor = answerInput.getText().toString();
				
				if(hasFocus) {
					colorFieldFocused = true;
					lastAnswer = inColor;
					
				} else {
					colorFieldFocused = false;
					
					// A code that is neither 6 digits (RRGGBB) nor 8 digits (AARRGGBB) is
					// discarded on blur. Example: "FF0" was typed after focusing on "FF0000", so
					// leaving the field restores "FF0000".
					if(inColor.length()!=6 && inColor.length()!=8) {
						answerInput.setText(lastAnswer);
					}
					
				}
				
			}
		});
		
		answerInput.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				// Only complete codes typed by the user reach the picker. Example: "00FF00" has
				// length 6, so "#00FF00" is parsed and the picker turns green; the intermediate
				// "00FF0" is ignored.
				if(colorFieldFocused && (arg0.length() == 6 || arg0.length() == 8)) {
					try {
						int newColor = Color.parseColor("#" + arg0.toString());
						colorPicker.setColor(newColor);
					} catch (IllegalArgumentException e) {
						// A letter that is not a hex digit leaves the picker as it was.
					}
				}
				
			}
			
		});
		
		colorPicker = (ColorPicker) view.findViewById(R.id.picker);
		colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
		
			public void onColorChanged(int color) {
				if(!colorFieldFocused) {
					String colorAscii = WebAppUtils.colorToHex(color);
					// Drops the first character of colorToHex's result, the counterpart of the "#"
					// that the text watcher prepends before parsing.
					answerInput.setText(colorAscii.substring(1));
				}
			}

		});
		
		svBar = (SVBar) view.findViewById(R.id.svbar);
		opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);
		saturationBar = (SaturationBar) view.findViewById(R.id.saturationbar);
		valueBar = (ValueBar) view.findViewById(R.id.valuebar);

		// Linking the bars lets one picker colour combine hue with saturation, value and opacity,
		// so getColor returns the combined result.
		colorPicker.addSVBar(svBar);
		colorPicker.addOpacityBar(opacityBar);
		colorPicker.addSaturationBar(saturationBar);
		colorPicker.addValueBar(valueBar);
		
		// The old centre colour keeps the starting colour visible for comparison, while setColor
		// sets the colour being edited.
		colorPicker.setOldCenterColor(Color.parseColor(colorCodeStr));
		colorPicker.setColor(Color.parseColor(colorCodeStr));
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
		});
		
		builder.setTitle(title);
		
		// Built and shown in one call; the dialog is not kept, so it can only be closed by its own
		// buttons or by cancelling.
		builder.show();		
	}

	/**
	 * progress is shown as a percentage label and read back through getNumber.
	 */
	public void showNumberDialog(DialogInterface.OnClickListener positiveListener, String question, int progress, int max) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog_number, null);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		questionText.setText(question + " ?");
		
		final TextView numberView = (TextView) view.findViewById(R.id.tvNumber);
		numberView.setText(String.valueOf(progress)+"%");
		
		seekBar = (SeekBar)view.findViewById(R.id.sbNumber);
		// The label follows every progress change, whether it comes from touch or from code.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
	        	numberView.setText(String.valueOf(progress)+"%");
	        }
	        public void onStartTrackingTouch(SeekBar seek) {}
	        public void onStopTrackingTouch(SeekBar seek) {}
	     });
	    // The maximum is set before the progress because SeekBar clamps progress to the current
	    // maximum, which defaults to 100. Example: with max 200 and progress 150, setting the
	    // progress first would leave it at 100.
	    seekBar.setMax(max);
	    seekBar.setProgress(progress);

		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
		});
		builder.setTitle(title);
		
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns an unshown dialog for editing one menu entry: name, icon, link-or-page choice, URL
	 * and icon shape. Call setMenuType, setMenuIcon and setMenuUrl after this to fill it in, and
	 * read it back with the getters.
	 */
	public AlertDialog createMenuDialog(View.OnClickListener listener, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog_menu, null);

		menuNameInput = (EditText) view.findViewById(R.id.etMenuName);
		menuNameInput.addTextChangedListener(new TextWatcher() {
			String s;

			public void afterTextChanged(Editable arg0) {
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				s = arg0.toString();
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// The menu name blocks the same set as the long input filter, but allows "*".
				if (arg0.toString().indexOf("^") >= 0
						|| arg0.toString().indexOf("\\") >= 0
						|| arg0.toString().indexOf(",") >= 0
						|| arg0.toString().indexOf("!") >= 0
						|| arg0.toString().indexOf("/") >= 0
						|| arg0.toString().indexOf("&") >= 0
						|| arg0.toString().indexOf("<") >= 0
						|| arg0.toString().indexOf(">") >= 0
						|| arg0.toString().indexOf("'") >= 0) {
					menuNameInput.setText(s);
					menuNameInput.setSelection(menuNameInput
							.getText().length());
					WebAppUtils.showToast(context, context.getResources()
							.getString(R.string.alert_not_use_character2));
				}
			}
		});

		menuIconInput = (EditText) view.findViewById(R.id.etMenuIcon);

		urlInput = (EditText) view.findViewById(R.id.etUrl);
		urlInput.addTextChangedListener(new TextWatcher() {
			String s;

			public void afterTextChanged(Editable arg0) {
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				s = arg0.toString();
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

				// The URL field blocks only four characters, so "/" and "&" needed in addresses
				// are kept.
				if (arg0.toString().indexOf("^") >= 0
						|| arg0.toString().indexOf("\\") >= 0
						|| arg0.toString().indexOf(",") >= 0
						|| arg0.toString().indexOf("!") >= 0) {
					urlInput.setText(s);
					urlInput.setSelection(urlInput.getText()
							.length());

					WebAppUtils.showToast(context, context.getResources()
							.getString(R.string.alert_not_use_character1));
				}
			}

		});

		iconView = (ImageView) view.findViewById(R.id.ivIcon);

		// iconView를 클릭해도 아이콘 영역을 클릭한 것과 동일하게 동작한다.
		menuIconInput.setEnabled(false);
		LinearLayout iconLayout = (LinearLayout) view.findViewById(R.id.layoutIcon);
		
		iconLayout.setOnClickListener(listener);
		iconView.setOnClickListener(listener);

		// shape
		roundRadio = (RadioButton) view.findViewById(R.id.rbRound);
		circleRadio = (RadioButton) view.findViewById(R.id.rbCircle);
		squareRadio = (RadioButton) view.findViewById(R.id.rbSquare);
		
		// link
		linkRadio = (RadioButton) view.findViewById(R.id.rbLink);
		// Switching to link mode shows the URL field with the URL hint and clears it. The checked
		// test covers both states of the button.
		linkRadio.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if(linkRadio.isChecked()) {
					urlInput.setVisibility(View.VISIBLE);
					urlInput.setHint(context.getResources().getString(R.string.menu_url_hint));
					urlInput.setText("");
					
				} else {
					urlInput.setVisibility(View.GONE);
					urlInput.setHint("Web2app_page");
					urlInput.setText("");
				}
			}
		});
		
		pageRadio = (RadioButton) view.findViewById(R.id.rbPage);
		// Switching to page mode hides the URL field, clears it and sets the page marker as its
		// hint. Because the field is cleared, getMenuUrl then returns an empty string, not the
		// marker.
		pageRadio.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if(pageRadio.isChecked()) {
					urlInput.setVisibility(View.GONE);
					urlInput.setHint("Web2app_page");
					urlInput.setText("");
					
				} else {
					urlInput.setVisibility(View.VISIBLE);
					urlInput.setHint(context.getResources().getString(R.string.menu_url_hint));
					urlInput.setText("");
				}
			}
		});

		String title = context.getResources().getString(R.string.alert_menu_info);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
		builder.setNegativeButton(cancel, negativeListener);
		builder.setTitle(title);

		return builder.create();
	}

	public AlertDialog createInputDialog(DialogInterface.OnClickListener listener, String question, String contentStr, int inputType) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog, null);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		questionText.setText(question + " ?");
		
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		
		if(inputType == InputType.TYPE_TEXT_VARIATION_URI) {
	        answerInput.setPrivateImeOptions("defaultInputmode=english;");
		}
		answerInput.setInputType(inputType);	
		
		if(contentStr != null) {
			answerInput.setText(contentStr);
			
			String packageNameQuestion = context.getResources().getString(R.string.app_package_name);

			if(!question.equals(packageNameQuestion)) {
				answerInput.selectAll();

			} else {
				int len = contentStr.length();
				answerInput.setSelection(len);
			}

		}
		
		answerInput.addTextChangedListener(new TextWatcher(){
			String s;

			public void afterTextChanged(Editable arg0) {}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				s = arg0.toString();
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				if(arg0.toString().indexOf("^") >= 0 || arg0.toString().indexOf("\\") >= 0
						|| arg0.toString().indexOf(",") >= 0 || arg0.toString().indexOf("!") >= 0
						|| arg0.toString().indexOf("/") >= 0 || arg0.toString().indexOf("&") >= 0
						|| arg0.toString().indexOf("<") >= 0 || arg0.toString().indexOf(">") >= 0
						|| arg0.toString().indexOf("'") >= 0 || arg0.toString().indexOf(" ") >= 0) {
					answerInput.setText(s);
					answerInput.setSelection(answerInput.getText().length());

					WebAppUtils.showToast(context, context.getResources().getString(R.string.alert_not_use_character2));
				}
			}

		});
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, listener);
	    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
		});
		builder.setTitle(title);
		
		return builder.create();
	}
	
	public void showHtmlMessageDialog(DialogInterface.OnClickListener positiveListener, String question, String contentStr) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog_message, null);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		String annoucement = context.getResources().getString(R.string.announce_title);
		
		if(!annoucement.equals(question)) {
			questionText.setText(question + " ?");
		} else {
			questionText.setVisibility(View.GONE);
		}
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		
		if(contentStr != null) {
			answerInput.setText(Html.fromHtml(contentStr));
			answerInput.selectAll();
		}
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
		});
		
		if(!annoucement.equals(question)) {
			builder.setTitle(title);
		} else {
			builder.setTitle(question);
		}
		
		dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		
		dialog.show();		
	}
	
	public void showYoutubeDialog(DialogInterface.OnClickListener positiveListener, String question, String contentStr, int inputType) {
		String ok = context.getResources().getString(R.string.commit);
		String cancel = context.getResources().getString(R.string.cancel);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.wizard_dialog_youtube, null);

		questionText = (TextView) view.findViewById(R.id.tvQuestion);
		questionText.setText(question + " ?");
		
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		if(inputType == InputType.TYPE_TEXT_VARIATION_URI) {
	        answerInput.setPrivateImeOptions("defaultInputmode=english;");
		}
		answerInput.setInputType(inputType);	
		
		if(contentStr != null) {
			answerInput.setText(contentStr);
			
			String packageNameQuestion = context.getResources().getString(R.string.app_package_name);

			if(!question.equals(packageNameQuestion)) {
				answerInput.selectAll();

			} else {
				int len = contentStr.length();
				answerInput.setSelection(len);
			}

		}
		
		answerInput.addTextChangedListener(new TextWatcher(){
			String s;
			
			public void afterTextChanged(Editable arg0) {}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				s = arg0.toString();
			}
			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				if(arg0.toString().indexOf("^") >= 0 || arg0.toString().indexOf("\\") >= 0
						|| arg0.toString().indexOf(",") >= 0 || arg0.toString().indexOf("!") >= 0
						|| arg0.toString().indexOf("/") >= 0 || arg0.toString().indexOf("&") >= 0
						|| arg0.toString().indexOf("<") >= 0 || arg0.toString().indexOf(">") >= 0
						|| arg0.toString().indexOf("'") >= 0 || arg0.toString().indexOf("*") >= 0) {
					answerInput.setText(s);
					answerInput.setSelection(answerInput.getText().length());
					
					WebAppUtils.showToast(context, context.getResources().getString(R.string.alert_not_use_character2));
				}
			}
			
		});
		
		String title = context.getResources().getString(R.string.alert_input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(ok, positiveListener);
	    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
		});
		builder.setTitle(title);
		
		dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(answerInput, InputMethodManager.SHOW_IMPLICIT);
		    }
		});
		
		dialog.show();		
	}

	/**
	 * Returns the field of the last input, message, YouTube or colour dialog built.
	 */
	public String getAnswer() {
		return answerInput.getText().toString();
	}
	
	/**
	 * The colour from the picker and its bars, including alpha, as an ARGB int.
	 */
	public int getPickedColor() {
		return colorPicker.getColor();
	}
	
	/**
	 * Already bounded by the max passed to showNumberDialog, so it lies in 0..max.
	 */
	public int getNumber() {
		return seekBar.getProgress();
	}

	/**
	 * Six fixed keys put a localized title into the name field and lock the name, URL and link
	 * choice. Any other value is treated as a custom menu name and unlocks them. getMenuType
	 * relies on this locked state to map the title back to its key.
	 */
	public void setMenuType(String menuType) {
		if("ib_option".equals(menuType)) {
			menuNameInput.setText(context.getResources().getString(R.string.menu_option_title));
			menuNameInput.setEnabled(false);
			urlInput.setVisibility(View.GONE);
			linkRadio.setEnabled(false);
			pageRadio.setEnabled(false);
			
		} else if("ib_all".equals(menuType)) {
			menuNameInput.setText(context.getResources().getString(R.string.menu_all_title));
			menuNameInput.setEnabled(false);
			urlInput.setVisibility(View.GONE);
			linkRadio.setEnabled(false);
			pageRadio.setEnabled(false);
			
		} else if("ib_finish".equals(menuType)) {
			menuNameInput.setText(context.getResources().getString(R.string.menu_finish_title));
			menuNameInput.setEnabled(false);
			urlInput.setVisibility(View.GONE);
			linkRadio.setEnabled(false);
			pageRadio.setEnabled(false);
			
		} else if("ib_publisher".equals(menuType)) {
			menuNameInput.setText(context.getResources().getString(R.string.menu_publisher_title));
			menuNameInput.setEnabled(false);
			urlInput.setVisibility(View.GONE);
			linkRadio.setEnabled(false);
			pageRadio.setEnabled(false);
			
		} else if("ib_home".equals(menuType)) {
			menuNameInput.setText(context.getResources().getString(R.string.menu_home_title));
			menuNameInput.setEnabled(false);
			urlInput.setVisibility(View.GONE);
			linkRadio.setEnabled(false);
			pageRadio.setEnabled(false);
			
		} else if("ib_talkwithadmin".equals(menuType)) {
			menuNameInput.setText(context.getResources().getString(R.string.menu_talk_with_admin));
			menuNameInput.setEnabled(false);
			urlInput.setVisibility(View.GONE);
			linkRadio.setEnabled(false);
			pageRadio.setEnabled(false);
			
		} else {
			menuNameInput.setText(menuType);
			menuNameInput.setEnabled(true);
			urlInput.setVisibility(View.VISIBLE);
			linkRadio.setEnabled(true);
			pageRadio.setEnabled(true);
		}
	}
	
	/**
	 * The icon field is disabled for typing, so this is the only way its value changes.
	 */
	public void setMenuIcon(String menuIconName) {
		menuIconInput.setText(menuIconName);
	}
	
	/**
	 * "Web2app_page" marks a page entry: the URL field is hidden and Page is checked. setChecked
	 * does not fire the click listeners above, so the value just set is not cleared.
	 */
	public void setMenuUrl(String menuUrl) {
		urlInput.setText(menuUrl);
		
		if("Web2app_page".equals(menuUrl)) {
			urlInput.setVisibility(View.GONE);
			urlInput.setHint("Web2app_page");
			pageRadio.setChecked(true);
		} else {
			urlInput.setHint(context.getResources().getString(R.string.menu_url_hint));
			linkRadio.setChecked(true);
		}
	}
	
	/**
	 * Reverses setMenuType. A locked name is matched against the fixed titles, and any title that
	 * matches none returns "ib_home". Example: after setMenuType("ib_all") the name is locked with
	 * the all-menu title, so this returns "ib_all". An unlocked name is returned as typed.
	 */
	public String getMenuType() {
		if(!menuNameInput.isEnabled()) {
			if(context.getResources().getString(R.string.menu_option_title).equals(menuNameInput.getText().toString())) {
				return "ib_option";
			} else if(context.getResources().getString(R.string.menu_all_title).equals(menuNameInput.getText().toString())) {
				return "ib_all";
			} else if(context.getResources().getString(R.string.menu_finish_title).equals(menuNameInput.getText().toString())) {
				return "ib_finish";
			} else if(context.getResources().getString(R.string.menu_publisher_title).equals(menuNameInput.getText().toString())) {
				return "ib_publisher";
			} else if(context.getResources().getString(R.string.menu_talk_with_admin).equals(menuNameInput.getText().toString())) {
				return "ib_talkwithadmin";
			} else {
				return "ib_home";
			}
			
		} else {
			return menuNameInput.getText().toString();
		}
	}
	
	public String getMenuIcon() {
		return menuIconInput.getText().toString();
	}
	
	public String getMenuUrl() {
		return urlInput.getText().toString();
	}
	
	/**
	 * Returns "Page" whenever the link button is not checked, including when neither button is
	 * checked.
	 */
	public String getLinkType() {
		if(linkRadio.isChecked()) {
			return "Link";
		} else {
			return "Page";
		}
	}

	/**
	 * Round and square are tested explicitly; circle is the result when neither is checked. It
	 * reads the radio buttons of whichever of createShapeDialog or createMenuDialog ran last.
	 */
	public String getIconShape() {
		if(roundRadio.isChecked()) {
			return "round";
		} else if(squareRadio.isChecked()) {
			return "square";
		} else {
			return "circle";
		}
	}
}
