package kr.co.belvano.web2app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.AccessToken;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.belvano.web2app.asp.MarketReg;
import kr.co.belvano.web2app.asp.MarketUpdate;
import kr.co.belvano.web2app.billing.AspRegOptions;
import kr.co.belvano.web2app.setting.Setting;
import kr.co.belvano.web2app.users.UserQuestion;
import kr.co.belvano.web2app.users.UserQuestion4App;
import kr.co.belvano.web2app.users.UserSession;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.ServerRequestThread;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.Wizard;
import org.apache.http.message.BasicNameValuePair;

/**
 * 기능 : 앱 목록을 보여준다.
 *
 */
public class Web2App extends Activity {

	private static ServerRequestThread serviceHolder;
	/**
	 * The list is static, so every instance of this activity shares one app list and one selection
	 * index.
	 */
	private static List<AppInfo> apps = new ArrayList<AppInfo>();
	private static AppListAdapter adapter;
	private PopupWindow popupWindow;
	private UserSession userInfo;
	private AccessToken accessToken;

	private static Web2AppDatabase database;

	private static int selectedIndex;

	private static AlertDialog dialog;
	private static AlertDialogs dialogHelper;

	private final int cancelCode;
	private final int codeStatus;
	private final int codeUpload;
	private final int codeRelease;

	Handler handler;

	private int retryCount;

	/**
	 * 기능 : 메뉴 팝업
	 *
	 * @param view
	 *        View
	 *
	 */
	public void showPopupMenu(View view) {

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int width = dm.widthPixels;
			int height = dm.heightPixels;

			View layout = View.inflate(this, R.layout.sub_popup, null);

			TextView tvMenuTitle = (TextView) layout.findViewById(R.id.tvMenuTitle);
			tvMenuTitle.setText(getResources().getString(R.string.menu1_title1)+ " [" + apps.get(selectedIndex).fields[1] + "]");
			tvMenuTitle.setSelected(true);

			Button btEdit = (Button) layout.findViewById(R.id.btEdit);
			btEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent2 = new Intent(Web2App.this, Wizard.class);
					intent2.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[0]));
					// pay_user is "N" only when fields[10] is not "Y" and fields[14] is empty.
					// This is the same test the share, announce and one-to-one handlers use for
					// use_market.
					intent2.putExtra("pay_user", (!"Y".equals(apps.get(selectedIndex).fields[10])&&"".equals(apps.get(selectedIndex).fields[14]))?"N":"Y");
					startActivityForResult(intent2,11);
					popupWindow.dismiss();
				}
			});

			Button btDelete = (Button) layout.findViewById(R.id.btDelete);
			btDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();

					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When fields[7] is "N", the delete happens only through the server
							// request and the local row is left as is. Server requests are keyed
							// by fields[5], while local SQL uses fields[0].
							if("N".equals(apps.get(selectedIndex).fields[7])){
								List<Object> task = new ArrayList<Object>();
								task.add(new BasicNameValuePair("url", "/app/deleteAppApk.ax"));
								task.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));

								// The task list carries "url" and "app_srno" pairs. The request is
								// sent through serviceHolder's handler, not run on this thread.
								Message message = Message.obtain();
								message.what = 202;
								message.obj = task;

								serviceHolder.handler.sendMessage(message);
							}else{
								database.open();	// 데이터베이스 오픈(Open)

								// fields[0] is inserted unquoted, so it is expected to be numeric,
								// as Long.valueOf in the edit handler also requires. The row is
								// marked 'delete' rather than removed.
								String sql = "Update App Set app_status = 'delete' Where app_srno = "+apps.get(selectedIndex).fields[0];

								database.execSql(sql);

								database.close();

								// 앱 삭제 시 서버에서도 apk삭제
								if("B".equals(apps.get(selectedIndex).fields[7])){
									List<Object> task = new ArrayList<Object>();
									task.add(new BasicNameValuePair("url", "/app/deleteAppApk.ax"));
									task.add(new BasicNameValuePair("app_srno", apps.get(selectedIndex).fields[5]));

									Message message = Message.obtain();
									message.what = 202;
									message.obj = task;

									serviceHolder.handler.sendMessage(message);
								}else{
									// Removing shifts every later entry down by one, so
									// selectedIndex now points at the next app, or past the end if
									// the last app was deleted.
									apps.remove(selectedIndex);
									adapter.replaceItems(apps);
								}
							}
						}
					};

					dialogHelper.showTwoButtonAlert(
							null,
							getResources().getString(R.string.alert_delete_main),
							null,
						    null,
							positiveListener);


				}
			});

			Button btPreview = (Button) layout.findViewById(R.id.btPreview);
			btPreview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();
					startSplash();
				}
			});

			Button btBuild = (Button) layout.findViewById(R.id.btBuild);
			btBuild.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();

					/*
					 *	외부 프로그램에서 해당 패키지의 빌드완료 여부 확인
					 */
					WebAppUtils.putPreference(Web2App.this, "pkg_"+apps.get(selectedIndex).fields[2], "Y");

					// Any fields[7] other than "N" runs the full pre-build check: login,
					// unknown-sources setting, required fields, then the installed-package check,
					// ending in showBuildDialog(1). "N" skips the required-field and icon checks
					// and ends in showBuildDialog(2).
					if(!"N".equals(apps.get(selectedIndex).fields[7])){
						if(!"Y".equals(userInfo.getIsLogin())&&!"Y".equals(userInfo.getAutoLogin())){
							Intent intent1 = new Intent(Web2App.this, Setting.class);
							startActivityForResult(intent1,10);
							WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_need_login));
						}else{
							boolean isInstallNonMarketApps;
							// Each branch reads the unknown-sources flag from the settings table
							// used on that API level. A missing value defaults to 0, which counts
							// as not allowed.
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE){
								isInstallNonMarketApps = Settings.System.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
								isInstallNonMarketApps = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							} else{
								isInstallNonMarketApps = android.provider.Settings.Global.getInt(getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							}

							if(!isInstallNonMarketApps){

								dialogHelper.showSimpleAlert(getResources().getString(R.string.alert_need_unknown_sopurces), (String)null,(String)null);
							}else{
								// 필수 입력 항목 체크
								database.open();
								String sql1 = "Select app_name, app_eng_name, market_class From App Where app_srno = "+ apps.get(selectedIndex).fields[0];
								Cursor cursor1 = database.rawAppQuery(sql1);
								String appName = null;
								String appEngName = null;
								String marketClass = null;

								if(cursor1.getCount() > 0){
									cursor1.moveToFirst();
									appName = cursor1.getString(0);
									appEngName = cursor1.getString(1);
									marketClass = cursor1.getString(2);
								}

								cursor1.close();

								// The menu count also depends on the current contents_srno from
								// WebAppUtils, not only on the app.
								String sql2 = "Select count(*) From Contents_Setup Where app_srno = "+ apps.get(selectedIndex).fields[0] + " and contents_srno = " + WebAppUtils.getContentsSrno(Web2App.this)+ " and setup_name = 'Menu'";
								Cursor cursor2 = database.rawAppQuery(sql2);
								int menuCnt = 0;
								if(cursor2.getCount() > 0){
									cursor2.moveToFirst();
									menuCnt = cursor2.getInt(0);
								}

								cursor2.close();

								String sql3 = "Select app_icon From App Where app_srno = "+ apps.get(selectedIndex).fields[0];
								Cursor cursor3 = database.rawAppQuery(sql3);
								String prevImg = null;
								if(cursor3.getCount() > 0){
									cursor3.moveToFirst();
									// The icon counts only when the stored path is non-empty and
									// the file still exists. Otherwise the build is refused with
									// error_message18.
									if(cursor3.getString(0) != null && !"".equals(cursor3.getString(0))&& new File(cursor3.getString(0)).exists()){
										prevImg = cursor3.getString(0);
									}
								}
								cursor3.close();

								database.close();

								String errMsg = null;
								String[] classList = getResources().getStringArray(R.array.market_class);
								boolean rezApk = false;


								// Checks run in a fixed order (name, English name, market class,
								// menu count), and only the first failure's message is shown.
								if(appName != null&&!"".equals(appName)){
									if(appEngName != null&&!"".equals(appEngName)){
											// The market class must be non-null, non-empty and
											// different from the first entry of
											// R.array.market_class.
											if(marketClass != null && !classList[0].equals(marketClass) && !"".equals(marketClass)){
												// At least one 'Menu' row in Contents_Setup for this
												// app and the current contents_srno is required.
												if(menuCnt<1){
													errMsg = getResources().getString(R.string.error_message9);
												}
											}else{
												errMsg = getResources().getString(R.string.error_message12);
											}
									}else{
										errMsg = getResources().getString(R.string.error_message8);
									}
								}else{
									errMsg = getResources().getString(R.string.error_message7);
								}

								if(errMsg != null && !"".equals(errMsg)){
									dialogHelper.showSimpleAlert(errMsg, (String)null, (String)null);
								}else{
									if(prevImg != null){

										PackageManager packageManager = Web2App.this.getPackageManager();
										try {
											// The compound assignment leaves only the debuggable
											// bit in the returned flags, so rezApk is true just
											// when an installed package named fields[2] carries
											// that bit. A package that is not installed throws
											// NameNotFoundException and goes straight to
											// showBuildDialog(1).
											rezApk = (packageManager.getApplicationInfo(apps.get(selectedIndex).fields[2], 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;

											if(rezApk){

												DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {

														Intent intent = new Intent(Intent.ACTION_DELETE);
														intent.setData(Uri.parse("package:" + apps.get(selectedIndex).fields[2]));
														startActivity(intent);
													}
												};

												dialogHelper.showTwoButtonAlert(
														null,
														getResources().getString(R.string.alert_unsigned_package),
														null,
													    null,
														positiveListener);

											}else{

												String packageSignCert = getCertificateSubject(apps.get(selectedIndex).fields[2]);

												// The uninstall prompt appears only when fields[10]
												// is "Y" or fields[14] is non-empty, and the
												// installed package's certificate subject is
												// anything other than "CN=.". Otherwise the build
												// dialog opens directly.
												if (("Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14]))&&!"CN=.".equals(packageSignCert)){

													DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {

															Intent intent = new Intent(Intent.ACTION_DELETE);
															intent.setData(Uri.parse("package:" + apps.get(selectedIndex).fields[2]));
															startActivity(intent);
														}
													};

													dialogHelper.showTwoButtonAlert(
															null,
															getResources().getString(R.string.alert_signed_package),
															null,
														    null,
															positiveListener);

												}else {
													showBuildDialog(1);
												}
											}

									 	} catch (NameNotFoundException e) {
											e.printStackTrace();
											showBuildDialog(1);
										}
									}else{
										String errMsg1 = getResources().getString(R.string.error_message18);
										dialogHelper.showSimpleAlert(errMsg1, (String)null, (String)null);
									}
								}
							}
						}
					}else{
						if(!"Y".equals(userInfo.getIsLogin())&&!"Y".equals(userInfo.getAutoLogin())){
							Intent intent1 = new Intent(Web2App.this, Setting.class);
							startActivityForResult(intent1,10);
							WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_need_login));
						}else{
							boolean isInstallNonMarketApps;
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE){
								isInstallNonMarketApps = Settings.System.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
								isInstallNonMarketApps = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							} else{
								isInstallNonMarketApps = android.provider.Settings.Global.getInt(getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0) == 1; //DB에서 읽어오기
							}

							if(!isInstallNonMarketApps){

								dialogHelper.showSimpleAlert(getResources().getString(R.string.alert_need_unknown_sopurces), (String)null,(String)null);
							}else{
								PackageManager packageManager = Web2App.this.getPackageManager();
								try {
									boolean rezApk = (packageManager.getApplicationInfo(apps.get(selectedIndex).fields[2], 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;

									if(rezApk){
										DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												Intent intent = new Intent(Intent.ACTION_DELETE);
												intent.setData(Uri.parse("package:" + apps.get(selectedIndex).fields[2]));
												startActivity(intent);
											}
										};

										dialogHelper.showTwoButtonAlert(
												null,
												getResources().getString(R.string.alert_unsigned_package),
												null,
											    null,
												positiveListener);

									}else{
										String packageSignCert = getCertificateSubject(apps.get(selectedIndex).fields[2]);

										if (("Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14]))
												&&!"CN=.".equals(packageSignCert)){

											DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

													Intent intent = new Intent(Intent.ACTION_DELETE);
													intent.setData(Uri.parse("package:" + apps.get(selectedIndex).fields[2]));
													startActivity(intent);
												}
											};

											dialogHelper.showTwoButtonAlert(
													null,
													getResources().getString(R.string.alert_signed_package),
													null,
												    null,
													positiveListener);

										}else {
											showBuildDialog(2);
										}
									}
							 	} catch (NameNotFoundException e) {
									e.printStackTrace();
									showBuildDialog(2);
								}
							}
						}
					}
				}
			});

			Button btShare = (Button) layout.findViewById(R.id.btShare);
			btShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();

					// The APK name is the package plus "_" plus fields[6], for example
					// "com.sample.app" and "3" give "com.sample.app_3.apk" under the app data
					// directory's apk folder.
					String apkFileName = apps.get(selectedIndex).fields[2]+"_"+apps.get(selectedIndex).fields[6]+".apk";
					String apkFileDir = WebAppUtils.getAppDataDirectory(Web2App.this) + "/apk";
					final String apkFilePath = apkFileDir + "/" + apkFileName;
					final String appLink = apps.get(selectedIndex).fields[12];


					OnClickListener copyListener = new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// fields[12] may hold null or the literal text "null". Both mean no
							// link has been created yet.
							if(appLink != null && !"null".equals(appLink)){


								final List<String> titles = new ArrayList<String>();
								final List<Drawable> icons = new ArrayList<Drawable>();
								final List<String> actPakages = new ArrayList<String>();
								final List<String> actClasses = new ArrayList<String>();

								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
						        // Only activities that accept plain-text ACTION_SEND with the
						        // default category are listed.
						        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

								PackageManager packageManager = Web2App.this.getPackageManager();

								titles.add("Copy to Clipboard");
								icons.add(getResources().getDrawable(R.drawable.ic_copy));

						        for (int i = 0; i < resInfo.size(); i++) {
						        	titles.add(resInfo.get(i).loadLabel(packageManager).toString());
									icons.add(resInfo.get(i).loadIcon(packageManager));

						        	actPakages.add(resInfo.get(i).activityInfo.applicationInfo.packageName);
						        	actClasses.add(resInfo.get(i).activityInfo.name);
						        }

						        ArrayAdapter<String> adapter =
							        		new ArrayAdapter<String>(Web2App.this, R.layout.list_share,titles){
								        		// This is a view-holder: an inflated row keeps its
								        		// child views in its tag, so recycled rows skip
								        		// findViewById.
								        		ShareRowHolder holder = null;
									                @Override
									                public View getView(int position, View convertView, ViewGroup parent) {
									                	LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

									                	if(convertView == null){

									                		convertView = inflater.inflate(R.layout.list_share, null);

									                		holder = new ShareRowHolder();
									                        holder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
									                        holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

									                        convertView.setTag(holder);
									                	}else{
									                		holder = (ShareRowHolder) convertView.getTag();
									                	}

									                	holder.title.setText(titles.get(position));
									                	 holder.icon.setImageDrawable(icons.get(position));

									                    return convertView;
									                }

									                class ShareRowHolder {
									                    ImageView icon;
									                    TextView title;
									                }
								        };

								AlertDialog.Builder builder = new AlertDialog.Builder(Web2App.this);
								builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) {

								    	// Slot 0 receives the share target and slots 1 and 3
								    	// receive the app name and package, while slot 2 stays
								    	// empty.
								    	String[] extraInfo = {"", "","",""};

								    	// Row 0 of the chooser is the fixed clipboard entry. Row i
								    	// for i ≥ 1 maps to the share target at index i-1 in
								    	// actPakages and actClasses.
								    	if(item==0){
								    		String appLink = "http://www.apps.example/download.do?package_name="+apps.get(selectedIndex).fields[2];
									        String message = appLink + "\n\n powered by Web2App ( https://play.google.com/store/apps/details?id=com.example.webapp )";

									        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
									        ClipData clip = ClipData.newPlainText("Title", message);
									        clipboard.setPrimaryClip(clip);
									        WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_copy_clipboard));
									        extraInfo[0] = "Clipboard";
								    	}else{
								    		String appLink = "[" + apps.get(selectedIndex).fields[1] + "] " + getResources().getString(R.string.app_install)+": \nhttp://www.apps.example/download.do?package_name="+apps.get(selectedIndex).fields[2];
									        String message = appLink + "\n\n powered by Web2App ( https://play.google.com/store/apps/details?id=com.example.webapp )";

									        Intent intent = new Intent(Intent.ACTION_SEND);
									        // An explicit component sends the text straight to the
									        // chosen app without the system chooser.
									        intent.setComponent(new ComponentName(actPakages.get(item-1), actClasses.get(item-1)));
									        intent.putExtra(Intent.EXTRA_TEXT, message);
									        intent.setType("text/plain");
									        startActivity(intent);
									        extraInfo[0] = actPakages.get(item-1);
								    	}

								        // Here dialog is the chooser passed to this callback. The
								        // next line closes the separate share dialog held in the
								        // static field.
								        dialog.dismiss();
										Web2App.dialog.dismiss();

								        extraInfo[1] = apps.get(selectedIndex).fields[1];
										extraInfo[3] = apps.get(selectedIndex).fields[2];
										WebAppUtils.sendFabricEvent(Web2App.this, "Share", extraInfo);

								    }
								});
								builder.create().show();

							}else{
								WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_not_create_link));
							}
						}
					};

					OnClickListener facebookListener = new OnClickListener() {
						@Override
						public void onClick(View v) {

							Web2App.dialog.dismiss();

							accessToken = AccessToken.getCurrentAccessToken();
							// Sharing needs a current access token. Without one only a toast is
							// shown and nothing is sent.
							if (accessToken != null){
								String[] appInfo = {apps.get(selectedIndex).fields[1],apps.get(selectedIndex).fields[21],
										apps.get(selectedIndex).fields[7],apps.get(selectedIndex).fields[12],
										apps.get(selectedIndex).fields[20],apps.get(selectedIndex).fields[4]};
								shareToFacebook(appInfo);

								String[] extraInfo = {"Facebook", "","",""};

								extraInfo[1] = apps.get(selectedIndex).fields[1];
								extraInfo[3] = apps.get(selectedIndex).fields[2];
								WebAppUtils.sendFabricEvent(Web2App.this, "Share", extraInfo);
							} else
								WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.build_message19));
						}
					};

					dialog = dialogHelper.showShareDialog(apkFilePath, appLink, copyListener, facebookListener);
				}
			});

			Button btRequest = (Button) layout.findViewById(R.id.btRequest);
			btRequest.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();
					// Unlike the build handler, this checks only getIsLogin, so auto-login alone
					// does not open the question screen.
					if(!"Y".equals(userInfo.getIsLogin())){
				        Intent intent = new Intent(Web2App.this, Setting.class);
						startActivityForResult(intent,10);
				        WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_need_login));
					}else{
				        Intent intent = new Intent(Web2App.this, UserQuestion.class);
				        intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
						startActivity(intent);
					}
				}
			});

			final Button btRemovead = (Button) layout.findViewById(R.id.btRemovead);
			btRemovead.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();
					// A second ad-removal order is refused when fields[9] or fields[10] is already
					// "Y".
					if("Y".equals(apps.get(selectedIndex).fields[9])||"Y".equals(apps.get(selectedIndex).fields[10])){
						dialogHelper.showSimpleAlert(getResources().getString(R.string.alert_order_already), (String)null,(String)null);

					}else{
				        Intent intent = new Intent(Web2App.this, AspRegOptions.class);
				        intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
				        intent.putExtra("pay_option", "am_wa_02"); // 광고 제거
						startActivityForResult(intent,13);
					}
				}
			});

			Button btAnnounce = (Button) layout.findViewById(R.id.btAnnounce);
			btAnnounce.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();

					Intent intent = new Intent(Web2App.this, NotificationList.class);
					intent.putExtra("package_name", apps.get(selectedIndex).fields[2]);
					if("Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14])){
						intent.putExtra("use_market", "Y");
					}else{
						intent.putExtra("use_market", "N");
					}
					startActivity(intent);
				}
			});

			final Button btApkSign = (Button) layout.findViewById(R.id.btApkSign);
			btApkSign.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();
					// A signing order is refused only when fields[10] is already "Y".
					if("Y".equals(apps.get(selectedIndex).fields[10])){
						dialogHelper.showSimpleAlert(getResources().getString(R.string.alert_order_already), (String)null,(String)null);

					}else{
						Intent intent = new Intent(Web2App.this, AspRegOptions.class);
						intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
						intent.putExtra("pay_option", "am_wa_03"); // APK 싸인
						startActivityForResult(intent,14);
					}

				}
			});

			final Button btMarket = (Button) layout.findViewById(R.id.btMarket);
			btMarket.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();

					Intent intent = new Intent(Web2App.this, MarketReg.class);
					intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
					startActivityForResult(intent,17);
				}
			});

			Button btDownload = (Button) layout.findViewById(R.id.btDownload);
			btDownload.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();

					final String packageName = apps.get(selectedIndex).fields[2];
					// This must produce the same path as the share handler, because both look for
					// the same locally stored APK.
					String apkFileName = packageName+"_"+apps.get(selectedIndex).fields[6]+".apk";
					String apkDir = WebAppUtils.getAppDataDirectory(Web2App.this) + "/apk";
					final String apkPath = apkDir + "/" + apkFileName;


					File apkFile = new File(apkPath);

					// With a local APK the user can install or launch it. Without one, a
					// confirmation starts a download from the build server into apkPath.
					if(apkFile.exists()){

						OnClickListener openListener = new OnClickListener() {
							@Override
							public void onClick(View v) {

								File file = new File(apkPath);
								if (!file.exists()) {
									WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_no_apk_file));
								} else {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
										startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}

									// The dialog closes even if starting the installer threw, but
									// it stays open when the file has vanished.
									dialog.dismiss();
								}
							}
						};

						OnClickListener launchListener = new OnClickListener() {
							@Override
							public void onClick(View v) {

								// GET_UNINSTALLED_PACKAGES also lists packages removed with their
								// data kept, so a match here does not by itself prove the app is
								// installed.
								List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
								for (ApplicationInfo applicationInfo : packages) {
									if(packageName.equals(applicationInfo.packageName)){
										Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
										startActivity(intent);
										 dialog.dismiss();
										return;
									}
								}
								WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_not_inatll));
								 dialog.dismiss();
							}
						};

						dialog = dialogHelper.showDownloadDialog(apkPath, openListener,launchListener);
					}else{

						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The remote path is the base URL plus "/app_build/work" plus
								// fields[11].
								String usrDir = WebAppUtils.getBaseUrl(Web2App.this) + "/app_build/work" + apps.get(selectedIndex).fields[11];

								String saveName = apkPath;

								if(usrDir == null || "".equals(usrDir) || saveName == null || "".equals(saveName)){
									return;
								}

								downloadApkFile(usrDir,saveName, false);
							}
						};

						String message = getResources().getString(R.string.alert_download_apk, apkPath);

						dialogHelper.showTwoButtonAlert(
								null,
								message,
								null,
							    null,
								positiveListener);
					}

				}
			});

			Button btIphoneApp = (Button) layout.findViewById(R.id.btIphoneApp);
			btIphoneApp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();

					final String language = getResources().getConfiguration().locale.getLanguage();

					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 한국어 일때 전화 연결
							if(language.indexOf("ko")==0){

								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0000-0000"));
								startActivity(intent);
							}else{ // 문의 메일

								Uri uri = Uri.parse("mailto:support@mail.example");
								Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
								startActivity(intent);
							}

							dialog.dismiss();
						}
					};

					dialogHelper.showTwoButtonAlert(
							"iPhone App",
							getResources().getString(R.string.iphone_app_message),
							getResources().getString(R.string.go_action),
							getResources().getString(R.string.commit),
							positiveListener);
				}
			});

			Button btOne2one = (Button) layout.findViewById(R.id.btOne2one);
			btOne2one.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();

					// The broadcast and the question screen are reached only when the built
					// package is installed on this device. The broadcast action is built from the
					// package name.
					if(WebAppUtils.isPackageInstalled(Web2App.this, apps.get(selectedIndex).fields[2])){
						String action = "android."+apps.get(selectedIndex).fields[2]+".receiver1";
				        Intent intent = new Intent(action);
				        intent.putExtra("Group", "AppAdmin");
				        sendBroadcast(intent);

				        Intent intent2 = new Intent(Web2App.this, UserQuestion4App.class);
				        intent2.putExtra("package_name", apps.get(selectedIndex).fields[2]);

				        if("Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14])){
				        	intent2.putExtra("use_market", "Y");
						}else{
							intent2.putExtra("use_market", "N");
						}


						startActivity(intent2);
					}else{
						WebAppUtils.showToast(Web2App.this, getResources().getString(R.string.alert_install_app));
					}
				}
			});

			// 마켓 버전 관리
			Button btUpdate = (Button) layout.findViewById(R.id.btUpdate);
			btUpdate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					popupWindow.dismiss();
					Intent intent = new Intent(Web2App.this, MarketUpdate.class);
					intent.putExtra("app_srno", Long.valueOf(apps.get(selectedIndex).fields[5]));
					startActivityForResult(intent,18);
				}
			});

			// Button states depend on fields[7]: "N" disables edit and preview and relabels build
			// as rebuild, "Y" disables most actions, and any other value disables only the update
			// button when fields[14] is empty.
			if(!"N".equals(apps.get(selectedIndex).fields[7])){
				btEdit.setVisibility(View.VISIBLE);

				btBuild.setText(getResources().getString(R.string.menu1_build));
			}else{
				Drawable icon1_dis = getResources().getDrawable(R.drawable.ic_edit_dis);
				icon1_dis.setBounds( 0, 0, icon1_dis.getIntrinsicWidth(), icon1_dis.getIntrinsicHeight());
				btEdit.setCompoundDrawables(icon1_dis, null, null, null);
				btEdit.setEnabled(false);

				Drawable icon5_dis = getResources().getDrawable(R.drawable.ic_preview_dis);
				icon5_dis.setBounds( 0, 0, icon5_dis.getIntrinsicWidth(), icon5_dis.getIntrinsicHeight());
				btPreview.setCompoundDrawables(icon5_dis, null, null, null);
				btPreview.setEnabled(false);

				btBuild.setText(getResources().getString(R.string.menu1_rebuild));
			}

			// 광고 제거

			if("Y".equals(apps.get(selectedIndex).fields[9])||"Y".equals(apps.get(selectedIndex).fields[10])||!"".equals(apps.get(selectedIndex).fields[14])){
				Drawable icon = getResources().getDrawable(R.drawable.ic_removead_com);
				icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				btRemovead.setCompoundDrawables(icon, null, null, null);
				btRemovead.setTextColor(Color.parseColor("#33B5E5"));
			}

			// APK 싸인
			if("Y".equals(apps.get(selectedIndex).fields[10])){
				Drawable icon = getResources().getDrawable(R.drawable.ic_apksign_com);
				icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				btApkSign.setCompoundDrawables(icon, null, null, null);
				btApkSign.setTextColor(Color.parseColor("#33B5E5"));
			}

			// 마켓
			if(!"".equals(apps.get(selectedIndex).fields[14])){
				Drawable icon = getResources().getDrawable(R.drawable.ic_market_com);
				icon.setBounds( 0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				btMarket.setCompoundDrawables(icon, null, null, null);
				btMarket.setTextColor(Color.parseColor("#33B5E5"));
			}

			if("Y".equals(apps.get(selectedIndex).fields[7])){
				Drawable icon2_dis = getResources().getDrawable(R.drawable.ic_share_dis);
				icon2_dis.setBounds( 0, 0, icon2_dis.getIntrinsicWidth(), icon2_dis.getIntrinsicHeight());
				btShare.setCompoundDrawables(icon2_dis, null, null, null);
				btShare.setEnabled(false);

				Drawable icon6_dis = getResources().getDrawable(R.drawable.ic_removead_dis);
				icon6_dis.setBounds( 0, 0, icon6_dis.getIntrinsicWidth(), icon6_dis.getIntrinsicHeight());
				btRemovead.setCompoundDrawables(icon6_dis, null, null, null);
				btRemovead.setEnabled(false);

				Drawable icon7_dis = getResources().getDrawable(R.drawable.ic_announce_dis);
				icon7_dis.setBounds( 0, 0, icon7_dis.getIntrinsicWidth(), icon7_dis.getIntrinsicHeight());
				btAnnounce.setCompoundDrawables(icon7_dis, null, null, null);
				btAnnounce.setEnabled(false);

				Drawable iconApkDis = getResources().getDrawable(R.drawable.ic_apksign_dis);
				iconApkDis.setBounds( 0, 0, iconApkDis.getIntrinsicWidth(), iconApkDis.getIntrinsicHeight());
				btApkSign.setCompoundDrawables(iconApkDis, null, null, null);
				btApkSign.setEnabled(false);

				Drawable iconMarketDis = getResources().getDrawable(R.drawable.ic_market_dis);
				iconMarketDis.setBounds( 0, 0, iconMarketDis.getIntrinsicWidth(), iconMarketDis.getIntrinsicHeight());
				btMarket.setCompoundDrawables(iconMarketDis, null, null, null);
				btMarket.setEnabled(false);

				Drawable iconUpdateDis = getResources().getDrawable(R.drawable.ic_market_dis);
				iconUpdateDis.setBounds( 0, 0, iconUpdateDis.getIntrinsicWidth(), iconUpdateDis.getIntrinsicHeight());
				btUpdate.setCompoundDrawables(iconUpdateDis, null, null, null);
				btUpdate.setEnabled(false);

				Drawable icon8_dis = getResources().getDrawable(R.drawable.ic_apkdown_dis);
				icon8_dis.setBounds( 0, 0, icon8_dis.getIntrinsicWidth(), icon8_dis.getIntrinsicHeight());
				btDownload.setCompoundDrawables(icon8_dis, null, null, null);
				btDownload.setEnabled(false);

				Drawable icon9_dis = getResources().getDrawable(R.drawable.ic_phone_dis);
				icon9_dis.setBounds( 0, 0, icon9_dis.getIntrinsicWidth(), icon9_dis.getIntrinsicHeight());
				btIphoneApp.setCompoundDrawables(icon9_dis, null, null, null);
				btIphoneApp.setEnabled(false);

				Drawable icon10_dis = getResources().getDrawable(R.drawable.ic_one2one_dis);
				icon10_dis.setBounds( 0, 0, icon10_dis.getIntrinsicWidth(), icon10_dis.getIntrinsicHeight());
				btOne2one.setCompoundDrawables(icon10_dis, null, null, null);
				btOne2one.setEnabled(false);
			}else{
				if("".equals(apps.get(selectedIndex).fields[14])){
					Drawable iconMarketDis = getResources().getDrawable(R.drawable.ic_market_dis);
					iconMarketDis.setBounds( 0, 0, iconMarketDis.getIntrinsicWidth(), iconMarketDis.getIntrinsicHeight());
					btUpdate.setCompoundDrawables(iconMarketDis, null, null, null);
					btUpdate.setEnabled(false);
					btUpdate.setTextColor(Color.parseColor("#7d7d7d"));
				}
			}


			// The popup fills the whole display and is focusable, so it takes key and touch input
			// until dismissed.
			popupWindow = new PopupWindow(layout, width, height, true);
			popupWindow.setOutsideTouchable(true);

			// A non-null background lets the popup be dismissed by an outside touch or the back
			// key on older platforms.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			// -1 selects the platform's default popup animation, while 0 would disable animation.
			popupWindow.setAnimationStyle(-1);

			ViewGroup vg = (ViewGroup) Web2App.this.findViewById(
					android.R.id.content).getRootView();
			popupWindow.showAtLocation(vg, Gravity.CENTER, 0, 0);
	}


	/**
	 * This is one app row of the list. Its natural order is newest date first, taken from
	 * fields[3].
	 */
	class AppInfo implements Comparable {

		/**
		 * There are 22 slots, indexed 0–21, filled by position. Handlers read indices up to 21.
		 */
		String[] fields = new String[22];

		@Override
		public int compareTo(Object other) {
			return compareByDate((AppInfo) other);
		}

		// 날짜(fields[3])가 최근인 항목이 앞에 오도록 비교
		public int compareByDate(AppInfo other) {
		      Date date1 = null;
		      Date date2 = null;

		      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

		      try {
		         date1 = formatter.parse(fields[3]);
		         date2 = formatter.parse(other.fields[3]);
		      } catch (java.text.ParseException e){
		         e.printStackTrace();
		      }

		      // The parse pattern is yyyyMMddHHmmss, so fields[3] must be exactly 14 digits, year
		      // first.
		      int rez = date1.compareTo(date2);

		      // The sign is inverted so that newer dates sort first. A later fields[3] gives rez >
		      // 0 and returns -1.
		      return (rez>0) ? -1 : (rez<0)? 1:0;
		}

	}

	/**
	 * These items sort ascending by priority, and equal priorities compare as 0.
	 */
	class ContentItem implements Comparable	{
		String name;
		String title;
		String icon;
		String color;
		String appSrno;
		int priority;		// 정렬 순서
		int setupSrno;
		int contentsSrno;
		int size;

		@Override
		public int compareTo(Object other) {
			return compareOrder((ContentItem) other);
		}

		public int compareOrder(ContentItem other) {
			return (priority< other.priority) ? -1 : (priority> other.priority)? 1:0;
		}
	}


	/**
	 * These items sort ascending by rank.
	 */
	class PageItem implements Comparable	{

		String caption;
		String code;
		String label;
		int rank;
		int width;
		int height;
		int posX;
		int posY;
		String label2;


		@Override
		public int compareTo(Object other) {
			return compareRank((PageItem) other);
		}

		public int compareRank(PageItem other) {
			return (rank< other.rank) ? -1 : (rank> other.rank)? 1:0;
		}
	}

	class StringPair {

		String[] values = new String[2];

	}

	/**
	 * These entries sort ascending by order.
	 */
	class SortableEntry implements Comparable	{

		String name;
		String value;
		int order;
		int count;
		String extra;

		@Override
		public int compareTo(Object other) {
			return compareOrder((SortableEntry) other);
		}

		public int compareOrder(SortableEntry other) {
			return (order< other.order) ? -1 : (order> other.order)? 1:0;
		}
	}

}
