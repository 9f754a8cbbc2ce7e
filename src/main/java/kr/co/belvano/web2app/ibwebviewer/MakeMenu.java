/*
 * Edits the bottom menu bar of one app, keyed by the app_srno extra, and stores it in the local
 * database. onCreate builds the views and posts a "run" message to the handler. A worker thread
 * then parses the Contents_Setup rows into loadedItems, and reloadRunnable moves them into
 * menuItems on the main thread and sets menusLoaded. The list adapter and the preview button row
 * both draw menuItems. Every add, modify, delete or drag edit changes that list, then calls
 * refreshMenuButtons and notifyDataSetChanged, and saveMenus rewrites all menu rows as
 * "icon!!key!!type!!link" strings. Image picking, cropping and page editing come back through
 * onActivityResult.
 */
package kr.co.belvano.web2app.ibwebviewer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.belvano.web2app.R;
import kr.co.belvano.web2app.pages.NewPage;
import kr.co.belvano.web2app.util.AlertDialogs;
import kr.co.belvano.web2app.util.Web2AppDatabase;
import kr.co.belvano.web2app.util.WebAppUtils;
import kr.co.belvano.web2app.wizard.WizardDialogBuilder;

/**
 * One screen per app: appSrno picks the rows, and the current contents number from WebAppUtils
 * further narrows Contents_Setup reads and writes.
 */
public class MakeMenu extends Activity {
	/**
	 * The adapter receives this same list object, so it is only changed in place (clear, addAll,
	 * remove, sort), never replaced.
	 */
	private List<MenuItem2> menuItems = new ArrayList<>();
	
	/**
	 * The database is opened and closed around each group of statements; getAppSetting and the
	 * query helpers expect the caller to have opened it.
	 */
	private Web2AppDatabase db;
	private AlertDialogs alertHelper;
	private WizardDialogBuilder wizardDialog;
	/**
	 * Holds the wizard dialog currently on screen, whether for a modify or an add, so its
	 * listeners can dismiss it and read its buttons.
	 */
	private AlertDialog dialog;
	
	private ListView listView;
	private MenuAdapter adapter;
	private LinearLayout menuLayout;
	
	/**
	 * imagePath is set when a picked image returns and is read again when the crop result arrives,
	 * so it links the two results.
	 */
	private Uri imageUri;
	private String imagePath;
	
	/**
	 * Request codes are matched in onActivityResult; each one starts a different step of the icon
	 * or page flow.
	 */
	private static final int REQUEST_PICK_IMAGE = 	11;
	private static final int REQUEST_CROP_IMAGE = 	14;
	private static final int REQUEST_PAGE = 		17;
	
	/**
	 * Defaults to 0 when the extra is missing; every SQL statement here filters on it.
	 */
	private long appSrno;
	private String payUser;
	
	/**
	 * Worked out by refreshMenuButtons and then read by addMenuButton for each button, so it must
	 * be computed before the buttons are built.
	 */
	private boolean showIcons;
	/**
	 * Captured when the image pick starts and read when the crop returns, to choose the rounding
	 * applied to the saved icon.
	 */
	private String iconShape;
	
	/**
	 * Static, so each onCreate replaces it; it is created on the main thread, so its messages and
	 * posted runnables run there.
	 */
	private static Handler handler;
	/**
	 * Index of the row whose page editor was opened; the REQUEST_PAGE result writes the new page
	 * number into that row.
	 */
	private int editPosition;
	/**
	 * Written by the worker thread in loadMenuData and read on the main thread by reloadRunnable.
	 */
	private List<MenuItem2> loadedItems;
	/**
	 * Stays false until the loaded rows reach menuItems, so saveMenus cannot overwrite stored
	 * menus with an empty list.
	 */
	private boolean menusLoaded;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; newer devices get the action
		// bar, older ones no title and the layout's own title bar.
		if(WebAppUtils.isJellyBeanOrLater()) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.ib_webviewer);
		
		db = new Web2AppDatabase(this);
		alertHelper = new AlertDialogs(this);
		wizardDialog = new WizardDialogBuilder(this);
		
		Intent intent = getIntent();
		appSrno = intent.getLongExtra("app_srno", 0);
		payUser = intent.getStringExtra("pay_user");
		
		// setupViews needs db and the dialog helpers created above, and the handler must exist
		// before sendRunMessage uses it.
		setupViews();
		
		createHandler();
		sendRunMessage();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves and finishes but still falls through to the default key handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			saveMenus(true);
			finishWithResult();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(WebAppUtils.isJellyBeanOrLater()) {
			// Item ids 101 and 102 are matched in onOptionsItemSelected; on older devices the
			// ibSave and ibAdd buttons do the same jobs.
			MenuItem save = menu.add(Menu.NONE, 101, Menu.FIRST, getResources().getString(R.string.new_page_save));
			save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			save.setIcon(R.drawable.ic_save);
			
			MenuItem add = menu.add(Menu.NONE, 102, Menu.FIRST, getResources().getString(R.string.new_page_add));
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			add.setIcon(R.drawable.ic_menu_add);
			
			ActionBar ab = getActionBar();
			ab.setIcon(R.drawable.action_settings);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The action bar's up arrow acts like back: save, then finish with RESULT_OK.
	    case android.R.id.home:
	    	saveMenus(true);
	    	finishWithResult();
	    	break;
	    case 101:
	    	saveMenus(true);
	    	break;
	    case 102:
	    	addMenu();
	    	break;
	    }
	    
	    return true;
	}
	
	/**
	 * Wires every control on the screen and creates the adapter. The three row listeners read the
	 * row position from the clicked view's tag, which must be an Integer.
	 */
	public void setupViews() {
		LinearLayout titleView = (LinearLayout) findViewById(R.id.layoutTitle);
		
		// The in-layout title bar with the logo, up, add and save controls shows only where there
		// is no action bar.
		if(!WebAppUtils.isJellyBeanOrLater()) {
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}
		
		// The app's bar background color must be a string Color.parseColor accepts, such as
		// "#RRGGBB"; an empty value makes it throw.
		db.open();
		String menuBgColor 		= getAppSetting("LINE_MENU_BG_COLOR");
		db.close();
		
		menuLayout = (LinearLayout) findViewById(R.id.layoutMenu);
		menuLayout.setBackgroundColor(Color.parseColor(menuBgColor));
		
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		ivLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveMenus(true);
				finishWithResult();
			}
		});
		
		ImageView icMenuUp = (ImageView) findViewById(R.id.icMenuUp);
		icMenuUp.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	saveMenus(true);
	            finishWithResult();
	        }
		});
		
		ImageButton ibAdd = (ImageButton) findViewById(R.id.ibAdd);
		ibAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addMenu();
			}
		});
		
		ImageButton ibSave = (ImageButton) findViewById(R.id.ibSave);
		ibSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveMenus(true);
			}
		});
		
		listView = (ListView) findViewById(R.id.dndList);
		
		// Move and Remove management setting
		if(listView instanceof DndListView) {
			((DndListView) listView).setItemMoveListener(moveListener);
			((DndListView) listView).setItemRemoveListener(removeListener);
		    ((DndListView) listView).setDragListener(dragListener);
			((DndListView) listView).setViewMode(1);
		}
		
		// Opens the wizard dialog filled with the tapped row's values and, when the entry is
		// valid, writes the changes back into that same row.
		View.OnClickListener modifyListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int position = (Integer)view.getTag();
				
				// The image button records the chosen icon shape first, because the crop result
				// uses it once the picker and cropper have returned.
				View.OnClickListener imageSelectListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						iconShape = wizardDialog.getIconShape();
						startImagePick(REQUEST_PICK_IMAGE);
					}
				};
				
				DialogInterface.OnClickListener selectFileListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						;
					}
				};
				
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialog.dismiss();
					}
				};
				
				dialog = wizardDialog.createMenuDialog(imageSelectListener, selectFileListener, cancelListener);
				
				// Menu Default Setting
				wizardDialog.setMenuType(menuItems.get(position).key);
				wizardDialog.setMenuUrl(menuItems.get(position).type);
				wizardDialog.setMenuIcon(menuItems.get(position).icon);
				
				// The positive button's click handler is replaced after the dialog is shown, so
				// failed checks leave the dialog open instead of dismissing it.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String menuType = wizardDialog.getMenuType();
								
								boolean isValid = true;
								// With no menu name nothing is checked or saved; a toast appears
								// and the dialog stays open.
								if(menuType != null && !"".equals(menuType)) {
									String menuIcon = wizardDialog.getMenuIcon();
									String linkType = wizardDialog.getLinkType();
									String menuUrl = wizardDialog.getMenuUrl();
									// Decode the URL; keep the original if decoding fails
									String decodedUrl;
									try {
										// Plus signs are escaped first so URLDecoder does not turn
										// them into spaces: "a+b%3F" becomes "a%2Bb%3F", which
										// decodes to "a+b?".
										decodedUrl = URLDecoder.decode(menuUrl.replace("+", "%2B"), "UTF-8");
									} catch(UnsupportedEncodingException | IllegalArgumentException e) {
										e.printStackTrace();
										decodedUrl = null;
									}
									// Keep the raw input when decoding fails or changes nothing.
									// Otherwise take the decoded form, so "a%20b" is stored as "a
									// b". A '+' is kept as it is, and a stray '%' fails the decode.
									if(decodedUrl == null || decodedUrl.equals(menuUrl)) {
										decodedUrl = menuUrl;
									}
									menuUrl = decodedUrl;
									
									// A Link entry needs a URL. Other types that are not bottom
									// buttons point at a built page and get the "Web2app_page"
									// marker; bottom buttons keep the URL they were given.
									if("Link".equals(linkType)) {
										if(menuUrl == null || "".equals(menuUrl)) {
											alertHelper.showSimpleAlert(getResources().getString(R.string.alert_menu_url), null, null);
											isValid = false;
										}
									} else {
										if(WebAppUtils.isNotBottomButton(menuType)) {
											menuUrl = "Web2app_page";
										}
									}
									
									// Any icon string containing "http" is refused, so icons are
									// either drawable names or local file paths.
									if(menuIcon.indexOf("http") >= 0) {
										alertHelper.showSimpleAlert(getResources().getString(R.string.alert_menu_icon), null, null);
										isValid = false;
									}
									
									if(isValid) {
										// The row is edited in place, so its order and link, the
										// attached page, stay as they were.
										menuItems.get(position).key = menuType;
										menuItems.get(position).icon = menuIcon;
										menuItems.get(position).type = menuUrl;
										
										// Home URL
										if("ib_home".equals(menuType)) {
											db.open();
											String updateHomeUrl = "Update App Set home_url = '" + menuUrl.replace("'", "''") + "' Where app_srno = " + appSrno;
											db.execSql(updateHomeUrl);
											db.close();
										}
										
										// The preview row and the list are redrawn from the edited
										// row, then the dialog closes and the whole menu set is
										// saved quietly.
										refreshMenuButtons();
										adapter.notifyDataSetChanged();
										
										dialog.dismiss();
										
										// Menu Update
										saveMenus(false);
									} 
								} else {
									WebAppUtils.showToast(MakeMenu.this, getResources().getString(R.string.alert_neeed_menuname));
								}
							}
						});
					}
				});
				
				dialog.show();
			}
		};
		
		// Asks for confirmation, then removes the row together with its fixed-feature settings or
		// its built page.
		View.OnClickListener deleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int position = (Integer)view.getTag();
				
				DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strSql = "";
						
						// Delete Contents_Setup & App_Setup Table
						db.open();
						
						// Fixed Option
						if("ib_option".equals(menuItems.get(position).key)) {
							strSql = "Delete From Contents_Setup Where app_srno = " + appSrno + 
									" and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this) + " and setup_value like '%ib_option%'";
							db.execSql(strSql); 
							strSql = "Update App_Setup Set setup_value = 'N' Where app_srno = " + appSrno + 
									" and  setup_name = 'MENU_OPTION'";
							db.execSql(strSql); 
						} else if("ib_all".equals(menuItems.get(position).key)) {
							strSql = "Delete From Contents_Setup Where app_srno = " + appSrno + 
									" and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this) + " and setup_value like '%ib_all%'";
							db.execSql(strSql); 
							strSql = "Update App_Setup Set setup_value = 'N' Where app_srno = " + appSrno + 
									" and  setup_name = 'MENU_ALL'";
							db.execSql(strSql); 
						} else if("ib_finish".equals(menuItems.get(position).key)) {
							strSql = "Delete From Contents_Setup Where app_srno = " + appSrno + 
									" and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this) + " and setup_value like '%ib_finish%'";
							db.execSql(strSql); 
							strSql = "Update App_Setup Set setup_value = 'N' Where app_srno = " + appSrno + 
									" and  setup_name = 'MENU_FINISH'";
							db.execSql(strSql); 
						} else if("ib_publisher".equals(menuItems.get(position).key)) {
							strSql = "Delete From Contents_Setup Where app_srno = " + appSrno + 
									" and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this) + " and setup_value like '%ib_publisher%'";
							db.execSql(strSql); 
							strSql = "Update App_Setup Set setup_value = 'N' Where app_srno = " + appSrno + 
									" and  setup_name = 'DISPLAY_PUBLISHING'";
							db.execSql(strSql); 
						} else if("ib_home".equals(menuItems.get(position).key)) {
							strSql = "Delete From Contents_Setup Where app_srno = " + appSrno + 
									" and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this) + " and setup_value like '%ib_home%'";
							db.execSql(strSql); 
							strSql = "Update App_Setup Set setup_value = 'N' Where app_srno = " + appSrno + 
									" and  setup_name = 'HOME_URL_USE'";
							db.execSql(strSql); 
						} else if("ib_talkwithadmin".equals(menuItems.get(position).key)) {
							strSql = "Delete From Contents_Setup Where app_srno = " + appSrno + 
									" and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this) + " and setup_value like '%ib_talkwithadmin%'";
							db.execSql(strSql); 
							strSql = "Update App_Setup Set setup_value = 'N' Where app_srno = " + appSrno + 
									" and  setup_name = 'TALK_WITH_ADMIN'";
							db.execSql(strSql); 
						} 
						
						// User Make (The page associated with the button to be removed together)
						if(menuItems.get(position).link != null && !"".equals(menuItems.get(position).link)) {
							String delPageSrno = menuItems.get(position).link;
							strSql = "Delete From Para_Setup Where app_srno = " + appSrno + 
									" and pages_srno = " + delPageSrno;
							db.execSql(strSql);
							
							strSql = "Delete From Paragraph Where app_srno = " + appSrno + 
									" and pages_srno = " + delPageSrno;
							db.execSql(strSql);
							
							strSql = "Delete From Pages Where app_srno = " + appSrno + 
									" and pages_srno = " + delPageSrno;
							db.execSql(strSql);
						}
						
						db.close();
						
						// The row is removed only after the database work, because those
						// statements read menuItems at position.
						menuItems.remove(position);
						refreshMenuButtons();
						
						adapter.notifyDataSetChanged();
						
						// saveMenus rewrites the remaining rows, so the stored order closes the
						// gap left by the deleted row.
						saveMenus(false);
					}
				};
				
				// The confirmation text puts the menu's display name in brackets: the resource
				// title for fixed keys, or the raw key for user menus.
				if("ib_option".equals(menuItems.get(position).key)) {
					alertHelper.showTwoButtonAlert(null, "[" + getResources().getString(R.string.menu_option_title) + "]" + getResources().getString(R.string.alert_delete_menu), null, null, deleteListener);
				} else if("ib_all".equals(menuItems.get(position).key)) {
					alertHelper.showTwoButtonAlert(null, "[" + getResources().getString(R.string.menu_all_title) + "]" + getResources().getString(R.string.alert_delete_menu), null, null, deleteListener);
				} else if("ib_finish".equals(menuItems.get(position).key)) {
					alertHelper.showTwoButtonAlert(null, "[" + getResources().getString(R.string.menu_finish_title) + "]" + getResources().getString(R.string.alert_delete_menu), null, null, deleteListener);
				} else if("ib_publisher".equals(menuItems.get(position).key)) {
					alertHelper.showTwoButtonAlert(null, "[" + getResources().getString(R.string.menu_publisher_title) + "]" + getResources().getString(R.string.alert_delete_menu), null, null, deleteListener);
				} else if("ib_home".equals(menuItems.get(position).key)) {
					alertHelper.showTwoButtonAlert(null, "[" + getResources().getString(R.string.menu_home_url) + "]" + getResources().getString(R.string.alert_delete_menu), null, null, deleteListener);
				} else if("ib_talkwithadmin".equals(menuItems.get(position).key)) {
					alertHelper.showTwoButtonAlert(null, "[" + getResources().getString(R.string.menu_talk_with_admin) + "]" + getResources().getString(R.string.alert_delete_menu), null, null, deleteListener);
				} else {
					alertHelper.showTwoButtonAlert(null, "[" + menuItems.get(position).key + "]" + getResources().getString(R.string.alert_delete_menu), null, null, deleteListener);
				}
			}
		};
		
		// Opens NewPage for the row's page, passing the menu key as the page name and the link as
		// the page number; editPosition remembers which row to update.
		View.OnClickListener pageListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer)view.getTag();
				editPosition = position;
				
				Intent newIntent = new Intent(MakeMenu.this, NewPage.class);
				newIntent.putExtra("app_srno", appSrno);
				newIntent.putExtra("pages_name", menuItems.get(position).key);
				newIntent.putExtra("pages_srno", menuItems.get(position).link);
				newIntent.putExtra("pay_user", payUser);
				
				startActivityForResult(newIntent, REQUEST_PAGE);
			}
		}; 
		
		// The adapter takes the row layout, the six view ids in each row, the shared list and the
		// three row listeners.
		adapter = new MenuAdapter(this,
				new int[]{R.layout.ib_webviewer_row},
				new int[]{R.id.tvMenuName,
						R.id.tvMenuUrl, 
						R.id.ivIcon,
						R.id.ivModify,
						R.id.ivDelete,
						R.id.ivPage},
				menuItems,
				modifyListener, 
				deleteListener,
				pageListener);
		
		listView.setAdapter(adapter);
	}
	
	// Add Menu
	public void addMenu() {
		View.OnClickListener imageSelectListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				iconShape = wizardDialog.getIconShape();
				startImagePick(REQUEST_PICK_IMAGE);
			}
		};
		
		DialogInterface.OnClickListener selectFileListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				;
			}
		};
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialog.dismiss();
			}
		};
		
		// A new builder replaces the field, so a later crop result sets its icon on this dialog
		// and not on an earlier one.
		wizardDialog = new WizardDialogBuilder(this);
		dialog = wizardDialog.createMenuDialog(imageSelectListener, selectFileListener, cancelListener);
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String menuType = wizardDialog.getMenuType();
						
						boolean isValid = true;
						
						if(menuType != null && !"".equals(menuType)) {
							String menuIcon = wizardDialog.getMenuIcon();
							String linkType = wizardDialog.getLinkType();
							String menuUrl = wizardDialog.getMenuUrl();
							// Stays empty for links and bottom buttons; only built pages get a
							// page number.
							String pageSrno = "";
							
							// Decode the URL; keep the original if decoding fails
							String decodedUrl;
							try {
								decodedUrl = URLDecoder.decode(menuUrl.replace("+", "%2B"), "UTF-8");
							} catch(UnsupportedEncodingException | IllegalArgumentException e) {
								e.printStackTrace();
								decodedUrl = null;
							}
							if(decodedUrl == null || decodedUrl.equals(menuUrl)) {
								decodedUrl = menuUrl;
							}
							menuUrl = decodedUrl;
							
							if("Link".equals(linkType)) {
								if(menuUrl == null || "".equals(menuUrl)) {
									alertHelper.showSimpleAlert(getResources().getString(R.string.alert_menu_url), null, null);
									isValid = false;
								}
							} else {
								if(WebAppUtils.isNotBottomButton(menuType)) {
									// Make Page
									pageSrno = insertPage(menuType);
									menuUrl = "Web2app_page";
								}
							}
							
							if(menuIcon.indexOf("http") >= 0) {
								alertHelper.showSimpleAlert(getResources().getString(R.string.alert_menu_icon), null, null);
								isValid = false;
							}
							
							if(isValid) {
								// Rearrangement by adding a sequence value, a new one after adding
								for(int i=0; i<menuItems.size(); i++) {
									menuItems.get(i).order = menuItems.get(i).order + 1;
								}
								
								MenuItem2 newMenu = new MenuItem2();
								newMenu.key = menuType;
								newMenu.icon = menuIcon;
								newMenu.type = menuUrl;
								newMenu.link = pageSrno;
								newMenu.order = 1;
								
								menuItems.add(newMenu);
								Collections.sort(menuItems);
								
								refreshMenuButtons();
								adapter.notifyDataSetChanged();
								
								dialog.dismiss();
								
								saveMenus(false);
							} 
						} else {
							WebAppUtils.showToast(MakeMenu.this, getResources().getString(R.string.alert_neeed_menuname));
						}
					}
				});
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Sends the "run" message that createHandler's handler turns into reloadMenus.
	 */
	private void sendRunMessage() {
		Message msg = Message.obtain();
		
		msg.obj = "run";
		handler.sendMessage(msg);
	}
	
	/*------------------------
	 * Handler
	 *------------------------*/
	private void createHandler() {
		// Only the "run" message starts a reload; any other message is only logged.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message){
				WebAppUtils.logInfo("", "handleMessage " + message.obj);
				
				if("run".equals(message.obj)){
					reloadMenus();
				}
			}
		};
	}

	// Reload menu
	public void reloadMenus() {
		// Reads the database off the main thread. On an exception reloadRunnable is not posted, so
		// menusLoaded stays false and later saves do nothing.
		Thread threadReadData = new Thread() {
			public void run() {
				try {
					loadMenuData();
					handler.post(reloadRunnable);
				} catch(Exception e) {
					WebAppUtils.logInfo("", e.getMessage());
				}
				
				WebAppUtils.logInfo("", "RunThreadData run finsh");
			}
		};
		
		threadReadData.start();
		WebAppUtils.logInfo("", "threadReadData.start");
	}
	
	// GUI  reload
	private Runnable reloadRunnable = new Runnable() {
		public void run() {
			// Cleared and refilled rather than reassigned, because the adapter holds this list
			// object.
			menuItems.clear();
			menuItems.addAll(loadedItems);
			menusLoaded = true;
			if(menuItems.size() < 1) {
				String msg = getResources().getString(R.string.alert_nomenudata);
				
				WebAppUtils.showToast(MakeMenu.this, msg);
			}
			
			refreshMenuButtons();
			
			// Already on the main thread, so runOnUiThread runs the notify at once.
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};
	
	/**
	 * Turns each Contents_Setup row for this app and contents, in setup_order, into a MenuItem2 in
	 * a new list. The list is handed over through loadedItems.
	 */
	public void loadMenuData() {
		int count = 0;
		int i = 0;
		
		// Runs on the worker thread started by reloadMenus. The rows are read into a list of their
		// own, which reloadRunnable puts in menuItems on the main thread.
		List<MenuItem2> items = new ArrayList<>();
		
		db.open();
		
		// Menu Check
		String query = "";
		query = "Select setup_value, setup_order From Contents_Setup Where app_srno = " + appSrno + " and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this) + " order by setup_order";
		WebAppUtils.logInfo("", "local sql: " + query);
		
		Cursor cursor = db.rawAppQuery(query);
		count = cursor.getCount();
		
		cursor.moveToFirst();
	    for(i=0; i<count; ++i) {
	    	String menuValue = cursor.getString(0);
	    	
	    	if(null != menuValue && !"".equals(menuValue)) {
		    	String menuValues[] = menuValue.split("!!");
		    	
		    	MenuItem2 item = new MenuItem2();
		    	if(null != menuValues[0] && !"".equals(menuValues[0])) {
		    		item.icon = menuValues[0];
		    	} else {
		    		item.icon = "";
		    	}
		    	
		    	if(menuValues.length > 1 && null != menuValues[1] && !"".equals(menuValues[1])) {
		    		item.key = menuValues[1];
		    	} else {
		    		item.key = "";
		    	}

		    	if(menuValues.length > 2 && null != menuValues[2] && !"".equals(menuValues[2])) {
		    		item.type = menuValues[2];
		    	} else {
		    		item.type = "";
		    	}
		    	
		    	if(menuValues.length > 3 && null != menuValues[3] && !"".equals(menuValues[3])) {
		    		// A stored link of the text "null" is read as "0"; a missing or empty link
		    		// becomes "".
		    		if("null".equals(menuValues[3])) {
		    			item.link = "0";
		    		} else {
		    			item.link = menuValues[3];
		    		}
		    	} else {
		    		item.link = "";
		    	}
		    	
		    	// Order follows the cursor row index, so a skipped empty row leaves a gap: rows 1
		    	// and 3 valid give orders 1 and 3.
		    	item.order = i + 1;
		    	
		    	items.add(item);
	    	}
	    	
	    	cursor.moveToNext();
	    }

	    cursor.close();

	    db.close();
	    loadedItems = items;
		
		WebAppUtils.logInfo("", "ReadDataCount:" + items.size());
	}
	
	/**
	 * Opens the gallery picker on the shared images collection; the result comes back with the
	 * given request code.
	 */
	private void startImagePick(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case REQUEST_PICK_IMAGE:
					if (intent.getData() != null) {
						imageUri = intent.getData();
						
						// The icon file path is made from the picked image's file path, and the
						// crop step writes its output to that file.
						imagePath = WebAppUtils.createIconFilePath(this, WebAppUtils.getDataColumnPath(this, imageUri));
						Uri iconUri = Uri.fromFile(new File(imagePath));
						
						Intent newIntent = WebAppUtils.createIconCropIntent(imageUri, iconUri);
						
						startActivityForResult(newIntent, REQUEST_CROP_IMAGE);
					}
					
					break;
				case REQUEST_CROP_IMAGE:
					// "round" gets a 15-radius rounding and "circle" a circular mask; any other
					// shape keeps the crop as it is.
					if("round".equals(iconShape)) {
						WebAppUtils.saveRoundedIcon(this, imagePath, 15);
					} else if("circle".equals(iconShape)) {
						WebAppUtils.saveCircleIcon(this, imagePath);
					}
					
					// Passes the finished file path to the dialog currently held in wizardDialog.
					wizardDialog.setMenuIcon(imagePath);
					
					break;
				case REQUEST_PAGE:
					// A page number above 0 from NewPage becomes the edited row's link; the menus
					// are saved either way.
					long pageSrno = intent.getLongExtra("pages_srno", 0);
					
					if(pageSrno > 0) {
						MenuItem2 item = menuItems.get(editPosition);
						item.link = String.valueOf(pageSrno);
					}
					
					saveMenus(false);
					
					break;
				}
		}
	}
	
	/**
	 * Decodes the file at a density-scaled size, then scales it to exactly size by size pixels.
	 */
	public Bitmap loadIcon(String imagePath) {
		int size = WebAppUtils.getDensityScaledSize(this);
		Bitmap iconOrg = WebAppUtils.decodeSampledFile(imagePath, size, size);
		
		return Bitmap.createScaledBitmap(iconOrg, size, size, false);
	}
	
	/**
	 * Replaces all menus of the current contents in Contents_Setup with the list. Before the menus
	 * are loaded it does nothing, so the stored menus stay.
	 * @param isMessage show a "saved" toast first
	 */
	private void saveMenus(boolean isMessage) {
		// Before the first load completes, menuItems does not hold the stored menus, so writing
		// now would erase them.
		if(!menusLoaded) {
			return;
		}
		
		if(isMessage) {
			WebAppUtils.showToast(this, getResources().getString(R.string.alert_save_menu));
		}
		
		db.open();
		
		// Delete the contents setting in app table
		String strSql = "Delete From Contents_Setup Where app_srno = " + appSrno + " and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this);
		db.execSql(strSql);
		
		// Check of Last Value
		String query = "Select max(setup_srno) From Contents_Setup Where app_srno = " + appSrno + " and contents_srno = " + WebAppUtils.getContentsSrno(MakeMenu.this);
		Cursor cursor = db.rawContentsQuery(query);
		// Numbering starts one above the highest setup_srno found; with a start of 5 and three
		// items the rows get srno and order 5, 6 and 7.
		int setupSrno = cursor.getInt(0) + 1; // Setup Srno
		cursor.close();
		
		for(int i=0; i<menuItems.size(); i++) {
			// The value is joined with "!!" in the same field order that loadMenuData splits.
			db.insertContentsSetting(setupSrno + i, appSrno, Long.valueOf(WebAppUtils.getContentsSrno(MakeMenu.this)).longValue(), "Menu", menuItems.get(i).icon + "!!" + menuItems.get(i).key + "!!" + menuItems.get(i).type + "!!" + menuItems.get(i).link, setupSrno + i, 0);
		}
		
		db.close();
	}
	
	/**
	 * Sets RESULT_OK with an empty intent so the caller knows to refresh, then closes the screen.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		this.finish();
	}
	
	/***************************************************************************************
	 * Move - Remove
	 ***************************************************************************************/
	private DragSortListener moveListener = new DragSortListener() {
		@Override
		public void onItemMoved(int sourcePosition, int targetPosition) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof MenuAdapter) {
				((MenuAdapter) adapter).onItemMoved(sourcePosition, targetPosition);
				listView.invalidateViews();
				
				refreshMenuButtons();
			}
		}
	};

	/**
	 * Removing by drag only changes the adapter's data; no database rows are deleted here.
	 */
	private RemoveListener removeListener = new RemoveListener() {
		@Override
		public void onItemRemoved(int position) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof MenuAdapter) {
				((MenuAdapter) adapter).onItemRemoved(position);
				listView.invalidateViews();
			}
		}
	};
	
	/***************************************************************************************
	 * Drag Management
	 ***************************************************************************************/
	private DragListener dragListener = new DragListener() {
	    int backgroundColor = 0xe0103010;
	    int defaultBackgroundColor;
	    
		@Override
	    public void onDragStart(View itemView) {
	        itemView.setVisibility(View.INVISIBLE);
	        
	        defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
	        itemView.setBackgroundColor(backgroundColor);
	    }
	    
	    @Override
	    public void onDragEnd(View itemView) {
	        itemView.setVisibility(View.VISIBLE);
	        itemView.setBackgroundColor(defaultBackgroundColor);
	    }

		@Override
		public void onDragMove(int x, int y, ListView listView) {
		}
	};
	
	/**
	 * Decides whether buttons show icons, then rebuilds the preview row with one button per menu
	 * item, in list order.
	 */
	private void refreshMenuButtons() {
		int count = menuItems.size();
		
		// Icons are shown if a page menu has an icon or there is no page menu
		showIcons = false;
		int unselect = 0;
		
		// Only menus for which isNotBottomButton is true count. The first one with an icon turns
		// icons on, while those without one are counted.
		for(int i=0; i<count; i++) {
			if(WebAppUtils.isNotBottomButton(menuItems.get(i).key)) {
				if(menuItems.get(i).icon != null && !"".equals(menuItems.get(i).icon)) {
					showIcons = true;
					break;
				} else {
					unselect = unselect + 1;
				}
			}
		}
		
		// Unregistered Icon Setting
		if(!showIcons) {
			// No counted menu at all also turns icons on: two counted menus without icons keep
			// them off, and zero counted menus turn them on.
			if(unselect < 1) {
				showIcons = true;
			}
		}
		
		// Rebuild the button row
		menuLayout.removeAllViews();
		
		for(int i=0; i<count; i++) {
			addMenuButton(i);
		}
	}
	
	/**
	 * Builds one preview button in the app's text and button colors. The colors are read from the
	 * database again for every button.
	 */
	private void addMenuButton(int position) {
		// Menu colors
		db.open();
		String menuTextColor 	= getAppSetting("LINE_MENU_TEXT_COLOR");
		String menuBtnBgColor 	= getAppSetting("LINE_MENU_BTN_BG_COLOR");
		db.close();

		int buttonCount = menuItems.size();
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics); 
        int buttonWidth = 0;

		LinearLayout.LayoutParams linearParams; 
		// With more than five items each button takes a fifth of the screen width, so the row is
		// wider than the screen. Otherwise the width is shared: 1080 px and 3 buttons give 360 px
		// minus 2 dp each. This method is called only while the list is non-empty, so the count is
		// at least 1.
		if(buttonCount > 5) {
			buttonWidth = metrics.widthPixels/5 - WebAppUtils.dpToPx(this, 2); // 1 : margin value
			linearParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT); 
		} else {
			buttonWidth = metrics.widthPixels/buttonCount - WebAppUtils.dpToPx(this, 2); // 1 : margin value
			linearParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT); 
		}
		
		linearParams.gravity = Gravity.CENTER;
		// 1 dp margin on each side; the 2 dp taken off the width above matches the two side
		// margins.
		linearParams.setMargins(WebAppUtils.dpToPx(this, 1), 
								WebAppUtils.dpToPx(this, 1), 
								WebAppUtils.dpToPx(this, 1), 
								WebAppUtils.dpToPx(this, 1)); 
		
		Button button = new Button(this);
		button.setLayoutParams(linearParams);
		button.setBackgroundResource(R.drawable.bg_button);
			
		if("ib_option".equals(menuItems.get(position).key)) {
			button.setText(getResources().getString(R.string.menu_option_title));
		} else if("ib_all".equals(menuItems.get(position).key)) {
			button.setText(getResources().getString(R.string.menu_all_title));
		} else if("ib_finish".equals(menuItems.get(position).key)) {
			button.setText(getResources().getString(R.string.menu_finish_title));
		} else if("ib_publisher".equals(menuItems.get(position).key)) {
			button.setText(getResources().getString(R.string.menu_publisher_title));
		} else if("ib_home".equals(menuItems.get(position).key)) {
			button.setText(getResources().getString(R.string.menu_home_title));
		} else if("ib_talkwithadmin".equals(menuItems.get(position).key)) {
			button.setText(getResources().getString(R.string.menu_talk_with_admin));
		} else {
			button.setText(menuItems.get(position).key);
		}
		
		button.setTextAppearance(this, android.R.style.TextAppearance_Small);
		button.setTextColor(Color.parseColor(menuTextColor));
		button.setBackgroundColor(Color.parseColor(menuBtnBgColor));
		
		if(showIcons) {
			// Display on the basis of menu icons
			if(WebAppUtils.isMenuIconId(menuItems.get(position).icon)) {
				int menuIconId = getResources().getIdentifier(menuItems.get(position).icon, "drawable", getPackageName());
				
				Bitmap btnIcon = WebAppUtils.decodeSampledResource(getResources(),	menuIconId, 
						WebAppUtils.dpToPx(MakeMenu.this, 48),	WebAppUtils.dpToPx(MakeMenu.this, 48));
				if(btnIcon != null) {
					// Resize to 48dp
					btnIcon = Bitmap.createScaledBitmap(btnIcon, WebAppUtils.dpToPx(MakeMenu.this, 48), WebAppUtils.dpToPx(MakeMenu.this, 48), true);
					
					Drawable iconDrawable = new BitmapDrawable(getResources(), btnIcon);
					iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
					button.setCompoundDrawables(null, iconDrawable, null, null);
				}
			// General Icon
			} else {
				// Otherwise the icon is taken as a file path; a missing file or an empty icon
				// shows the menu_empty placeholder.
				if(menuItems.get(position).icon != null && !"".equals(menuItems.get(position).icon)) {
					File iconFile = new File(menuItems.get(position).icon);
					
					if(!iconFile.exists()) {
						Drawable iconDrawable = getResources().getDrawable(R.drawable.menu_empty);
						iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
						button.setCompoundDrawables(null, iconDrawable, null, null);
					} else {
						Bitmap btnIcon = WebAppUtils.decodeSampledFile(menuItems.get(position).icon,
								WebAppUtils.dpToPx(MakeMenu.this, 48),	WebAppUtils.dpToPx(MakeMenu.this, 48));
						if(btnIcon != null) {
							// Resize to 48dp
							btnIcon = Bitmap.createScaledBitmap(btnIcon, WebAppUtils.dpToPx(MakeMenu.this, 48), WebAppUtils.dpToPx(MakeMenu.this, 48), true);
							
							Drawable iconDrawable = new BitmapDrawable(getResources(), btnIcon);
							iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
							button.setCompoundDrawables(null, iconDrawable, null, null);
						}
					}
				} else {
					Drawable iconDrawable = getResources().getDrawable(R.drawable.menu_empty);
					iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
					button.setCompoundDrawables(null, iconDrawable, null, null);
				}
			}
		} else {
			// Text-only buttons get a fixed 48 dp height, and any icon is cleared.
			button.setHeight(WebAppUtils.dpToPx(MakeMenu.this, 48));
			button.setCompoundDrawables(null, null, null, null);
		}

		menuLayout.addView(button);
	}
	
	/*******************************************************
	 * Reads a value of App_Setup for the current app
	 *******************************************************/
	public String getAppSetting(String setupName) {
		String setupValue = "";
		String query = "Select setup_value From App_Setup Where app_srno = " + appSrno + " and setup_name = '" + setupName + "'";
		
		Cursor cursor = db.rawAppSettingQuery(query);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			setupValue = cursor.getString(0);
		}
		cursor.close();
		
		return setupValue;
	}
	
	/**
	 * Creates a Pages row for a new menu, numbered one above the app's highest pages_srno (pages 1
	 * to 4 give 5), and returns that number as text.
	 */
	public String insertPage(String menuName) {
		db.open();
		
		// Select to the Page Srno of the last
		long pageSrno = 1;
		String query = "Select Max(pages_srno) From Pages Where app_srno = " + appSrno;
		Cursor cursor = db.rawQuery(query);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			pageSrno = cursor.getInt(0) + 1;
		}
		cursor.close();
		
		// HTML
		String htmlPath = WebAppUtils.getHtmlFilePath(this, appSrno, pageSrno);
		
		// The page gets its HTML file path from WebAppUtils, and quotes in the name are doubled
		// for the SQL literal.
		String createPageSql = "Insert into Pages (pages_srno, app_srno, pages_name, pages_filename) values ("
				+ pageSrno + ", " + appSrno + ", '" + menuName.replace("'", "''") + "', '" + htmlPath + "')" ;
		db.execSql(createPageSql);
		
		db.close();
		
		return String.valueOf(pageSrno);
	}
}
