package kr.co.belvano.web2app.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.ibwebviewer.MakeMenu;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;

/**
 * One wizard page: a preview from WizardPageFactory above one row per setting. Page 0 holds the
 * app itself, page 1 its contents (the menus, edited in MakeMenu, and their style), page 2 the
 * publisher and intro page. A row shows a column of the App row or an App_Setup setting labelled
 * by its Common_Code name; a tap edits it, the value is stored at once and Wizard.refreshPager
 * rebuilds the pages from the database.
 */
public class WizardFragment extends Fragment {
	private static final int REQUEST_MENU = 1;
	private static final int REQUEST_PICK_IMAGE = 2;
	private static final int REQUEST_PICK_ICON = 3;
	private static final int REQUEST_CROP_ICON = 4;

	private static final String[][] PAGES = {
		{ "app_name", "app_eng_name", "app_icon", "market_class", "SPLASH_USE", "SPLASH", "DISPLAY_TITLE", "TITLE_COLOR",
			"BACKGROUND_COLOR", "ZOOM_PERCENT", "VERSION", "VERSION_CODE" },
		{ "menus", "MENU_TYPE", "MENU_ARC_POSITION", "MENU_ALL_ICON", "LINE_MENU_BG_COLOR", "LINE_MENU_TEXT_COLOR",
			"LINE_MENU_BTN_BG_COLOR", "MENU_OPTION", "MENU_ALL", "MENU_FINISH", "HOME_URL_USE", "TALK_WITH_ADMIN" },
		{ "maker_name", "maker_email", "maker_tel", "maker_website", "maker_desc", "DISPLAY_PUBLISHING",
			"INTRO_PROFILE_IMAGE", "INTRO_BACK_IMAGE", "INTRO_BACK_IMAGE_ADD1", "INTRO_BACK_IMAGE_ADD2", "INTRO_COMPANY",
			"INTRO_ADDRESS", "INTRO_BLOG", "INTRO_FACEBOOK", "INTRO_TWITTER", "INTRO_KAKAOTALK", "INTRO_GOOGLEPLUS" } };

	/** App columns, written back together through updateApp and updateMakerInfo. */
	private static final List<String> APP_COLUMNS = Arrays.asList("app_name", "app_eng_name", "app_icon", "app_status",
			"app_create_date", "maker_name", "maker_email", "maker_tel", "maker_desc", "maker_website", "market_class", "home_url");

	private static final String[] LABEL_KEYS = { "app_name", "app_eng_name", "app_icon", "market_class", "menus",
		"maker_name", "maker_email", "maker_tel", "maker_website", "maker_desc" };
	private static final int[] LABEL_IDS = { R.string.wizard_app_name, R.string.app_package_name, R.string.wizard_app_icon,
		R.string.wizard_market_class, R.string.wizard_menus, R.string.publisher_hint, R.string.email_address_hint,
		R.string.contact_number_hint, R.string.website_hint, R.string.message_hint };

	/** Y/N settings that also add or remove their built-in menu, stored as MakeMenu stores menus. */
	private static final List<String> MENU_FLAGS = Arrays.asList("MENU_OPTION", "MENU_ALL", "MENU_FINISH",
			"DISPLAY_PUBLISHING", "HOME_URL_USE", "TALK_WITH_ADMIN");
	private static final String[] MENU_NAMES = { "option", "all", "finish", "publisher", "home", "talkwithadmin" };
	private static final List<String> FLAGS = Arrays.asList("SPLASH_USE", "DISPLAY_TITLE");

	/** The stored values of MENU_TYPE and MENU_ARC_POSITION, in the order of R.array.menu_location and arc_location. */
	private static final String[] LINE_STYLES = { "line_top", "line_bottom", "none" };
	private static final String[] ARC_STYLES = { "arc_left_top", "arc_right_top", "arc_right_bottom", "arc_left_bottom", "none" };

	private static final List<String> IMAGES = Arrays.asList("SPLASH", "INTRO_PROFILE_IMAGE", "INTRO_BACK_IMAGE",
			"INTRO_BACK_IMAGE_ADD1", "INTRO_BACK_IMAGE_ADD2");
	private static final List<String> ICONS = Arrays.asList("app_icon", "MENU_ALL_ICON");
	private static final List<String> URLS = Arrays.asList("maker_website", "INTRO_BLOG", "INTRO_FACEBOOK",
			"INTRO_TWITTER", "INTRO_GOOGLEPLUS");

	private long appSrno;
	private String payUser;
	private Web2AppDatabase db;
	private WizardDialogBuilder dialogBuilder;
	private AlertDialog imageDialog;

	private boolean appFound;
	private int serverAppSrno;
	private final Map<String, String> values = new HashMap<String, String>();
	private final Map<String, String> labels = new HashMap<String, String>();
	/** App_Setup numbers; a setting still without its row keeps its Common_Code sort_order, negated. */
	private final Map<String, Long> setupSrnos = new HashMap<String, Long>();

	private String pendingKey;
	private String iconPath;
	private String iconShape;

	public static WizardFragment newInstance(int position, String title, long appSrno, String payUser) {
		WizardFragment fragment = new WizardFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putString("title", title);
		args.putLong("app_srno", appSrno);
		args.putString("pay_user", payUser);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appSrno = getArguments().getLong("app_srno");
		payUser = getArguments().getString("pay_user");
		int page = getArguments().getInt("position") % PAGES.length;
		db = new Web2AppDatabase(getActivity());
		dialogBuilder = new WizardDialogBuilder(getActivity());
		loadValues();

		View view = inflater.inflate(R.layout.wizard_fragment, container, false);
		view.setContentDescription(getArguments().getString("title"));
		// Without an App row (no app selected) the page stays empty.
		if (appFound) {
			((ViewGroup) view.findViewById(R.id.layoutPreview)).addView(createPreview(page));
			ViewGroup rows = (ViewGroup) view.findViewById(R.id.layoutRows);
			for (String key : PAGES[page]) {
				rows.addView(createRow(inflater, rows, key));
			}
		}
		return view;
	}

	private void loadValues() {
		db.open();
		Cursor cursor = db.rawQuery("Select " + TextUtils.join(", ", APP_COLUMNS) + ", server_app_srno From App Where app_srno = ?", String.valueOf(appSrno));
		appFound = cursor.getCount() > 0;
		if (appFound) {
			for (int i = 0; i < APP_COLUMNS.size(); i++) {
				values.put(APP_COLUMNS.get(i), cursor.getString(i));
			}
			serverAppSrno = cursor.getInt(APP_COLUMNS.size());
		}
		cursor.close();

		cursor = db.rawQuery("Select c.common_detail_cd, c.common_detail_nm, c.sort_order, s.setup_srno, s.setup_value"
				+ " From Common_Code c Left Join App_Setup s On s.app_srno = ? and s.setup_name = c.common_detail_cd"
				+ " Where c.common_clss_cd = 'APP_SETUP_WEB2APP' Order By c.sort_order", String.valueOf(appSrno));
		for (int i = 0; i < cursor.getCount(); i++, cursor.moveToNext()) {
			labels.put(cursor.getString(0), cursor.getString(1));
			setupSrnos.put(cursor.getString(0), cursor.isNull(3) ? -cursor.getLong(2) : cursor.getLong(3));
			values.put(cursor.getString(0), cursor.getString(4));
		}
		cursor.close();
		db.close();
	}

	private View createPreview(int page) {
		WizardPageFactory factory = new WizardPageFactory(getActivity());
		factory.setBackgroundColor(values.get("BACKGROUND_COLOR"));
		if (page == 0) {
			// As in Splash, the image is shown only when it is switched on and its file exists.
			String splash = values.get("SPLASH");
			factory.setSplashImage(splash);
			factory.setSplashEnabled("Y".equals(values.get("SPLASH_USE")) && splash != null && new File(splash).exists() ? "Y" : "N");
			return factory.createSplashView();
		} else if (page == 1) {
			return factory.createPageView();
		}
		factory.setPublisher(values.get("maker_name"));
		factory.setWebsite(values.get("maker_website"));
		factory.setEmail(values.get("maker_email"));
		factory.setContactNo(values.get("maker_tel"));
		factory.setMessage(values.get("maker_desc"));
		return factory.createLastView();
	}

	private View createRow(LayoutInflater inflater, ViewGroup parent, final String key) {
		View row = inflater.inflate(R.layout.wizard_fragment_row, parent, false);
		String value = values.get(key);
		((TextView) row.findViewById(R.id.tvLabel)).setText(label(key));
		((TextView) row.findViewById(R.id.tvValue)).setText(displayValue(key, value));
		if (key.endsWith("_COLOR")) {
			row.findViewById(R.id.vColor).setBackgroundColor(Color.parseColor(value));
			row.findViewById(R.id.vColor).setVisibility(View.VISIBLE);
		}
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				edit(key);
			}
		});
		return row;
	}

	private String label(String key) {
		int index = Arrays.asList(LABEL_KEYS).indexOf(key);
		if (index >= 0) {
			return getString(LABEL_IDS[index]);
		}
		return labels.get(key) != null ? labels.get(key) : key;
	}

	private String displayValue(String key, String value) {
		if (value == null || "menus".equals(key)) {
			return "";
		} else if (FLAGS.contains(key) || MENU_FLAGS.contains(key)) {
			return getString("Y".equals(value) ? R.string.wizard_use : R.string.wizard_not_use);
		} else if ("MENU_TYPE".equals(key) || "MENU_ARC_POSITION".equals(key)) {
			boolean line = "MENU_TYPE".equals(key);
			int index = Arrays.asList(line ? LINE_STYLES : ARC_STYLES).indexOf(value);
			return index < 0 ? value : getResources().getStringArray(line ? R.array.menu_location : R.array.arc_location)[index];
		} else if (IMAGES.contains(key) || ICONS.contains(key)) {
			return WebAppUtils.getFileName(value);
		} else if ("ZOOM_PERCENT".equals(key)) {
			return value + "%";
		}
		return value;
	}

	private void edit(final String key) {
		String value = values.get(key);
		DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				save(key, dialogBuilder.getAnswer());
			}
		};

		if ("menus".equals(key)) {
			// pay_user goes on unchanged: NewPage offers links only to paying users.
			Intent intent = new Intent(getActivity(), MakeMenu.class);
			intent.putExtra("app_srno", appSrno);
			intent.putExtra("pay_user", payUser);
			startActivityForResult(intent, REQUEST_MENU);
		} else if ("HOME_URL_USE".equals(key) && !"Y".equals(value)) {
			editHomeUrl();
		} else if (FLAGS.contains(key) || MENU_FLAGS.contains(key)) {
			String flag = "Y".equals(value) ? "N" : "Y";
			if (MENU_FLAGS.contains(key)) {
				String name = MENU_NAMES[MENU_FLAGS.indexOf(key)];
				setMenu(name, "Y".equals(flag) ? "Web2app_" + name : null);
			}
			save(key, flag);
		} else if (key.endsWith("_COLOR")) {
			dialogBuilder.showColorDialog(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					save(key, WebAppUtils.colorToHex(dialogBuilder.getPickedColor()));
				}
			}, value);
		} else if ("ZOOM_PERCENT".equals(key)) {
			dialogBuilder.showNumberDialog(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					save(key, String.valueOf(dialogBuilder.getNumber()));
				}
			}, label(key), Integer.parseInt(value), 200);
		} else if ("MENU_TYPE".equals(key)) {
			choose(key, R.array.menu_location, LINE_STYLES);
		} else if ("MENU_ARC_POSITION".equals(key)) {
			choose(key, R.array.arc_location, ARC_STYLES);
		} else if ("market_class".equals(key)) {
			choose(key, R.array.market_class, getResources().getStringArray(R.array.market_class));
		} else if (IMAGES.contains(key) || ICONS.contains(key)) {
			pickImage(key, value);
		} else if ("app_eng_name".equals(key)) {
			// The package name: no blanks, and the cursor goes to the end of the stored name.
			dialogBuilder.createInputDialog(answerListener, getString(R.string.app_package_name), value,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI).show();
		} else if ("maker_desc".equals(key)) {
			// The dialog shows its text as HTML, so the plain text goes in encoded with its line breaks.
			dialogBuilder.showHtmlMessageDialog(answerListener, label(key),
					value == null ? null : TextUtils.htmlEncode(value).replace("\n", "<br>"));
		} else if ("INTRO_ADDRESS".equals(key)) {
			dialogBuilder.showMessageDialog(answerListener, label(key), value);
		} else if (URLS.contains(key)) {
			dialogBuilder.showInputDialogWithCancel(answerListener, null, label(key), value,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		} else {
			int inputType = "maker_tel".equals(key) ? InputType.TYPE_CLASS_PHONE
					: "VERSION_CODE".equals(key) ? InputType.TYPE_CLASS_NUMBER
					: "maker_email".equals(key) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					: InputType.TYPE_CLASS_TEXT;
			dialogBuilder.showInputDialog(answerListener, label(key), value, inputType);
		}
	}

	/**
	 * Turning the home menu on asks for its address, which is kept in App.home_url and in the menu.
	 */
	private void editHomeUrl() {
		dialogBuilder.showInputDialogWithCancel(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = dialogBuilder.getAnswer();
				setMenu("home", url);
				store("home_url", url);
				save("HOME_URL_USE", "Y");
			}
		}, null, getString(R.string.menu_home_url), values.get("home_url"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	}

	/**
	 * choices holds the stored value of each item. The line and arc menus cannot both be "none",
	 * as in the viewer's own option dialog.
	 */
	private void choose(final String key, int itemsId, final String[] choices) {
		new AlertDialog.Builder(getActivity()).setTitle(label(key)).setItems(itemsId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String other = "MENU_TYPE".equals(key) ? values.get("MENU_ARC_POSITION") : values.get("MENU_TYPE");
				if (!"market_class".equals(key) && "none".equals(choices[which]) && "none".equals(other)) {
					WebAppUtils.showToast(getActivity(), getString(R.string.ibwebviewer_alert_message3));
				} else {
					save(key, choices[which]);
				}
			}
		}).show();
	}

	/**
	 * A tap on the dialog's folder opens the gallery. Icons are then cropped to 96x96 and shaped,
	 * as MakeMenu does with menu icons; other images are kept where they are.
	 */
	private void pickImage(final String key, String value) {
		final boolean icon = ICONS.contains(key);
		View.OnClickListener folderListener = new View.OnClickListener() {
			public void onClick(View view) {
				pendingKey = key;
				if (icon) {
					iconShape = dialogBuilder.getIconShape();
				}
				imageDialog.dismiss();
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						icon ? REQUEST_PICK_ICON : REQUEST_PICK_IMAGE);
			}
		};
		String subQuestion = value == null || "".equals(value) ? getString(R.string.wizard_image_hint) : value;
		imageDialog = icon ? dialogBuilder.createShapeDialog(folderListener, null, null, label(key), subQuestion)
				: dialogBuilder.createImageDialog(folderListener, null, null, label(key), subQuestion);
		imageDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MENU) {
			// MakeMenu may have removed built-in menus and cleared their settings.
			refresh();
		} else if (resultCode != Activity.RESULT_OK) {
			return;
		} else if (requestCode == REQUEST_PICK_IMAGE && data.getData() != null) {
			save(pendingKey, WebAppUtils.getDataColumnPath(getActivity(), data.getData()));
		} else if (requestCode == REQUEST_PICK_ICON && data.getData() != null) {
			iconPath = WebAppUtils.createIconFilePath(getActivity(), WebAppUtils.getDataColumnPath(getActivity(), data.getData()));
			startActivityForResult(WebAppUtils.createIconCropIntent(data.getData(), Uri.fromFile(new File(iconPath))), REQUEST_CROP_ICON);
		} else if (requestCode == REQUEST_CROP_ICON) {
			if ("round".equals(iconShape)) {
				WebAppUtils.saveRoundedIcon(getActivity(), iconPath, 15);
			} else if ("circle".equals(iconShape)) {
				WebAppUtils.saveCircleIcon(getActivity(), iconPath);
			}
			save(pendingKey, iconPath);
		}
	}

	/**
	 * Removes the built-in menu "ib_<name>" from the app's menus and, for a non-null url, adds it
	 * again at the end as "ic_menu_<name>!!ib_<name>!!<url>".
	 */
	private void setMenu(String name, String url) {
		long contentsSrno = Long.parseLong(WebAppUtils.getContentsSrno(getActivity()));
		db.open();
		Cursor cursor = db.rawQuery("Select setup_srno, setup_value From Contents_Setup Where app_srno = ? and contents_srno = ?",
				String.valueOf(appSrno), String.valueOf(contentsSrno));
		long next = 1;
		for (int i = 0; i < cursor.getCount(); i++, cursor.moveToNext()) {
			next = Math.max(next, cursor.getLong(0) + 1);
			if (cursor.getString(1) != null && cursor.getString(1).contains("!!ib_" + name + "!!")) {
				db.deleteContentsSetting(cursor.getLong(0), appSrno, contentsSrno);
			}
		}
		cursor.close();
		if (url != null) {
			db.insertContentsSetting(next, appSrno, contentsSrno, "Menu", "ic_menu_" + name + "!!ib_" + name + "!!" + url, (int) next, 0);
		}
		db.close();
	}

	/**
	 * Writes one value: an App column through updateApp and updateMakerInfo with the row's other
	 * values, a setting through its App_Setup row, which is inserted if missing.
	 */
	private void store(String key, String value) {
		values.put(key, value);
		db.open();
		if (APP_COLUMNS.contains(key)) {
			db.updateApp(appSrno, values.get("app_name"), values.get("app_eng_name"), values.get("app_icon"),
					values.get("app_status"), values.get("app_create_date"), serverAppSrno);
			db.updateMakerInfo(appSrno, values.get("maker_name"), values.get("maker_email"), values.get("maker_tel"),
					values.get("maker_desc"), values.get("maker_website"), values.get("market_class"), values.get("home_url"));
		} else if (setupSrnos.get(key) > 0) {
			db.updateAppSetting(setupSrnos.get(key), appSrno, key, value);
		} else {
			db.insertAppSetting(-setupSrnos.get(key), appSrno, key, value);
			setupSrnos.put(key, -setupSrnos.get(key));
		}
		db.close();
	}

	/** Stores the value, then rebuilds every page; this page is replaced, so nothing may follow. */
	private void save(String key, String value) {
		store(key, value);
		refresh();
	}

	private void refresh() {
		((Wizard) getActivity()).refreshPager();
	}
}
