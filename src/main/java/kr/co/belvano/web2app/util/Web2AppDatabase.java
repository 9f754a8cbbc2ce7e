/*
 * Keeps one SQLite file of app-builder data: apps, per-app settings, contents and their settings,
 * common codes, and page/paragraph tables. A caller builds it with a Context and calls open(),
 * which gets a writable handle through the inner SQLiteOpenHelper. The insert, update, delete and
 * query methods then all run on that one shared handle until close(). The helper creates every
 * table the first time the file is opened. When the stored version is older, it runs the migration
 * helpers, which add App columns and seed Common_Code and App_Setup rows for each live app.
 * Setting numbers agree across these paths: for the same setting names, Common_Code sort_order,
 * the setup_srno written by migrations and the index+1 used by insertDefaultAppSettings all run
 * from 17 to 32.
 */
package kr.co.belvano.web2app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.belvano.web2app.R;

/**
 * Every method that uses the database field needs open() to have run first, because that field
 * stays null until then. The migration and count helpers are the exception, since they take the
 * handle as a parameter.
 */
public class Web2AppDatabase {
	/**
	 * Only the onUpgrade log passes this tag; the other log calls in this class pass an empty tag.
	 */
	private static final String TAG = "Web2App";
	
	/**
	 * The helper opens the file under this name and deleteDatabase removes it, so both always
	 * point at the same file.
	 */
	private static final String DB_NAME = "Web2App.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion and
	 * this value as newVersion. onUpgrade runs every step from oldVersion up to this value.
	 */
	private static final int DB_VERSION = 6;

	/**
	 * The CRUD methods use these names. The migration code and the CREATE strings spell the same
	 * tables out literally, so a rename has to change both places.
	 */
	private static final String TABLE_APP = "App";
	private static final String TABLE_APP_SETUP = "App_Setup";
	private static final String TABLE_CONTENTS = "Contents";
	private static final String TABLE_USE_CONTENTS = "Use_Contents";
	private static final String TABLE_CONTENTS_SETUP = "Contents_Setup";
	private static final String TABLE_COMMON_CODE = "Common_Code";
	private static final String TABLE_PAGES = "Pages";
	private static final String TABLE_PARAGRAPH = "Paragraph";
	private static final String TABLE_PARA_SETUP = "Para_Setup";
	

	/**
	 * App columns, also used as ContentValues keys by insertApp, updateApp, updateMakerInfo and
	 * updateServerInfo.
	 */
	public static final String COLUMN_APP_SRNO = "app_srno";
	public static final String COLUMN_APP_NAME = "app_name";
	public static final String COLUMN_APP_ENG_NAME = "app_eng_name";
	public static final String COLUMN_APP_ICON = "app_icon";
	public static final String COLUMN_APP_STATUS = "app_status";
	public static final String COLUMN_APP_CREATE_DATE = "app_create_date";	
	public static final String COLUMN_SERVER_APP_SRNO = "server_app_srno";
	public static final String COLUMN_SERVER_USER_ID = "server_user_id";	
	
	public static final String COLUMN_MAKER_NAME = "maker_name";
	public static final String COLUMN_MAKER_EMAIL = "maker_email";
	public static final String COLUMN_MAKER_TEL = "maker_tel";
	public static final String COLUMN_MAKER_DESC = "maker_desc";
	public static final String COLUMN_MAKER_WEBSITE = "maker_website";
	public static final String COLUMN_MARKET_CLASS = "market_class";
	public static final String COLUMN_HOME_URL = "home_url";
	
	/**
	 * App_Setup columns. Several constants in this block and the ones below hold the same string,
	 * app_srno, used in different tables.
	 */
	public static final String APP_SETUP_SETUP_SRNO = "setup_srno";
	public static final String APP_SETUP_APP_SRNO = "app_srno";
	public static final String APP_SETUP_SETUP_NAME = "setup_name";
	public static final String APP_SETUP_SETUP_VALUE = "setup_value";
	
	public static final String CONTENTS_CONTENTS_SRNO = "contents_srno";
	public static final String CONTENTS_CONTENTS_NAME = "contents_name";
	
	public static final String USE_CONTENTS_APP_SRNO = "app_srno";
	public static final String USE_CONTENTS_CONTENTS_SRNO = "contents_srno";
	
	public static final String CONTENTS_SETUP_SETUP_SRNO = "setup_srno";
	public static final String CONTENTS_SETUP_APP_SRNO = "app_srno";
	public static final String CONTENTS_SETUP_CONTENTS_SRNO = "contents_srno";
	public static final String COLUMN_SETUP_NAME = "setup_name";
	public static final String COLUMN_SETUP_VALUE = "setup_value";	
	public static final String COLUMN_SETUP_ORDER = "setup_order";
	public static final String COLUMN_SETUP_DEGREE = "setup_degree";

    /**
     * Common_Code columns. The key is the pair of class code and detail code.
     */
    public static final String COLUMN_COMMON_CLSS_CD = "common_clss_cd";
    public static final String COLUMN_COMMON_DETAIL_CD = "common_detail_cd";
    public static final String COLUMN_COMMON_DETAIL_NM = "common_detail_nm";
    public static final String COLUMN_ETC_CONT = "etc_cont";
    public static final String COLUMN_SORT_ORDER = "sort_order";
    
	/**
	 * app_srno is autoincrement, so the id returned by insertApp is the new app's number.
	 * app_status defaults to 'edit' only when an insert leaves the column out entirely.
	 */
	private static final String CREATE_APP_TABLE = "create table if not exists App (app_srno integer primary key autoincrement, app_name text, app_eng_name text, app_icon text ,  "
			+ " app_status text not null default 'edit', app_create_date text, server_app_srno integer ,  "
			+ " server_user_id text, maker_name text, maker_email text, maker_tel text, maker_desc text,  "
			+ " maker_website text, market_class text, home_url text );";
	
	/**
	 * The key pairs a setup number with an app, so one setup_srno, such as 17, can appear once for
	 * each app.
	 */
	private static final String CREATE_APP_SETUP_TABLE = "create table if not exists App_Setup (setup_srno integer not null, app_srno integer not null, setup_name text, setup_value text,"
			+ " PRIMARY KEY ( setup_srno, app_srno ) );";
	
	private static final String CREATE_CONTENTS_TABLE = "create table if not exists Contents (contents_srno integer not null, contents_name text not null,"
			+ " PRIMARY KEY (contents_srno) );";
	
	private static final String CREATE_USE_CONTENTS_TABLE = "create table if not exists Use_Contents (app_srno integer not null, contents_srno integer not null,"
			+ " PRIMARY KEY ( app_srno, contents_srno ) );";
	
	private static final String CREATE_CONTENTS_SETUP_TABLE = "create table if not exists Contents_Setup (setup_srno integer not null, app_srno integer not null, contents_srno integer not null,"
			+ " setup_name text, setup_value text, setup_order integer, setup_degree integer,"
			+ " PRIMARY KEY ( setup_srno, app_srno, contents_srno ) );";
	
	/**
	 * The primary key is (class code, detail code), but countCommonCode looks rows up by
	 * common_detail_nm instead.
	 */
	private static final String CREATE_COMMON_CODE_TABLE = "create table if not exists Common_Code (common_clss_cd text not null, common_detail_cd text not null, common_detail_nm text,"
			+ " etc_cont text, sort_order integer,"
			+ " PRIMARY KEY ( common_clss_cd, common_detail_cd ) );";
	
	/**
	 * Each page-level table carries its parent's keys down to app_srno, so a Para_Setup row is
	 * found by setup, paragraph, page and app together.
	 */
	private static final String CREATE_PAGES_TABLE = "create table if not exists Pages (pages_srno integer not null, app_srno integer not null, pages_name text not null,"
			+ " pages_filename text,"
			+ " PRIMARY KEY ( pages_srno, app_srno ) );";

	private static final String CREATE_PARAGRAPH_TABLE = "create table if not exists Paragraph (para_srno integer not null, pages_srno integer not null, app_srno integer not null,"
			+ " para_type integer not null, para_order integer,"
			+ " PRIMARY KEY ( para_srno, pages_srno, app_srno ) );";

	private static final String CREATE_PARA_SETUP_TABLE = "create table if not exists Para_Setup (setup_srno integer not null, para_srno integer not null, pages_srno integer not null, app_srno integer not null,"
			+ " setup_name text not null, setup_type text, setup_value text, setup_order integer,"
			+ " PRIMARY KEY ( setup_srno, para_srno, pages_srno, app_srno ) );";
	
	/**
	 * Adds the MENU_ALL and MENU_FINISH codes, then gives each live app both settings with value
	 * 'N'. oldVersion and newVersion are not read. These are plain INSERTs with no check, so a row
	 * that already has the same key makes execSQL throw.
	 */
	public void migrateMenuSettings(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
				+ " ( 'APP_SETUP_WEB2APP', 'MENU_ALL', '전체메뉴사용여부', '', 17 ) ");
		
		db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
				+ " ( 'APP_SETUP_WEB2APP', 'MENU_FINISH', '앱종료메뉴사용여부', '', 18 ) ");
		
		// An app is live when it has a non-empty name and is not marked 'delete'. A NULL app_name
		// fails the <> test in SQL, so such rows are skipped too.
		Cursor d = db.rawQuery("Select app_srno From App Where app_name <> '' and app_status <> 'delete' order by app_srno ", null);
		int dcnt = d.getCount();
		// The loop is bounded by the row count. With no live apps, moveToFirst returns false and
		// the loop body never runs.
		d.moveToFirst();
		for ( int i=0; i<dcnt; i++ ) {
			
			int app_srno = d.getInt(0);
			
			// Setup numbers 17 and 18 match the sort_order of the two codes inserted above.
			db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
					+ " ( 17, " + app_srno + ", 'MENU_ALL', 'N' ) ");
			
			db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
					+ " ( 18, " + app_srno + ", 'MENU_FINISH', 'N' ) ");
			
			d.moveToNext();
		}
		
		d.close();
	}
	
	/**
	 * Adds the HOME_URL_USE code (19) and gives each live app that setting with value 'N'. Like
	 * migrateMenuSettings, it inserts without checking whether the rows exist first. onUpgrade
	 * calls it only after the home_url column has been added.
	 */
	public void insertHomeUrlSetting(SQLiteDatabase db) {

		db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
				+ " ( 'APP_SETUP_WEB2APP', 'HOME_URL_USE', '홈페이지사용여부', '', 19 ) ");

		Cursor d = db.rawQuery("Select app_srno From App Where app_name <> '' and app_status <> 'delete' order by app_srno ", null);
		int dcnt = d.getCount();
		d.moveToFirst();
		for ( int i=0; i<dcnt; i++ ) {
			
			int app_srno = d.getInt(0);
			
			db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
					+ " ( 19, " + app_srno + ", 'HOME_URL_USE', 'N' ) ");
			
			d.moveToNext();
		}
		
		d.close();
	}
	
	/**
	 * Seeds twelve intro and menu-icon codes, sort orders 20 to 31, plus the matching empty-valued
	 * setting for each live app. Every insert is guarded by a count, so a second run adds nothing.
	 */
	public void insertIntroSettings(SQLiteDatabase db) {

		// The guard matches on the display name, not on the detail code that forms the key.
		if ( countCommonCode(db, "배경이미지") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_BACK_IMAGE', '배경이미지', '', 20 ) ");
		}
		
		if ( countCommonCode(db, "프로필이미지") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_PROFILE_IMAGE', '프로필이미지', '', 21 ) ");
		}
		
		if ( countCommonCode(db, "소속") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_COMPANY', '소속', '', 22 ) ");
		}
		
		if ( countCommonCode(db, "주소") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_ADDRESS', '주소', '', 23 ) ");
		}
		
		if ( countCommonCode(db, "블로그") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_BLOG', '블로그', '', 24 ) ");
		}
		
		if ( countCommonCode(db, "페이스북") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_FACEBOOK', '페이스북', '', 25 ) ");
		}
		
		if ( countCommonCode(db, "트위터") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_TWITTER', '트위터', '', 26 ) ");
		}
		
		if ( countCommonCode(db, "카카오톡") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_KAKAOTALK', '카카오톡', '', 27 ) ");
		}
		
		if ( countCommonCode(db, "구글플러스") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_GOOGLEPLUS', '구글플러스', '', 28 ) ");
		}
		
		if ( countCommonCode(db, "배경이미지추가1") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_BACK_IMAGE_ADD1', '배경이미지추가1', '', 29 ) ");
		}
		
		if ( countCommonCode(db, "배경이미지추가2") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'INTRO_BACK_IMAGE_ADD2', '배경이미지추가2', '', 30 ) ");
		}
		
		if ( countCommonCode(db, "전체메뉴아이콘") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'MENU_ALL_ICON', '전체메뉴아이콘', '', 31 ) ");
		}
		

		// Uses the same live-app selection as the other migration helpers.
		Cursor d = db.rawQuery("Select app_srno From App Where app_name <> '' and app_status <> 'delete' order by app_srno ", null);
		int dcnt = d.getCount();
		d.moveToFirst();
		for ( int i=0; i<dcnt; i++ ) {
			
			int app_srno = d.getInt(0);
			
			// The per-app guard matches on setup_name within the app. The setup number is not
			// checked, so an existing row named INTRO_BACK_IMAGE under another number still blocks
			// this insert.
			if ( countAppSetting(db, app_srno, "INTRO_BACK_IMAGE") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 20, " + app_srno + ", 'INTRO_BACK_IMAGE', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_PROFILE_IMAGE") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 21, " + app_srno + ", 'INTRO_PROFILE_IMAGE', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_COMPANY") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 22, " + app_srno + ", 'INTRO_COMPANY', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_ADDRESS") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 23, " + app_srno + ", 'INTRO_ADDRESS', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_BLOG") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 24, " + app_srno + ", 'INTRO_BLOG', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_FACEBOOK") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 25, " + app_srno + ", 'INTRO_FACEBOOK', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_TWITTER") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 26, " + app_srno + ", 'INTRO_TWITTER', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_KAKAOTALK") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 27, " + app_srno + ", 'INTRO_KAKAOTALK', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_GOOGLEPLUS") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 28, " + app_srno + ", 'INTRO_GOOGLEPLUS', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_BACK_IMAGE_ADD1") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 29, " + app_srno + ", 'INTRO_BACK_IMAGE_ADD1', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "INTRO_BACK_IMAGE_ADD2") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 30, " + app_srno + ", 'INTRO_BACK_IMAGE_ADD2', '' ) ");
			}
			
			if ( countAppSetting(db, app_srno, "MENU_ALL_ICON") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 31, " + app_srno + ", 'MENU_ALL_ICON', '' ) ");
			}
			
			d.moveToNext();
		}
		
		d.close();
	}
	
	/**
	 * Adds code 32 and an empty TALK_WITH_ADMIN setting per live app. Both are guarded by counts,
	 * so running it again adds nothing.
	 */
	public void insertTalkWithAdminSetting(SQLiteDatabase db) {

		if ( countCommonCode(db, "관리자에게문의") < 1 ) {
			db.execSQL("Insert Into Common_Code ( common_clss_cd, common_detail_cd, common_detail_nm, etc_cont, sort_order ) Values"
					+ " ( 'APP_SETUP_WEB2APP', 'TALK_WITH_ADMIN', '관리자에게문의', '', 32 ) ");
		}
		
		Cursor d = db.rawQuery("Select app_srno From App Where app_name <> '' and app_status <> 'delete' order by app_srno ", null);
		int dcnt = d.getCount();
		d.moveToFirst();
		for ( int i=0; i<dcnt; i++ ) {
			
			int app_srno = d.getInt(0);

			if ( countAppSetting(db, app_srno, "TALK_WITH_ADMIN") < 1 ) {
				db.execSQL("Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
						+ " ( 32, " + app_srno + ", 'TALK_WITH_ADMIN', '' ) ");
			}
			
			d.moveToNext();
		}
		
		d.close();
	}
	
	/**
	 * Counts Common_Code rows of class 'APP_SETUP_WEB2APP' whose common_detail_nm equals mcd_nm.
	 * The value is bound as a parameter, so quotes in it need no escaping. The logged text shows
	 * the placeholder, not the value.
	 */
	public int countCommonCode(SQLiteDatabase db, String mcd_nm) {
    	int ccnt = 0;
    	String query = "Select count(*) From Common_Code Where common_clss_cd = 'APP_SETUP_WEB2APP' and common_detail_nm = ?";
		WebAppUtils.logInfo("", query);
    	Cursor c = db.rawQuery(query, new String[] { mcd_nm });
    	// count(*) returns exactly one row, so this branch is taken and the result is 0 when
    	// nothing matches.
    	if ( c.getCount() > 0 ) {
    		c.moveToFirst();
        	ccnt = c.getInt(0);
    	}
        c.close();
        
    	return ccnt;
    }
	
    /**
     * Returns how many App_Setup rows of this app have the given name. The app number is written
     * into the SQL text as a number, and the name is bound as an argument.
     */
    public int countAppSetting(SQLiteDatabase db, long app_srno, String setting_name) {
    	int ccnt = 0;
    	Cursor c = db.rawQuery("Select count(*) From App_Setup Where app_srno = " + app_srno + " and setup_name = ?", new String[] { setting_name });
    	if ( c.getCount() > 0 ) {
    		c.moveToFirst();
        	ccnt = c.getInt(0);
    	}
        c.close();
        
    	return ccnt;
    }
    
	/**
	 * Inner, non-static helper. Every table is created on a fresh install, and an existing file is
	 * migrated step by step up to DB_VERSION.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper {

		public DatabaseOpenHelper(Context context) {
			// A null CursorFactory means SQLite uses its default cursors.
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(Web2AppDatabase.CREATE_APP_TABLE);
			db.execSQL(Web2AppDatabase.CREATE_APP_SETUP_TABLE);
			db.execSQL(Web2AppDatabase.CREATE_CONTENTS_TABLE);
			db.execSQL(Web2AppDatabase.CREATE_USE_CONTENTS_TABLE);
			db.execSQL(Web2AppDatabase.CREATE_CONTENTS_SETUP_TABLE);
			db.execSQL(Web2AppDatabase.CREATE_COMMON_CODE_TABLE);
			db.execSQL(Web2AppDatabase.CREATE_PAGES_TABLE);
			db.execSQL(Web2AppDatabase.CREATE_PARAGRAPH_TABLE);
			db.execSQL(Web2AppDatabase.CREATE_PARA_SETUP_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Logs the version jump before any step runs.
			WebAppUtils.logInfo(TAG, "Upgrading db from version " + oldVersion
					+ " to " + newVersion + ", which will update all old data");
			
			// One of the first three branches brings versions 1 to 3 up to 4; the steps to 5 and 6
			// then follow, so 4 to 6 runs both of them.
			if ( oldVersion == 1 && newVersion >= 4 ) {
				// 버전1에서 버전4로 upgrade되는 경우
				migrateMenuSettings(db, oldVersion, newVersion);
				// At version 1 the menu settings are seeded first. Then both App columns are
				// added, and only after that does the home-URL setting go in.
				db.execSQL("ALTER TABLE App ADD COLUMN market_class text");
				db.execSQL("ALTER TABLE App ADD COLUMN home_url text");
				insertHomeUrlSetting(db);
			}
			else if ( oldVersion == 2 && newVersion >= 4 ) {
				// 버전2에서 버전4로 upgrade되는 경우
				db.execSQL("ALTER TABLE App ADD COLUMN market_class text");
				db.execSQL("ALTER TABLE App ADD COLUMN home_url text");
				// At version 2 only the two App columns and the home-URL setting are added. The
				// menu settings are taken to be present already.
				insertHomeUrlSetting(db);
			}
			else if ( oldVersion == 3 && newVersion >= 4 ) {
				// 버전3에서 버전4로 upgrade되는 경우
				db.execSQL("ALTER TABLE App ADD COLUMN home_url text");
				// At version 3 only home_url is added, since market_class is expected to exist
				// already.
				insertHomeUrlSetting(db);
			}
			// Example: from 2 to 6, the version-2 branch runs, then this block, then the one for
			// 6. From 5 to 6, only the last block runs.
			if ( oldVersion <= 4 && newVersion >= 5 ) {
				// 버전4에서 버전5로 upgrade되는 경우
				db.execSQL(Web2AppDatabase.CREATE_PAGES_TABLE);
				db.execSQL(Web2AppDatabase.CREATE_PARAGRAPH_TABLE);
				db.execSQL(Web2AppDatabase.CREATE_PARA_SETUP_TABLE);
				insertIntroSettings(db);
			}
			// Every upgrade that ends at 6 or later passes through this step.
			if ( oldVersion <= 5 && newVersion >= 6 ) {
				// 버전5에서 버전6으로 upgrade되는 경우
				insertTalkWithAdminSetting(db);
			}
		}
	}

	/**
	 * Used to build the helper, to read colour and density resources, and to delete the file.
	 */
	private final Context context;

	/**
	 * Both stay null until open(). close() needs openHelper to be set.
	 */
	private DatabaseOpenHelper openHelper;
	private SQLiteDatabase database;

	/**
	 * Only stores the Context. The file is not opened until open() is called.
	 */
	public Web2AppDatabase(Context context) {
		this.context = context;
	}

	/**
	 * getWritableDatabase is where onCreate or onUpgrade actually runs, so a migration failure
	 * surfaces here. Returns this so a call can be chained, as in new Web2AppDatabase(ctx).open().
	 */
	public Web2AppDatabase open() {
		openHelper = new DatabaseOpenHelper(context);
		database = openHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Requires open() first; otherwise openHelper is null. Closing the helper also closes the
	 * handle held in database.
	 */
	public void close() {
		openHelper.close();
	}
	
	/**
	 * Logs the full statement text, then runs it on the shared handle.
	 */
	public void execSql(String sql) {
		WebAppUtils.logInfo("", "SQL: " + sql);
		database.execSQL(sql);
	}

	/**
	 * Removes the file through Context by its name. The open handle is not closed here.
	 */
	public void deleteDatabase() {
		context.deleteDatabase(Web2AppDatabase.DB_NAME);
	}
	
	/**
	 * Gives one app every known setting it still lacks, looked up by name. Existing rows keep
	 * their values.
	 */
	public void insertDefaultAppSettings(long app_srno) {
		
        String[] settings = { "SPLASH", "SPLASH_USE", "VERSION", "VERSION_CODE", "BACKGROUND_COLOR", "DENSITY", 
        		"DISPLAY_PUBLISHING", "DISPLAY_TITLE", "TITLE_COLOR", 
        		"ZOOM_PERCENT", "LINE_MENU_BG_COLOR", "LINE_MENU_TEXT_COLOR", "LINE_MENU_BTN_BG_COLOR", 
        		"MENU_TYPE", "MENU_ARC_POSITION", "MENU_OPTION", "MENU_ALL", "MENU_FINISH",
        		"HOME_URL_USE", "INTRO_BACK_IMAGE", "INTRO_PROFILE_IMAGE", "INTRO_COMPANY", "INTRO_ADDRESS",
        		"INTRO_BLOG", "INTRO_FACEBOOK", "INTRO_TWITTER", "INTRO_KAKAOTALK", "INTRO_GOOGLEPLUS",
        		"INTRO_BACK_IMAGE_ADD1", "INTRO_BACK_IMAGE_ADD2", "MENU_ALL_ICON",
        		"TALK_WITH_ADMIN", };
        
        // sv is read in step with settings. Both hold 32 entries, and sv[i] is the default for
        // settings[i].
        String[] sv = { "", "N", "", "", "", "", "Y", "Y", "", "0", "", "", "", "none", "arc_right_bottom", "N", "N", "Y",
        		"N", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        
        // Indexes 4, 5, 8, 10, 11 and 12 are BACKGROUND_COLOR, DENSITY, TITLE_COLOR and the three
        // LINE_MENU colours. They are filled from resources, so the empty strings above are only
        // placeholders.
        sv[4] = WebAppUtils.colorToHex(this.context.getResources().getColor(R.color.ibviewer_background));
        // Stores the device's densityDpi as text; for example, a screen at 480 dpi stores "480".
        sv[5] = String.valueOf(this.context.getResources().getDisplayMetrics().densityDpi);
        sv[8] = WebAppUtils.colorToHex(this.context.getResources().getColor(R.color.ibviewer_title_color));
        sv[10] = WebAppUtils.colorToHex(this.context.getResources().getColor(R.color.ibwebviewer_menubg_color));
        sv[11] = WebAppUtils.colorToHex(this.context.getResources().getColor(R.color.ibwebviewer_menutext_color));
        sv[12] = WebAppUtils.colorToHex(this.context.getResources().getColor(R.color.ibwebviewer_menubtnbg_color));
        
    	for ( int i=0; i<settings.length; i++ ) {
    		String query = "Select count(*) From App_Setup Where app_srno = " + String.valueOf(app_srno) + " and setup_name = '" + settings[i] + "'";
    		WebAppUtils.logInfo("", query);
      		Cursor c = rawQuery(query);
      		// rawQuery(String) has already moved to the single count(*) row, so reading column 0
      		// is valid.
      		int ccnt = c.getInt(0);
      		c.close();
      		if ( ccnt < 1 ) {
	      		// The setup number is position+1. For example, MENU_ALL sits at index 16 and gets
	      		// 17, the same number the migrations use.
	      		String sql = "Insert Into App_Setup ( setup_srno, app_srno, setup_name, setup_value ) Values"
	        			+ " ( " + String.valueOf(i+1) + ", " + String.valueOf(app_srno) + ", '" + settings[i] + "', '" + sv[i] + "' ) ";
	    		WebAppUtils.logInfo("", sql);
	    		database.execSQL(sql);
        	}
    	}	
	}

	/**
	 * Returns the new app_srno, or -1 if the insert fails. Passing a null app_status puts NULL
	 * into a not-null column, which makes the insert fail.
	 */
	public long insertApp(String app_name, String app_eng_name, String app_icon, String app_status, String app_create_date, int server_app_srno) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.COLUMN_APP_NAME, app_name);
		values.put(Web2AppDatabase.COLUMN_APP_ENG_NAME, app_eng_name);
		values.put(Web2AppDatabase.COLUMN_APP_ICON, app_icon);
		values.put(Web2AppDatabase.COLUMN_APP_STATUS, app_status);
		values.put(Web2AppDatabase.COLUMN_APP_CREATE_DATE, app_create_date);
		values.put(Web2AppDatabase.COLUMN_SERVER_APP_SRNO, server_app_srno);

		return database.insert(Web2AppDatabase.TABLE_APP, null, values);
	}

	/**
	 * Deletes only the App row. Settings and content links stored under the same app_srno are left
	 * in place.
	 */
	public boolean deleteApp(long app_srno) {
		return database.delete(Web2AppDatabase.TABLE_APP, Web2AppDatabase.COLUMN_APP_SRNO + "=" + app_srno, null) > 0;
	}

	/**
	 * A where clause of "1" matches every row. The result is true when at least one row was
	 * removed.
	 */
	public boolean deleteAllApps() {
		return database.delete(Web2AppDatabase.TABLE_APP, "1", null) > 0;
	}

	/**
	 * Returns all apps in no guaranteed order, without the maker or market columns. The caller
	 * owns the cursor.
	 */
	public Cursor queryApps() {
		return database.query(Web2AppDatabase.TABLE_APP, new String[] { Web2AppDatabase.COLUMN_APP_SRNO, 
				Web2AppDatabase.COLUMN_APP_NAME, Web2AppDatabase.COLUMN_APP_ENG_NAME, Web2AppDatabase.COLUMN_APP_ICON, 
				Web2AppDatabase.COLUMN_APP_STATUS, Web2AppDatabase.COLUMN_APP_CREATE_DATE, Web2AppDatabase.COLUMN_SERVER_APP_SRNO}, 
				null, null, null, null, null);
	}

	/**
	 * The cursor is already on its first row. When no app matches, moveToFirst returns false, so
	 * the caller should check getCount or that result before reading.
	 */
	public Cursor queryApp(long app_srno) {
		Cursor cursor = database.query(true, Web2AppDatabase.TABLE_APP, 
				new String[] { Web2AppDatabase.COLUMN_APP_SRNO, Web2AppDatabase.COLUMN_APP_NAME, Web2AppDatabase.COLUMN_APP_ENG_NAME, 
				Web2AppDatabase.COLUMN_APP_ICON, Web2AppDatabase.COLUMN_APP_STATUS, Web2AppDatabase.COLUMN_APP_CREATE_DATE,
				Web2AppDatabase.COLUMN_SERVER_APP_SRNO }, 
				Web2AppDatabase.COLUMN_APP_SRNO + "=" + app_srno, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Runs the given SQL unchanged and puts the cursor on its first row. The caller must close it.
	 */
	public Cursor rawAppQuery(String query) {
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Overwrites all six basic columns, so any column the caller wants to keep must be passed back
	 * with its current value. Maker columns are left alone. Returns false when no row has this
	 * app_srno.
	 */
	public boolean updateApp(long app_srno, String app_name, String app_eng_name, String app_icon, String app_status, String app_create_date, int server_app_srno) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.COLUMN_APP_NAME, app_name);
		values.put(Web2AppDatabase.COLUMN_APP_ENG_NAME, app_eng_name);
		values.put(Web2AppDatabase.COLUMN_APP_ICON, app_icon);
		values.put(Web2AppDatabase.COLUMN_APP_STATUS, app_status);
		values.put(Web2AppDatabase.COLUMN_APP_CREATE_DATE, app_create_date);
		values.put(Web2AppDatabase.COLUMN_SERVER_APP_SRNO, server_app_srno);

		return database.update(Web2AppDatabase.TABLE_APP, values, Web2AppDatabase.COLUMN_APP_SRNO + "=" + app_srno, null) > 0;
	}
	
	/**
	 * Writes only the maker and market fields. A null argument stores NULL.
	 */
	public boolean updateMakerInfo(long app_srno, String maker_name, String maker_email, String maker_tel, String maker_desc, String maker_website, String market_class, String home_url) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.COLUMN_MAKER_NAME, maker_name);
		values.put(Web2AppDatabase.COLUMN_MAKER_EMAIL, maker_email);
		values.put(Web2AppDatabase.COLUMN_MAKER_TEL, maker_tel);
		values.put(Web2AppDatabase.COLUMN_MAKER_DESC, maker_desc);
		values.put(Web2AppDatabase.COLUMN_MAKER_WEBSITE, maker_website);
		values.put(Web2AppDatabase.COLUMN_MARKET_CLASS, market_class);
		values.put(Web2AppDatabase.COLUMN_HOME_URL, home_url);
		
		return database.update(Web2AppDatabase.TABLE_APP, values, Web2AppDatabase.COLUMN_APP_SRNO + "=" + app_srno, null) > 0;
	}

	/**
	 * Changes only the two server columns.
	 */
	public boolean updateServerInfo(long app_srno, int server_app_srno, String server_user_id) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.COLUMN_SERVER_APP_SRNO, server_app_srno);
		values.put(Web2AppDatabase.COLUMN_SERVER_USER_ID, server_user_id);

		return database.update(Web2AppDatabase.TABLE_APP, values, Web2AppDatabase.COLUMN_APP_SRNO + "=" + app_srno, null) > 0;
	}
	
	/**
	 * Returns the row id, or -1 when a row with the same (setup_srno, app_srno) already exists,
	 * because insert reports a constraint failure that way.
	 */
	public long insertAppSetting(long setup_srno, long app_srno, String setup_name, String setup_value) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.APP_SETUP_SETUP_SRNO, setup_srno);
		values.put(Web2AppDatabase.APP_SETUP_APP_SRNO, app_srno);
		values.put(Web2AppDatabase.APP_SETUP_SETUP_NAME, setup_name);
		values.put(Web2AppDatabase.APP_SETUP_SETUP_VALUE, setup_value);

		return database.insert(Web2AppDatabase.TABLE_APP_SETUP, null, values);
	}

	/**
	 * Removes one setting by its two key values.
	 */
	public boolean deleteAppSetting(long setup_srno, long app_srno) {
		return database.delete(Web2AppDatabase.TABLE_APP_SETUP, Web2AppDatabase.APP_SETUP_SETUP_SRNO + "=" + setup_srno + " and " 
													+ Web2AppDatabase.APP_SETUP_APP_SRNO + "=" + app_srno, null) > 0;
	}

	public boolean deleteAllAppSettings() {
		return database.delete(Web2AppDatabase.TABLE_APP_SETUP, "1", null) > 0;
	}

	/**
	 * Returns every app's settings, unordered.
	 */
	public Cursor queryAppSettings() {
		return database.query(Web2AppDatabase.TABLE_APP_SETUP, new String[] { Web2AppDatabase.APP_SETUP_SETUP_SRNO, 
				Web2AppDatabase.APP_SETUP_APP_SRNO, Web2AppDatabase.APP_SETUP_SETUP_NAME, 
				Web2AppDatabase.APP_SETUP_SETUP_VALUE }, 
				null, null, null, null, null);
	}

	/**
	 * The lookup is by key, so the cursor holds at most one row, already positioned on it.
	 */
	public Cursor queryAppSetting(long setup_srno, long app_srno) {
		Cursor cursor = database.query(true, Web2AppDatabase.TABLE_APP_SETUP, 
				new String[] { Web2AppDatabase.APP_SETUP_SETUP_SRNO, Web2AppDatabase.APP_SETUP_APP_SRNO, 
				Web2AppDatabase.APP_SETUP_SETUP_NAME, Web2AppDatabase.APP_SETUP_SETUP_VALUE }, 
				Web2AppDatabase.APP_SETUP_SETUP_SRNO + "=" + setup_srno + " and " + Web2AppDatabase.APP_SETUP_APP_SRNO + "=" + app_srno, 
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public Cursor rawAppSettingQuery(String query) {
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Only the name and value change. The key pair picks the row, and the result is false when no
	 * row matches.
	 */
	public boolean updateAppSetting(long setup_srno, long app_srno, String setup_name, String setup_value) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.APP_SETUP_SETUP_NAME, setup_name);
		values.put(Web2AppDatabase.APP_SETUP_SETUP_VALUE, setup_value);

		return database.update(Web2AppDatabase.TABLE_APP_SETUP, values, Web2AppDatabase.APP_SETUP_SETUP_SRNO + "=" + setup_srno + " and " 
				+ Web2AppDatabase.APP_SETUP_APP_SRNO + "=" + app_srno, null) > 0;
	}
	
	/**
	 * contents_srno comes from the caller because this table has no autoincrement.
	 */
	public long insertContents(long contents_srno, String contents_name) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.CONTENTS_CONTENTS_SRNO, contents_srno);
		values.put(Web2AppDatabase.CONTENTS_CONTENTS_NAME, contents_name);

		return database.insert(Web2AppDatabase.TABLE_CONTENTS, null, values);
	}

	public boolean deleteContents(long contents_srno) {
		return database.delete(Web2AppDatabase.TABLE_CONTENTS, Web2AppDatabase.CONTENTS_CONTENTS_SRNO + "=" 
													+ contents_srno, null) > 0;
	}

	public boolean deleteAllContents() {
		return database.delete(Web2AppDatabase.TABLE_CONTENTS, "1", null) > 0;
	}

	public Cursor queryContents() {
		return database.query(Web2AppDatabase.TABLE_CONTENTS, new String[] { Web2AppDatabase.CONTENTS_CONTENTS_SRNO, 
				Web2AppDatabase.CONTENTS_CONTENTS_NAME }, 
				null, null, null, null, null);
	}

	/**
	 * Positions the cursor on the matching row, if there is one.
	 */
	public Cursor queryContent(long contents_srno) {
		Cursor cursor = database.query(true, Web2AppDatabase.TABLE_CONTENTS, 
				new String[] { Web2AppDatabase.CONTENTS_CONTENTS_SRNO, Web2AppDatabase.CONTENTS_CONTENTS_NAME }, 
				Web2AppDatabase.CONTENTS_CONTENTS_SRNO + "=" + contents_srno, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public Cursor rawContentsQuery(String query) {
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Renames one contents entry by its number.
	 */
	public boolean updateContents(long contents_srno, String contents_name) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.CONTENTS_CONTENTS_NAME, contents_name);

		return database.update(Web2AppDatabase.TABLE_CONTENTS, values, 
				Web2AppDatabase.CONTENTS_CONTENTS_SRNO + "=" + contents_srno, null) > 0;
	}
	
	/**
	 * Links an app to a contents entry. Adding the same pair again makes insert return -1.
	 */
	public long insertUseContents(long app_srno, long contents_srno) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.USE_CONTENTS_APP_SRNO, app_srno);
		values.put(Web2AppDatabase.USE_CONTENTS_CONTENTS_SRNO, contents_srno);

		return database.insert(Web2AppDatabase.TABLE_USE_CONTENTS, null, values);
	}

	public boolean deleteUseContents(long app_srno, long contents_srno) {
		return database.delete(Web2AppDatabase.TABLE_USE_CONTENTS, Web2AppDatabase.USE_CONTENTS_APP_SRNO + "=" + app_srno + " and " 
				+ Web2AppDatabase.USE_CONTENTS_CONTENTS_SRNO + "=" + contents_srno, null) > 0;
	}

	public boolean deleteAllUseContents() {
		return database.delete(Web2AppDatabase.TABLE_USE_CONTENTS, "1", null) > 0;
	}

	public Cursor queryUseContents() {
		return database.query(Web2AppDatabase.TABLE_USE_CONTENTS, new String[] { Web2AppDatabase.USE_CONTENTS_APP_SRNO, 
				Web2AppDatabase.USE_CONTENTS_CONTENTS_SRNO }, 
				null, null, null, null, null);
	}

	public Cursor queryUseContent(long app_srno, long contents_srno) {
		Cursor cursor = database.query(true, Web2AppDatabase.TABLE_USE_CONTENTS, 
				new String[] { Web2AppDatabase.USE_CONTENTS_APP_SRNO, Web2AppDatabase.USE_CONTENTS_CONTENTS_SRNO }, 
				Web2AppDatabase.USE_CONTENTS_APP_SRNO + "=" + app_srno + " and " + Web2AppDatabase.USE_CONTENTS_CONTENTS_SRNO + "=" + contents_srno, 
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public Cursor rawUseContentsQuery(String query) {
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * All seven columns are written. The first three form the primary key.
	 */
	public long insertContentsSetting(long setup_srno, long app_srno, long contents_srno, String setup_name, String setup_value, int setup_order, int setup_degree) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.CONTENTS_SETUP_SETUP_SRNO, setup_srno);
		values.put(Web2AppDatabase.CONTENTS_SETUP_APP_SRNO, app_srno);
		values.put(Web2AppDatabase.CONTENTS_SETUP_CONTENTS_SRNO, contents_srno);
		values.put(Web2AppDatabase.COLUMN_SETUP_NAME, setup_name);
		values.put(Web2AppDatabase.COLUMN_SETUP_VALUE, setup_value);
		values.put(Web2AppDatabase.COLUMN_SETUP_ORDER, setup_order);
		values.put(Web2AppDatabase.COLUMN_SETUP_DEGREE, setup_degree);

		return database.insert(Web2AppDatabase.TABLE_CONTENTS_SETUP, null, values);
	}

	/**
	 * The delete needs all three key parts to match.
	 */
	public boolean deleteContentsSetting(long setup_srno, long app_srno, long contents_srno) {
		return database.delete(Web2AppDatabase.TABLE_CONTENTS_SETUP, Web2AppDatabase.CONTENTS_SETUP_SETUP_SRNO + "=" + setup_srno + " and " 
				+ Web2AppDatabase.CONTENTS_SETUP_APP_SRNO + "=" + app_srno + " and " 
				+ Web2AppDatabase.CONTENTS_SETUP_CONTENTS_SRNO + "=" + contents_srno, null) > 0;
	}

	public boolean deleteAllContentsSettings() {
		return database.delete(Web2AppDatabase.TABLE_CONTENTS_SETUP, "1", null) > 0;
	}

	public Cursor queryContentsSettings() {
		return database.query(Web2AppDatabase.TABLE_CONTENTS_SETUP, new String[] { Web2AppDatabase.CONTENTS_SETUP_SETUP_SRNO, 
				Web2AppDatabase.CONTENTS_SETUP_APP_SRNO, Web2AppDatabase.CONTENTS_SETUP_CONTENTS_SRNO, Web2AppDatabase.COLUMN_SETUP_NAME, 
				Web2AppDatabase.COLUMN_SETUP_VALUE, Web2AppDatabase.COLUMN_SETUP_ORDER, Web2AppDatabase.COLUMN_SETUP_DEGREE }, 
				null, null, null, null, null);
	}

	public Cursor queryContentsSetting(long setup_srno, long app_srno, long contents_srno) {
		Cursor cursor = database.query(true, Web2AppDatabase.TABLE_CONTENTS_SETUP, 
				new String[] { Web2AppDatabase.CONTENTS_SETUP_SETUP_SRNO, Web2AppDatabase.CONTENTS_SETUP_APP_SRNO, 
				Web2AppDatabase.CONTENTS_SETUP_CONTENTS_SRNO, Web2AppDatabase.COLUMN_SETUP_NAME, Web2AppDatabase.COLUMN_SETUP_VALUE, 
				Web2AppDatabase.COLUMN_SETUP_ORDER, Web2AppDatabase.COLUMN_SETUP_DEGREE }, 
				Web2AppDatabase.CONTENTS_SETUP_SETUP_SRNO + "=" + setup_srno + " and " 
				+ Web2AppDatabase.CONTENTS_SETUP_APP_SRNO + "=" + app_srno + " and "
				+ Web2AppDatabase.CONTENTS_SETUP_CONTENTS_SRNO + "=" + contents_srno, 
				null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public Cursor rawContentsSettingQuery(String query) {
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * Updates the four value columns. The three key parts pick the row.
	 */
	public boolean updateContentsSetting(long setup_srno, long app_srno, long contents_srno, String setup_name, String setup_value, int setup_order, int setup_degree) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.COLUMN_SETUP_NAME, setup_name);
		values.put(Web2AppDatabase.COLUMN_SETUP_VALUE, setup_value);
		values.put(Web2AppDatabase.COLUMN_SETUP_ORDER, setup_order);
		values.put(Web2AppDatabase.COLUMN_SETUP_DEGREE, setup_degree);

		return database.update(Web2AppDatabase.TABLE_CONTENTS_SETUP, values, Web2AppDatabase.CONTENTS_SETUP_SETUP_SRNO + "=" + setup_srno + " and " 
				+ Web2AppDatabase.CONTENTS_SETUP_APP_SRNO + "=" + app_srno + " and "
				+ Web2AppDatabase.CONTENTS_SETUP_CONTENTS_SRNO + "=" + contents_srno, null) > 0;
	}

	/**
	 * Returns -1 if the (class, detail) pair already exists.
	 */
	public long insertCommonCode(String common_clss_cd, String common_detail_cd, String common_detail_nm, String etc_cont, int sort_order) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.COLUMN_COMMON_CLSS_CD, common_clss_cd);
		values.put(Web2AppDatabase.COLUMN_COMMON_DETAIL_CD, common_detail_cd);
		values.put(Web2AppDatabase.COLUMN_COMMON_DETAIL_NM, common_detail_nm);
		values.put(Web2AppDatabase.COLUMN_ETC_CONT, etc_cont);
		values.put(Web2AppDatabase.COLUMN_SORT_ORDER, sort_order);

		return database.insert(Web2AppDatabase.TABLE_COMMON_CODE, null, values);
	}

	/**
	 * Both key parts are bound as arguments, so the codes go in without quoting.
	 */
	public boolean deleteCommonCode(String common_clss_cd, String common_detail_cd) {
		return database.delete(Web2AppDatabase.TABLE_COMMON_CODE, Web2AppDatabase.COLUMN_COMMON_CLSS_CD + "=? and " 
				+ Web2AppDatabase.COLUMN_COMMON_DETAIL_CD + "=?", new String[] { common_clss_cd, common_detail_cd }) > 0;
	}

	public boolean deleteAllCommonCodes() {
		return database.delete(Web2AppDatabase.TABLE_COMMON_CODE, "1", null) > 0;
	}

	public Cursor queryCommonCodes() {
		return database.query(Web2AppDatabase.TABLE_COMMON_CODE, new String[] { Web2AppDatabase.COLUMN_COMMON_CLSS_CD, 
				Web2AppDatabase.COLUMN_COMMON_DETAIL_CD, Web2AppDatabase.COLUMN_COMMON_DETAIL_NM, Web2AppDatabase.COLUMN_ETC_CONT,  
				Web2AppDatabase.COLUMN_SORT_ORDER }, 
				null, null, null, null, null);
	}

	/**
	 * Looks the row up by its bound key. The cursor is positioned on the match, if there is one.
	 */
	public Cursor queryCommonCode(String common_clss_cd, String common_detail_cd) {
		Cursor cursor = database.query(true, Web2AppDatabase.TABLE_COMMON_CODE, 
				new String[] { Web2AppDatabase.COLUMN_COMMON_CLSS_CD, Web2AppDatabase.COLUMN_COMMON_DETAIL_CD, Web2AppDatabase.COLUMN_COMMON_DETAIL_NM, 
				Web2AppDatabase.COLUMN_ETC_CONT, Web2AppDatabase.COLUMN_SORT_ORDER }, 
				Web2AppDatabase.COLUMN_COMMON_CLSS_CD + "=? and " + Web2AppDatabase.COLUMN_COMMON_DETAIL_CD + "=?", 
				new String[] { common_clss_cd, common_detail_cd }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	public Cursor rawCommonCodeQuery(String query) {
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	/**
	 * The class and detail codes only select the row. The name, extra text and order are
	 * overwritten.
	 */
	public boolean updateCommonCode(String common_clss_cd, String common_detail_cd, String common_detail_nm, String etc_cont, int sort_order) {
		ContentValues values = new ContentValues();
		values.put(Web2AppDatabase.COLUMN_COMMON_DETAIL_NM, common_detail_nm);
		values.put(Web2AppDatabase.COLUMN_ETC_CONT, etc_cont);
		values.put(Web2AppDatabase.COLUMN_SORT_ORDER, sort_order);

		return database.update(Web2AppDatabase.TABLE_COMMON_CODE, values, Web2AppDatabase.COLUMN_COMMON_CLSS_CD + "=? and " 
				+ Web2AppDatabase.COLUMN_COMMON_DETAIL_CD + "=?", new String[] { common_clss_cd, common_detail_cd }) > 0;
	}

	/**
	 * A call with only a query string resolves to this overload rather than the varargs one.
	 * insertDefaultAppSettings depends on that.
	 */
	public Cursor rawQuery(String query) {
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/** Runs new SQL with its values as ? arguments; the cursor is on its first row and the caller closes it. */
	public Cursor rawQuery(String query, String... args) {
		// The arguments bind in order to the ? marks in query.
		Cursor cursor = database.rawQuery(query, args);
		cursor.moveToFirst();
		return cursor;
	}
}
