/*
 * Wraps a SQLite file holding an ad table and a two-key code table. Raw query and execute need
 * open first and close after; the helper methods other than saveAdInfo open and close on their
 * own. Server ads are upserted as pending (ad_change 2) by saveAdsFromJson and marked ready (1)
 * with a local logo path by updateLogo, while getCodeName and updateCodeName read and write single
 * code values such as the last fetch hour. Both tables are created and a default GET_DATE row
 * seeded the first time the file is opened.
 */
package kr.co.belvano.web2app.ad;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.co.belvano.web2app.util.WebAppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDatabase {
    
    private static final String DB_NAME = "AdInfo.db";
    private static final int DB_VERSION = 1;
    private static final String AD_TABLE= "Ad_Info";
	private static final String CODE_TABLE= "Common_code";
	
	private static final String CREATE_AD_TABLE_SQL = "create table if not exists " + AD_TABLE + " (adinfo_srno integer not null, title text not null, desc text, start_date text, end_date text, update_date text, logo text, link text, etc text, ad_change integer, " + " PRIMARY KEY ( adinfo_srno ) );";
	private static final String CREATE_CODE_TABLE_SQL = "create table if not exists " + CODE_TABLE + " (common_clss_cd text not null, common_detail_cd text not null, common_detail_nm text, etc_cont text, sort_order integer, PRIMARY KEY ( common_clss_cd, common_detail_cd ) );";
    
    // Context of application who uses us.
    private final Context context;
    /**
     * Recreated on every open; db is usable only between open and close.
     */
    private AdDatabaseHelper helper;
    private SQLiteDatabase db;
    
    public AdDatabase(Context context) {
    	this.context = context;
    }
    
    public AdDatabase open() {
    	helper = new AdDatabaseHelper(context);
    	db = helper.getWritableDatabase();
    	return this;
    }
    
    public void close() {
    	helper.close();
    }
        
    public void execute(String query) {
    	WebAppUtils.logInfo("", "SQL: " + query);
    	db.execSQL(query);
    }
    
    public void delete() {
    	context.deleteDatabase(DB_NAME);
    }
    
    /**
     * The cursor comes back already positioned on its first row when there is one.
     */
    public Cursor query(String sql) {
    	Cursor cursor = db.rawQuery(sql, null);
    	if (cursor != null) {
			cursor.moveToFirst();
		}
    	return cursor;
    }
    
    public boolean isOpen() {
    	return db.isOpen();
    }
    
    /*--- 부가기능 메소드 ----*/
    
    // 코드에서 값 가져오기
    public String getCodeName(String groupCode, String code){
    	// Returns "" when no row matches, and whatever is stored, possibly null, when one does.
    	String codeName = "";
    	String selectQuery = "";   
    	    	
    	open(); 
    	
    	selectQuery = "SELECT Common_detail_nm FROM Common_Code ";
    	selectQuery += "WHERE common_clss_cd = '" + groupCode + "' and common_detail_cd = '" + code + "' ";
    	
        Cursor cursor = query(selectQuery);
        
        if (cursor.getCount() > 0) {
			cursor.moveToFirst();
        	codeName = cursor.getString(0);
		}        
        
        cursor.close();
        close();
        return codeName;
    }
     
    // 코드에서 값 수정 
    public void updateCodeName(String groupCode, String code, String codeName) {
    	// Changes only an existing row; the GET_DATE row seeded at creation is what lets
    	// AdBanner's stamp take effect.
    	String query = "Update Common_Code Set ";
    	query += "common_detail_nm = '" + codeName + "' ";
    	query += "WHERE common_clss_cd = '" + groupCode + "' and common_detail_cd = '" + code + "' ";
    	open();
    	execute(query);
    	close();
    }

    // 데이터 저장 및 업데이트 나온다~ 
    public void saveAdInfo(int serialNo, String title, String desc, String startDate, String endDate, String updateDate, String logo, String link, String etc) { 
    	// Expects the database to be open already, as saveAdsFromJson arranges. An existing row is
    	// rewritten and set back to pending only when its stored update_date is numerically lower
    	// than the incoming one; equal or older data leaves it untouched, and an unknown serial is
    	// inserted as pending.
    	Cursor cursor = null;
    	String query = ""; 

		query = "SELECT update_date FROM " + AD_TABLE + " WHERE adinfo_srno = '" + serialNo + "' ";
		
		cursor = query(query);
		if(cursor.getCount() > 0) { 
			cursor.moveToFirst();
			if ( Long.valueOf(cursor.getString(0)) < Long.valueOf(updateDate) ) {  // 2는 준비상태 
				query = "Update " + AD_TABLE + " Set ";
				// sqlEscapeString wraps each text value in quotes and escapes inner quotes.
				query += "title = " + DatabaseUtils.sqlEscapeString(title) + ", ";
				query += "desc = " + DatabaseUtils.sqlEscapeString(desc) + ", ";
				query += "start_date = " + DatabaseUtils.sqlEscapeString(startDate) + ", ";
				query += "end_date = " + DatabaseUtils.sqlEscapeString(endDate) + ", ";
				query += "update_date = " + DatabaseUtils.sqlEscapeString(updateDate) + ", ";
				query += "logo = " + DatabaseUtils.sqlEscapeString(logo) + ", ";
				query += "link = " + DatabaseUtils.sqlEscapeString(link) + ", ";
				query += "etc = " + DatabaseUtils.sqlEscapeString(etc) + ", ";
				query += "ad_change = '2' ";
				query += "Where adinfo_srno = '" + serialNo + "' ";
				execute(query);
			}
		} else {
			query = "Insert into " + AD_TABLE + " (adinfo_srno, title, desc, start_date, end_date, update_date, logo, link, etc, ad_change) ";
			query += "Values ( '" + serialNo + "', " + DatabaseUtils.sqlEscapeString(title) + ",";
			query += " " + DatabaseUtils.sqlEscapeString(desc) + ", " + DatabaseUtils.sqlEscapeString(startDate) + ", " + DatabaseUtils.sqlEscapeString(endDate) + ", " + DatabaseUtils.sqlEscapeString(updateDate) + ", " + DatabaseUtils.sqlEscapeString(logo) + ",";
			query += " " + DatabaseUtils.sqlEscapeString(link) + ", " + DatabaseUtils.sqlEscapeString(etc) + ", 2 ); ";
			execute(query);
		}

		cursor.close();
    }
    
    //서버에서 받은 정보를 모두 업데이트 한다
    public void saveAdsFromJson(JSONArray results) {
    	// A JSONException on any element ends the loop; rows saved before it remain.
    	try {	
    		JSONObject ad = null;
			open();
    		for (int i = 0; i < results.length(); i++) {						
				ad = results.getJSONObject(i);
												
				saveAdInfo(ad.getInt("ADINFO_SRNO")
						, ad.getString("ADINFO_TITLE")
						, ad.getString("ADINFO_DESC")
						, ad.getString("ADINFO_START_DATE")
						, ad.getString("ADINFO_END_DATE")
						, ad.getString("ADINFO_UPDATE_DATE")
						, ad.getString("ADINFO_LOGO")
						, ad.getString("ADINFO_LINK")
						, ad.getString("ADINFO_ETC"));
	    		
	    		WebAppUtils.logInfo("", "Myad updateAd");
			}
    		
			close();
    	} catch ( JSONException e ) { 
    		e.printStackTrace(); 
    	} 
    }
    
    public void deleteAllAds() {
		// Clears ads only; the code table, including GET_DATE, is kept.
		String deleteAdSql = "Delete From " + AD_TABLE + "; ";
		
		open();
		execute(deleteAdSql);
		close();
	}
    
    public void updateLogo(int adinfoSrno, String logoPath) {
    	String query = "";
    	query = "Update " + AD_TABLE + " Set ";
    	// ad_change 1 is the state AdBanner.reloadItems selects.
    	query += "ad_change = '1', ";
    	query += "logo = '" + logoPath + "' ";
    	query += "Where adinfo_srno = '" + adinfoSrno + "' "; 
    	open();
    	execute(query);
		close();
    }
    

	
	/*--- SQL 헬퍼 ---*/
	private class AdDatabaseHelper extends SQLiteOpenHelper {

		public AdDatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {			
			// Runs only when the file does not exist yet.
			db.execSQL(CREATE_AD_TABLE_SQL);
			db.execSQL(CREATE_CODE_TABLE_SQL);	
			insertDefaultCode(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Only logs; the schema is left as it is.
			WebAppUtils.logInfo("", "Upgrading db from version " + oldVersion
					+ " to " + newVersion
					+ ", which will update all old data");
			
		}
		
		/**
		 * Seeds the row that getCodeName and updateCodeName use for the fetch hour, with an empty
		 * value so the first AdBanner requests ads.
		 */
		public void insertDefaultCode(SQLiteDatabase db) {
			db.execSQL("insert into " + CODE_TABLE + " (common_clss_cd, common_detail_cd, common_detail_nm, sort_order) "
					+" Values ( 'AD', 'GET_DATE', '', 0); ");	
		}
	}

}
