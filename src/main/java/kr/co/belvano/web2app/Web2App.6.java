package kr.co.belvano.web2app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import kr.co.belvano.web2app.preview.Splash;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.CustomTextView;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;

public class Web2App extends Activity {
	
	private static Handler mainHandler;
	Handler handler;
	/////////////////////////////////////////////////////////////////////////
	class StringPair {
		String[] pair = new String[2];
	}
	
	class SortableEntry implements Comparable {
		int order;
		int count;
		String extra;
		String name;
		String value;

		@Override
		public int compareTo(Object o1) {
			return compareOrder((SortableEntry) o1);

		}

		public int compareOrder(SortableEntry o1) {
			return this.order < o1.order ? -1 : this.order > o1.order ? 1 : 0;
		}
	}
	
	class PageItem implements Comparable {
		int code;			// setup_srno
		int rank;			// para_srno
		int width;			// pages_srno
		int height;			// app_srno
		String label;		// setup_type
		String label2;		// setup_name
		String caption;		// setup_value

		int posX;			// setup_order
		String imageFile;	// local copy of the setup image

		@Override
		public int compareTo(Object o1) {
			return compareRank((PageItem) o1);

		}

		public int compareRank(PageItem o1) {
			// Orders by posX (setup_order), not by rank. Equal positions compare as 0.
			return this.posX < o1.posX ? -1 : this.posX > o1.posX ? 1 : 0;
		}
	}

	class ContentItem implements Comparable
	{
        int priority;
        int setupSrno;
        int size;
        int contentsSrno;

		String icon;
        String color;
        String appSrno;
		String title;
		String name;

		@Override
		public int compareTo(Object o1) {
			return compareOrder((ContentItem) o1);
		}

		public int compareOrder(ContentItem o1) {
			return this.priority < o1.priority ? -1 : this.priority > o1.priority ? 1 : 0;
		}
	}
	
	class AppInfo implements Comparable {
		/**
		 * Fixed 22 slots filled by position. Here [0] is app_srno, [1] and [2] go into the build
		 * event, [3] is the timestamp used for sorting, [7] is passed as is_local, and [13] is the
		 * "Y"/"N" deploy flag.
		 */
		String[] values = new String[22];
		

		@Override
		public int compareTo(Object o1) {
			return compareByDate((AppInfo) o1);

		}
		
		public int compareByDate (AppInfo o1) {
			Date date1 = null;
			Date date2 = null;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				date1 = formatter.parse(values[3]);
				date2 = formatter.parse(o1.values[3]);
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			int compareResult = date1.compareTo(date2);			
			// Sorts newest first: values[3] is a yyyyMMddHHmmss timestamp, and the compareTo
			// result is inverted so a later time sorts ahead of an earlier one.
			return compareResult > 0 ? -1 : compareResult < 0 ? 1 : 0;
		}
	}
	/////////////////////////////////////////////////////////////////////////
	
	private final int cancelCode;
	private final int codeStatus;
	private final int codeMessage;
	private final int codeResult;

    private static ServerRequestThread serviceHolder;  /**< thread holder */
	private TimerTask timerTask;
	private Timer timer;

	private String appId;
	private String appName;
    private String appKey;
    private String introBackAddFile2;
	private String iconUrl;
	private String lastUrl;
	private String iconFile;

	private int threadNo;   /**< Thread No */
    private UserSession userInfo;           /** user's information */

	/**
	 * These lists are static, so they outlive any one activity instance. selectedIndex must be a
	 * valid index into data before any method here runs.
	 */
	private static List<AppInfo> data = new ArrayList<AppInfo>();
	private static List<ContentItem> aiItems = new ArrayList<ContentItem>();
	private static List<PageItem> items = new ArrayList<PageItem>();
	private PopupWindow popupWindow;
	private static AlertDialog dialog;
	private static AlertDialogs dialogHelper;
	private static CustomTextView messageView;
	private static ProgressBar progressBar;
	private static CustomTextView statusView;
	private LinearLayout bottomLayout;
    private static Web2AppDatabase database;            /**< database class */
	private RadioButton deployCheckBox;                 /**< deploy check box */
    private RadioButton noButton;                    /**< not deploy check box */
	private static int selectedIndex;
    private boolean active;

    /**
     * Opens the Splash preview only when the selected app has contents setup rows for the current
     * contents_srno. Otherwise it shows a toast. The database is opened and closed inside this
     * call.
     */
    public void startSplash()
    {
        database.open();

        String query = "Select setup_value, setup_order From Contents_Setup " +
                        "Where app_srno = " + data.get(selectedIndex).values[0] + " " +
                        "and contents_srno = " + WebAppUtils.getContentsSrno(this);
        Cursor cursor = database.rawAppQuery(query);

        if (cursor.getCount() > 0)
        {
            Intent intent = new Intent(this, Splash.class);

            // values[0] is parsed with Long.valueOf, so a non-numeric app_srno throws
            // NumberFormatException here.
            intent.putExtra("app_srno", Long.valueOf(data.get(selectedIndex).values[0]));
            intent.putExtra("is_local", data.get(selectedIndex).values[7]);

            startActivity(intent);
        }
        else
            WebAppUtils.showToast(this, getResources().getString(R.string.alert_nomenudata));

        cursor.close();
        database.close();
    }

    /**
     * Show Build Dialog
     * @param index 1 to build, otherwise rebuild
     */
	public void showBuildDialog(final int index) {
		String title = "";
		if (index == 1) {
			title = getResources().getString(R.string.build_title1);
		} else {
			title = getResources().getString(R.string.build_title2);
		}
		String dialogButtonBuild = getResources().getString(R.string.build_start);
		String dialogButtonNo = getResources().getString(R.string.cancel);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.popup_build, null);

		// Keeps the deploy flag as it was on entry, so Cancel can restore it after the radio
		// buttons have changed values[13].
		final String tempDeploy = data.get(selectedIndex).values[13];
		final LinearLayout layoutDeploy = (LinearLayout) layout.findViewById(R.id.layoutDeploy);
		statusView = (CustomTextView) layout.findViewById(R.id.tvStatus);
		progressBar = (ProgressBar) layout.findViewById(R.id.pbProgress);
		messageView = (CustomTextView) layout.findViewById(R.id.tvMessage);
        deployCheckBox = (RadioButton) layout.findViewById(R.id.rdYes);
        // Both radio listeners write values[13] as soon as they are clicked, not when the build
        // starts.
        deployCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (deployCheckBox.isChecked()) {
					data.get(selectedIndex).values[13] = "Y";
				} else {
					data.get(selectedIndex).values[13] = "N";
				}
			}
		});
		noButton = (RadioButton) layout.findViewById(R.id.rdNo);
        noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (noButton.isChecked()) {
					data.get(selectedIndex).values[13] = "N";
				} else {
					data.get(selectedIndex).values[13] = "Y";
				}
			}
		});
		// Any value other than "Y", including null, preselects No.
		if ("Y".equals(data.get(selectedIndex).values[13])) {
			deployCheckBox.setChecked(true);
		} else {
			noButton.setChecked(true);
		}
		progressBar.setProgress(0);

        // check os version
		if (!WebAppUtils.isJellyBeanOrLater()) {
			deployCheckBox.setTextColor(Color.parseColor("#ffffff"));
			noButton.setTextColor(Color.parseColor("#ffffff"));
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(layout);

		alertDialogBuilder
		.setTitle(title)
		.setPositiveButton(dialogButtonBuild, new DialogInterface.OnClickListener() {
			// Left empty on purpose. The real handler is attached in onShow, because a button set
			// through the builder always dismisses the dialog, and Start must keep it open to show
			// progress.
			public void onClick(DialogInterface dialog,int id) {

			}
		})
		.setNegativeButton(dialogButtonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				data.get(selectedIndex).values[13] = tempDeploy;
				dialog.dismiss();
			}
		});
	    // Not cancelable, so the dialog can only close through Cancel or Stop.
	    alertDialogBuilder.setCancelable(false);

		dialog = alertDialogBuilder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				// getButton returns null until the dialog is shown, which is why the buttons are
				// wired up here.
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						layoutDeploy.setVisibility(View.GONE);
						// active must be true before loading starts, because the contents loop and
						// the final upload step both check it.
						active = true;
						b1.setVisibility(View.GONE);
						b.setText(getResources().getString(R.string.build_stop));
						// After Start, the same button becomes Stop. Cancel is hidden, so the
						// deploy flag is no longer reverted.
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
                                // Stop halts the server thread, increments threadNo and clears
                                // active. Loading that is still queued then quits at its next
                                // check of active and skips the upload.
                                serviceHolder.stop();
								threadNo++;
								active = false;
								dialog.dismiss();
								if (WebAppUtils.isJellyBeanOrLater()) {
									setProgressBarIndeterminateVisibility(false);
								}

								WebAppUtils.cancelNotification(Web2App.this);
							}
						});
						messageView.setText(getResources().getString(R.string.build_message11));

                        // A new build (index 1) first reconciles server ownership. If a server
                        // copy exists but belongs to another user, server_app_srno is reset to 0
                        // and the current user is recorded. If no server copy exists yet, only the
                        // user is recorded. A null stored user with a server copy changes nothing.
                        if (index == 1)
                        {
                            database.open();
                            String query = "Select server_app_srno, server_user_id From App Where app_srno = " + data.get(selectedIndex).values[0];
                            Cursor cursor = database.rawAppQuery(query);
                            if (cursor.getCount() > 0)
                            {
                                cursor.moveToFirst();

                                int serverAppSrno = cursor.getInt(0);
                                String userId = cursor.getString(1);

                                if (serverAppSrno > 0)
                                {
                                    // diff userid
                                    if (userId != null &&
                                            !userId.equals(userInfo.getUserId()))
                                    {
                                        String setQuery = "Update App Set server_app_srno = 0, "
                                                + "server_user_id = '" + String.valueOf(userInfo.getUserId()).replace("'", "''") + "' "
                                                + "Where app_srno = " + data.get(selectedIndex).values[0];
                                        database.execSql(setQuery);
                                    }
                                }
                                else
                                {
                                    String setQuery = "Update App Set server_user_id = '" + String.valueOf(userInfo.getUserId()).replace("'", "''") + "' "
                                                    + "Where app_srno = " + data.get(selectedIndex).values[0];
                                    database.execSql(setQuery);
                                }
                            }
                            cursor.close();
                            database.close();

                            loadAppData();
                        }
						else requestReBuild();

                        // Set right away. loadAppData runs 100 ms later and raises it to 10 only
                        // if the build is still active.
                        progressBar.setProgress(5);

                        String[] keys = new String[3];
                        keys[0] = "";
                        keys[1] = "";
                        keys[2] = "";

                        if (index == 1) keys[0] = "Build";
                        else keys[0] = "reBuild";

                        keys[1] = data.get(selectedIndex).values[1];
                        keys[2] = data.get(selectedIndex).values[2];

                        WebAppUtils.sendFabricEvent(Web2App.this, "Custom", keys);
					}
				});
			}
		});

		dialog.show();
	}

    /**
     * Copies the image of the given app setup into the Images folder.
     * @return path of the copied image, or null
     */
	private String copySetupImage(String setupName) {
		// setupName is placed inside quotes in the SQL, so it must not contain a single quote. The
		// callers here pass fixed names only.
		String query = "Select setup_value, setup_srno "
				+ "From App_Setup "
				+ "Where app_srno = " + data.get(selectedIndex).values[0] + " "
				+ "and setup_name = '" + setupName + "'";

		Cursor cursor = database.rawAppSettingQuery(query);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (cursor.getString(0) != null && !"".equals(cursor.getString(0)) && (new File(cursor.getString(0))).exists()) {
				String tmpFullFileName = cursor.getString(0);
				// The extension check is case-sensitive, and a path with no dot yields the whole
				// path as the extension. Only a lowercase "png" is copied as-is. Everything else
				// is decoded, rotated by its EXIF angle and re-saved at the configured quality.
				String tmpExt = tmpFullFileName.substring(tmpFullFileName.lastIndexOf(".")+1, tmpFullFileName.length());
				String tmpFileName = "tmp_" + WebAppUtils.getFileName(tmpFullFileName);

				// copy file to app data folder
				if ("png".equals(tmpExt)) {
					WebAppUtils.copyFileToImages(this, tmpFullFileName, tmpFileName);
					return WebAppUtils.getAppDataDirectory(this) + "/Images/" + tmpFileName;
				}
				int originWidth = WebAppUtils.getImageWidth(tmpFullFileName);
				int originHeight = WebAppUtils.getImageHeight(tmpFullFileName);

				// get orientation
				int degree = WebAppUtils.getExifRotation(tmpFullFileName);

				Bitmap bmp = WebAppUtils.rotateBitmap(WebAppUtils.decodeSampledFile(tmpFullFileName, originWidth, originHeight), degree);
				// The quality setting is parsed as an integer, so a non-numeric value throws
				// NumberFormatException.
				int imageQuality = Integer.valueOf(WebAppUtils.getImageQuality(this));
				if (bmp != null) {
					WebAppUtils.saveImage(this, tmpFileName, bmp, imageQuality);
					return WebAppUtils.getAppDataDirectory(this) + "/Images/" + tmpFileName;
				}
				// Null means no row, an empty or missing path, or a failed decode.
				return null;
			}
		}
		return null;
	}

    /**
     * Copies the app's images into the app data folder, collects the contents
     * and paragraph setup, then continues the build.
     */
    private void loadAppData()
	{
		// Temp images from an earlier build are deleted and both static lists are cleared before
		// reloading, so nothing from a previous app carries over.
		statusView.setText(getResources().getString(R.string.build_message2));
		WebAppUtils.deleteTempImages(Web2App.this, "images");
		aiItems.clear();
		items.clear();

		// run runnable, 0.1 delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				database.open();

				String query = ""; Cursor cursor;

				// Get app_icon
				iconFile = null;
				query = "Select app_icon "
					  + "From App "
					  + "Where app_srno = " + data.get(selectedIndex).values[0];
				cursor = database.rawAppQuery(query);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					if (cursor.getString(0) != null && !"".equals(cursor.getString(0)) && (new File(cursor.getString(0))).exists()) {
						int targetWidth = 0, targetHeight = 0;

						String tmpFullFileName = cursor.getString(0);
						String tmpExt = tmpFullFileName.substring(tmpFullFileName.lastIndexOf(".")+1, tmpFullFileName.length());
						String tmpFileName = "tmp_" + WebAppUtils.getFileName(tmpFullFileName);

						// copy icon to app data folder
						if ("png".equals(tmpExt)) {
							WebAppUtils.copyFileToImages(Web2App.this, tmpFullFileName, tmpFileName);
							iconFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + tmpFileName;
						} else {
							Bitmap bitmap; int degree;

							int originWidth = WebAppUtils.getImageWidth(tmpFullFileName);
							int originHeight = WebAppUtils.getImageHeight(tmpFullFileName);
							targetWidth = 192;
							// The icon is scaled to width 192 and proportional height. For a
							// 400x300 source, the height is 192*300/400 = 144. Integer division
							// happens before Math.round, and a zero source width throws
							// ArithmeticException.
							targetHeight = Math.round(targetWidth * originHeight / originWidth);
							if (targetHeight > 192) {
								targetWidth = Math.round(targetHeight * originHeight / originWidth);
								targetHeight = 192;
							}
							// get orientation
							degree = WebAppUtils.getExifRotation(tmpFullFileName);

							bitmap = Bitmap.createScaledBitmap(WebAppUtils.decodeSampledFile(tmpFullFileName, targetWidth, targetHeight), targetWidth, targetHeight, true);
							// rotate image
							bitmap = WebAppUtils.rotateBitmap(bitmap, degree);
							int imageQuality = Integer.valueOf(WebAppUtils.getImageQuality(Web2App.this));
							if (bitmap != null) {
								WebAppUtils.saveImage(Web2App.this, tmpFileName, bitmap, imageQuality);
								iconFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + tmpFileName;
							} else {
								iconFile = null;
							}
						}
					} else {
						// With no usable icon file, the bundled ic_basic drawable is decoded at
						// 72x72 and written as tmp_ic_basic.png.
						int resId = getResources().getIdentifier("ic_basic", "drawable", getPackageName());
						Bitmap bitmap = WebAppUtils.decodeSampledResource(getResources(), resId, 72, 72);

						File file = new File(WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/tmp_ic_basic.png");
						OutputStream outStream = null;
						try {
							outStream = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								if (outStream != null) {
									outStream.flush();
									outStream.close();
								}
							} catch (IOException ex) {
								WebAppUtils.logInfo("", ex.getMessage());
							}
						}
						iconFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/tmp_ic_basic.png";
					}
				}

				// Each field gets the local copy's path, or null when that setup has no usable
				// image.
				appId = copySetupImage("SPLASH");
				appName = copySetupImage("INTRO_BACK_IMAGE");
				appKey = copySetupImage("INTRO_BACK_IMAGE_ADD1");
				introBackAddFile2 = copySetupImage("INTRO_BACK_IMAGE_ADD2");
				iconUrl = copySetupImage("INTRO_PROFILE_IMAGE");
				lastUrl = copySetupImage("MENU_ALL_ICON");

				// get contents setup
				query = "Select setup_value, setup_order, setup_degree, setup_srno, app_srno, contents_srno "
						+ "From Contents_Setup "
						+ "Where app_srno = " + data.get(selectedIndex).values[0] + " "
						+ "and contents_srno = " + WebAppUtils.getContentsSrno(Web2App.this) + " "
						+ "order by setup_order";
				cursor = database.rawContentsSettingQuery(query);
				int quantity = cursor.getCount();

				// move cursor pointer
				cursor.moveToFirst();

				for (int i = 0; i < quantity; i++) {

					// Stopping ends the loop early and leaves aiItems partly filled.
					if (!active) break;

					ContentItem ad = new ContentItem();
					ad.priority = cursor.getInt(1);
					ad.setupSrno = cursor.getInt(3);
					ad.size = cursor.getInt(4);
					ad.contentsSrno = cursor.getInt(5);

					if (cursor.getString(0) != null && !"".equals(cursor.getString(0))) {
						// setup_value holds "!!"-separated parts: image or menu icon id, icon,
						// then an optional color and an optional app_srno. Missing optional parts
						// become "". For example, "a.png!!x" gives color "" and appSrno "".
						String[] temp = cursor.getString(0).split("!!");

						if (temp[0] != null && !"".equals(temp[0])) {
							ad.title = temp[0];
							ad.icon = temp[1];
                            if (temp.length > 2)    ad.color = temp[2];
                            else                    ad.color = "";
							if (temp.length > 3)	ad.appSrno = temp[3];
							else					ad.appSrno = "";

							// built-in drawable icon: save it as a local png
							boolean isDrawable = false;
							String localName = null;
							int resId = 0;
							// Menu icon ids are resolved as drawables. An id with no matching
							// drawable (resId 0) falls through to the file-path check below.
							if (WebAppUtils.isMenuIconId(ad.title)) {
								// get id
								resId = getResources().getIdentifier(ad.title, "drawable", getPackageName());
								if(resId != 0){
									Bitmap bitmap = WebAppUtils.decodeSampledResource(getResources(), resId, 72, 72);
									// The 1-based row number is added so entries with the same
									// source name do not overwrite each other. For example, the
									// third row with title menu_a becomes tmp_3_menu_a.png.
									localName = "tmp_"+(i+1)+"_"+ad.title + ".png";
									File file = new File(WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + localName);
									OutputStream outStream = null;
									try {
										outStream = new FileOutputStream(file);
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										try {
											if (outStream != null) {
												outStream.flush();
												outStream.close();
											}
										} catch (IOException ex) {
											WebAppUtils.logInfo("", ex.getMessage());
										}
									}
									isDrawable = true;
								}
							}
							// Built-in drawables are handled above, so only a real existing file
							// is copied or rescaled here.
							if (!isDrawable && (new File(temp[0])).exists()) {
								String tmpFullFileName = ad.title;
								int lastPos = tmpFullFileName.lastIndexOf(".");
								int length = tmpFullFileName.length();
								String tmpExt = tmpFullFileName.substring(lastPos+1, length);
								String tmpFileName = "tmp_"+(i+1)+"_"+WebAppUtils.getFileName(tmpFullFileName);
								localName = tmpFileName;

								// copy file to app data folder
								if ("png".equals(tmpExt)) {
									WebAppUtils.copyFileToImages(Web2App.this, tmpFullFileName, tmpFileName);
								} else {
									int originWidth = WebAppUtils.getImageWidth(tmpFullFileName);
									int originHeight = WebAppUtils.getImageHeight(tmpFullFileName);

									int targetWidth = 192;
									int targetHeight = Math.round(targetWidth * originHeight / originWidth);
									if (targetHeight > 192) {
										targetWidth = Math.round(targetHeight * originHeight / originWidth);
										targetHeight = 192;
									}
									Bitmap bmp = Bitmap.createScaledBitmap(WebAppUtils.decodeSampledFile(tmpFullFileName, targetWidth, targetHeight), targetWidth, targetHeight, true);
									int imageQuality = Integer.valueOf(WebAppUtils.getImageQuality(Web2App.this));
									WebAppUtils.saveImage(Web2App.this, tmpFileName, bmp, imageQuality);
								}
							}
							ad.name = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/"+localName;
						} else {
							ad.title = null;
							ad.name = null;
						}
					} else {
						ad.title = null;
						ad.name = null;
					}
					aiItems.add(ad);	// Save To Array

					cursor.moveToNext();
				}

				cursor.close();

				// Paragraphs of para_type 1 are excluded. Rows come ordered by page, then
				// paragraph, then setup order. This loop does not check active.
				query = "Select A.setup_srno, A.para_srno, A.pages_srno, A.app_srno, "
					+ "A.setup_type, A.setup_name, A.setup_value, A.setup_order "
					+ "From Para_Setup A, Paragraph B "
					+ "Where A.app_srno = B.app_srno and A.pages_srno = B.pages_srno and A.para_srno = B.para_srno "
					+ "and A.app_srno = " + data.get(selectedIndex).values[0] + " and B.para_type <> 1 "
					+ "order by A.pages_srno, A.para_srno, A.setup_order";

				cursor = database.rawQuery(query);
				quantity = cursor.getCount();

				// move cursor pointer
				cursor.moveToFirst();

				// Paragraph setup information
				for (int i = 0; i < quantity; i++) {
					PageItem ad = new PageItem();
					ad.code = cursor.getInt(0);
					ad.rank = cursor.getInt(1);
					ad.width = cursor.getInt(2);
					ad.height = cursor.getInt(3);
					ad.label = cursor.getString(4);
					ad.label2 = cursor.getString(5);
					ad.caption = cursor.getString(6);
					ad.posX = cursor.getInt(7);

					String localFile = null;
					if (cursor.getString(6) != null && !"".equals(cursor.getString(6)) && (new File(cursor.getString(6))).exists()) {
						String tmpFullFileName = cursor.getString(6);
						String tmpExt = tmpFullFileName.substring(tmpFullFileName.lastIndexOf(".")+1, tmpFullFileName.length());
						// Unlike the contents images, no row number is added here, so files with
						// the same name from different paragraphs share one copy.
						String tmpFileName = "tmp_" + WebAppUtils.getFileName(tmpFullFileName);

						// copy file to app data folder
						if ("png".equals(tmpExt)) {
							WebAppUtils.copyFileToImages(Web2App.this, tmpFullFileName, tmpFileName);
							localFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + tmpFileName;
						} else {
							int originWidth = WebAppUtils.getImageWidth(tmpFullFileName);
							int originHeight = WebAppUtils.getImageHeight(tmpFullFileName);

							// get orientation
							int degree = WebAppUtils.getExifRotation(tmpFullFileName);

							Bitmap bmp = WebAppUtils.decodeSampledFile(tmpFullFileName, originWidth, originHeight);
							bmp = WebAppUtils.rotateBitmap(bmp, degree);
							int imageQuality = Integer.valueOf(WebAppUtils.getImageQuality(Web2App.this));
							if (bmp != null) {
								WebAppUtils.saveImage(Web2App.this, tmpFileName, bmp, imageQuality);
								localFile = WebAppUtils.getAppDataDirectory(Web2App.this) + "/Images/" + tmpFileName;
							} else	localFile = null;
						}
					}
					ad.imageFile = localFile;
					items.add(ad);
					cursor.moveToNext();
				}

				cursor.close();

				database.close();

				// If Stop was pressed during loading, the progress and upload steps are skipped.
				if (active) {
					progressBar.setProgress(10);
					uploadAppInfo();
				}
			}
		}, 100);
	}
}
