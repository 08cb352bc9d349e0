/*
 * Keeps the app's local SQLite store and on-disk file cache for forecast pages. It holds saved
 * locations keyed by wmo, init data (page structure, localized names, static HTML) downloaded from
 * the init URL, per-location page content parsed from downloaded XML, a one-row session, key/value
 * data, and references to downloaded symbol files. Static fields (timestampCache, pagesStructure,
 * staticContent, fullInitLoaded, emptyCityTable, updateCounter) carry state between callers and
 * instances. The usual flow is: reInitPrefs or checkPrefs loads the init data and sets
 * fullInitLoaded; needsRefresh compares a page's oldest cached timestamp with a per-page period;
 * refresh downloads through updateCachePages and then rebuilds timestampCache; getCachePage serves
 * the stored HTML or a fallback page. Most methods catch SQLiteException, log it only when
 * MainActivity.LOGGING is set, and return null, -1, false or an empty string instead of throwing.
 */
package uk.co.mivavik.sail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppData {

	/**
	 * Log tag for every message this class writes.
	 */
	private final String TAG = "AppData"; 
	
	/**
	 * Static, so the manager obtained by the most recent constructor is the one every instance
	 * uses for downloads.
	 */
	private static RemoteContentManager rcManager=null;

	/**
	 * Context kept for the files directory, file output and string resources used by the cache and
	 * fallback-page methods.
	 */
	private Context contextPointer;
	
	/**
	 * Public and static; each new AppData replaces it, so all callers share the resolver from the
	 * last constructed instance.
	 */
	public static LinkResolver linkResolver=null;

	// INITIAL SETTINGS
	static final int MAXIMUM_NUM_OF_LOCATIONS = 10;
	/**
	 * Upper limit on saved locations, checked by checkLocationMaximum: 9 rows pass, 10 do not.
	 */
	static final int MAX_UPDATE_ATTEMPTS = 5;
	/**
	 * Default page lifetime in milliseconds: 3600 * 1000 * 2 = 7,200,000 ms. needsRefresh uses it
	 * for every pagekey except the radar and current pages.
	 */
	static final int REFRESH_TIME = (3600*1000)*2;		// 2 hours
	/**
	 * Static counter that getCachePage raises on a cache miss and resets on each return path.
	 */
	static int updateCounter = 0;

	/** DATABASE
	 * 
	 */
	static final String DATABASE = "appData.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the tables that exist
	 * for the old version and recreates them all empty.
	 */
	static final int VERSION = 3;

	/**
	 * Table names; onCreate and onUpgrade both use these constants, so a rename must stay
	 * consistent across the two.
	 */
	static final String CITIES_TABLE = "cities";
	static final String LOCALIZATION_TABLE = "localization";
	static final String PAGES_STRUCTURE_TABLE = "pages_structure";
	static final String STATIC_CONTENT_TABLE = "static_content";
	static final String CONTENT_CACHE_TABLE = "content_cache";
	static final String SESSION_TABLE = "session";
	static final String DATA_TABLE = "data";
	static final String FILE_TABLE = "file";

	/**
	 * CT_* are the cities table columns; the wmo of a city is stored in the column named "value".
	 */
	private static final String CT_ID = "_id";
	private static final String CT_NAME = "name";
	private static final String CT_WMO ="value";
	private static final String CT_TIMESTAMP = "timestamp";

	/**
	 * LT_* are the localization table columns; handle is the page key and value its display name.
	 */
	private static final String LT_ID = "_id";
	private static final String LT_HANDLE = "handle";
	private static final String LT_VALUE ="value";
	private static final String LT_TIMESTAMP = "timestamp";

	/**
	 * PST_* are the pages_structure columns, one row per menu entry with its parent and program.
	 */
	private static final String PST_ID = "_id";
	private static final String PST_KEY = "key";
	private static final String PST_PARENT = "parent";
	private static final String PST_PROGRAM = "program";
	private static final String PST_TIMESTAMP = "timestamp";
	/**
	 * Column list that checkPrefs uses as map keys when it copies pages_structure into memory.
	 */
	private static final String[] PST_COLUMNS = {PST_ID,PST_KEY,PST_PARENT, PST_PROGRAM, PST_TIMESTAMP};

	private static final String SCT_ID = "_id";
	private static final String SCT_HANDLE = "handle";
	private static final String SCT_CONTENT = "content";
	private static final String SCT_TIMESTAMP = "timestamp";
	/**
	 * Column list that checkPrefs uses as map keys when it copies static_content into memory.
	 */
	private static final String[] SCT_COLUMNS = {SCT_ID,SCT_HANDLE,SCT_CONTENT,SCT_TIMESTAMP};

	/**
	 * CCT_* are the content_cache columns: one HTML blob per wmo and pagekey, stamped when
	 * inserted.
	 */
	private static final String CCT_ID = "_id";
	private static final String CCT_WMO = "wmo";
	private static final String CCT_PAGEKEY = "pagekey";
	private static final String CCT_CONTENT ="content";
	private static final String CCT_TIMESTAMP = "timestamp";

	/**
	 * DT_* are the generic key/value data table columns; nothing enforces a unique key.
	 */
	private static final String DT_KEY = "key";
	private static final String DT_VALUE = "value";
	private static final String DT_TIMESTAMP = "timestamp";

	/**
	 * FT_* are the file table columns; the session table also reuses FT_WMO, FT_PAGEKEY and
	 * FT_TIMESTAMP as its column names.
	 */
	private static final String FT_WMO = "wmo";
	private static final String FT_PAGEKEY = "pagekey";
	private static final String FT_FILE = "file";
	private static final String FT_TIMESTAMP = "timestamp";

	/** HELPER CACHE OBJECTS
	 * 
	 */
	public static HashMap<String,String> timestampCache = null;
	/**
	 * In-memory copies of the pages_structure and static_content rows filled by checkPrefs; null
	 * means the table was empty or could not be read. updateTimestampCache only runs its query
	 * when pagesStructure is non-null.
	 */
	public static ArrayList<HashMap<String,String>> pagesStructure = null;
	public static ArrayList<HashMap<String,String>> staticContent = null;

	/**
	 * True once init data is known to be in the database; getStaticPage returns null while it is
	 * false.
	 */
	public static Boolean fullInitLoaded = false;

	/**
	 * Mirrors whether the cities table has rows; updated by the constructor, addCity, removeCity
	 * and purgeCity.
	 */
	public static Boolean emptyCityTable = true;
	
	/** DATABASE SPECIFIC INFORMATION AND WORKING VARIABLES
	 * 
	 */
	private final DbHelper dbHelper;

	/**
	 * Last database handle passed to onOpen, kept so that a later open or finalization closes it.
	 */
	private SQLiteDatabase openDatabase = null;

	/**
	 * Opens appData.db and creates or upgrades its eight tables; the outer class calls
	 * getReadableDatabase or getWritableDatabase on it for each operation.
	 */
	class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, DATABASE, null, VERSION);
		}

		
		
		/**
		 * Closes the last opened handle when the helper is garbage collected.
		 */
		@Override
		protected void finalize() {
			if (openDatabase != null)
				openDatabase.close();
		}

		/**
		 * Cities, localization, pages_structure, static_content and content_cache get an
		 * autoincrement _id; session, data and file have no key, so they accept duplicate rows.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			if(MainActivity.LOGGING)Log.i(TAG,"Creating database: "+DATABASE);
			db.execSQL("create table "+ CITIES_TABLE +" ("+CT_ID+" integer primary key autoincrement default 0, "+CT_NAME+" text, "+CT_WMO+" text, "+CT_TIMESTAMP+" long)");
			db.execSQL("create table "+ LOCALIZATION_TABLE +" ("+LT_ID+" integer primary key autoincrement default 0, "+LT_HANDLE+" text, "+LT_VALUE+" text, "+LT_TIMESTAMP+" long)");
			db.execSQL("create table "+ PAGES_STRUCTURE_TABLE +" ("+PST_ID+" integer primary key autoincrement default 0, "+PST_KEY+" text, "+PST_PARENT+" text, "+PST_PROGRAM+" text, "+PST_TIMESTAMP+" long)");
			db.execSQL("create table "+ STATIC_CONTENT_TABLE +" ("+SCT_ID+" integer primary key autoincrement default 0, "+SCT_HANDLE+" text, "+SCT_CONTENT+" blob, "+SCT_TIMESTAMP+" long)");
			db.execSQL("create table "+ CONTENT_CACHE_TABLE +" ("+CCT_ID+" integer primary key autoincrement default 0, "+CCT_WMO+" text, "+CCT_PAGEKEY+" text, "+CCT_CONTENT+" blob, "+CCT_TIMESTAMP+" long)");
			db.execSQL("create table "+ SESSION_TABLE + " ("+FT_WMO+" text, "+FT_PAGEKEY+" text, "+FT_TIMESTAMP+" long)");
			db.execSQL("create table "+ DATA_TABLE +" ("+DT_KEY+" text, "+DT_VALUE+" text, "+DT_TIMESTAMP+" long)");
			db.execSQL("create table "+ FILE_TABLE +" ("+FT_FILE+" text, "+FT_WMO+" text, "+FT_PAGEKEY+" text, "+FT_TIMESTAMP+" long)");
		}
		
		/**
		 * Only tables that existed in the old schema are dropped: session appeared at version 2,
		 * data and file at version 3. Dropping a table that does not exist would throw, so
		 * upgrading from version 1 skips those three. onCreate then rebuilds the whole schema, so
		 * every cached row is lost on upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table "+ CITIES_TABLE);
			db.execSQL("drop table "+ LOCALIZATION_TABLE);
			db.execSQL("drop table "+ PAGES_STRUCTURE_TABLE);
			db.execSQL("drop table "+ STATIC_CONTENT_TABLE);
			db.execSQL("drop table "+ CONTENT_CACHE_TABLE);
			if(oldVersion>=2){
				db.execSQL("drop table "+ SESSION_TABLE);
			}
			if(oldVersion>=3){
				db.execSQL("drop table "+ DATA_TABLE);
				db.execSQL("drop table "+ FILE_TABLE);
			}
			onCreate(db);
		}

		/**
		 * Keeps a single handle in openDatabase by closing the previous one before storing the new
		 * one.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			if (openDatabase != null) 
				openDatabase.close();
			openDatabase = db;
		}
		
	}
	
	/** PUBLIC FUNCTIONS TO MANIPULATE PAGE-CONTENT
	 * 
	 */
	
	public AppData(Context context) {
		
		// Order matters: the download manager and link resolver are set before the helper, and the
		// helper must exist before getCities queries the cities table to seed emptyCityTable.
		contextPointer = context;
		
		rcManager = RemoteContentManager.getInstance(context);
		
		linkResolver = new LinkResolver(context);
		
		dbHelper = new DbHelper(context);
		
		if(!getCities().isEmpty())emptyCityTable=false;
	
	}




	/**
	 * Decides whether a page for a location is stale. If timestampCache is null it is first
	 * rebuilt for this wmo; an existing cache is used as it is, whatever wmo it was built for.
	 * Returns true when there is still no cache, when the pagekey has no cached row, or when the
	 * oldest row is older than the page's period.
	 */
	public boolean needsRefresh(String pagekey,String wmo){
		//if timestampCache is empty or doesn't have key entry it needs to be updated
		if(timestampCache==null) updateTimestampCache(wmo);



		// Periods in milliseconds: radar and radarregion 300 * 1000 = 300,000 (5 minutes), current
		// 30 * 60 * 1000 = 1,800,000 (30 minutes), everything else REFRESH_TIME = 7,200,000 (2
		// hours).
		if(timestampCache!=null){
			Date tmpDate = new Date();			
			int refreshPeriod;
			if(pagekey.equals("radar") || pagekey.equals("radarregion") || pagekey.equals("radar")){
				refreshPeriod = (300*1000);	
			}else if(pagekey.equals("current")){
				refreshPeriod = 30*60*1000;
			}else{
				refreshPeriod = REFRESH_TIME;				
			}
			// Example: cached timestamp 1,000,000 and now 1,400,000 give an age of 400,000 ms, so
			// a radar page (limit 300,000) is stale while a current page (limit 1,800,000) is not.
			// A pagekey missing from the map falls through and returns true.
			if(timestampCache.containsKey(pagekey)){
				return (tmpDate.getTime()-Long.parseLong(timestampCache.get(pagekey)))>refreshPeriod;
			}
		}
		return true;
	}

	/**
	 * Checks whether every saved location has cached content for the pagekey. Rows are grouped by
	 * wmo, so the cursor count is the number of distinct locations with content; it must equal the
	 * number of cities. Returns false when pagesStructure is null or the query fails.
	 */
	public boolean contentForEachWMO(String pagekey){
		if(pagesStructure!=null){
			try{
				SQLiteDatabase db = dbHelper.getReadableDatabase();

				String[] columns = {CCT_WMO};
				String[] selection = {pagekey};
				Cursor tmpCursor = db.query(CONTENT_CACHE_TABLE,columns,"pagekey=?",selection,CCT_WMO,null,null);

				if(tmpCursor.getCount()==getWMOs().size()){
					tmpCursor.close();
					return true;
				}
				tmpCursor.close();

			}catch(SQLiteException sqle){
				if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			}
		}
		return false;
	}
	
	/**
	 * Rebuilds the timestamp cache for the wmo saved in the session table.
	 */
	public boolean updateTimestampCache(){
		
		return updateTimestampCache(getSessionWmo());
		
	}
	

	/**
	 * Rebuilds timestampCache as pagekey to oldest stored timestamp for one wmo. The existing map
	 * is cleared first; it is only replaced when the query returns rows, so for a location with no
	 * cached content the cache ends up empty rather than null. Returns true when the query ran,
	 * false when pagesStructure is null or SQLite fails.
	 */
	public boolean updateTimestampCache(String wmo){


		//clean timestampCache
		if (timestampCache!=null)timestampCache.clear();
		boolean success=false;
		// Local copy of the static structure list, used only for the null check below.
		ArrayList<HashMap<String,String>> pagesStructure = AppData.pagesStructure;
		try{
			if(pagesStructure!=null){
				SQLiteDatabase db = dbHelper.getReadableDatabase();

				// min(timestamp) makes each page's age that of its oldest row, so a page counts as
				// stale as soon as any part of it is.
				String[] columns = {CCT_PAGEKEY,"min("+CCT_TIMESTAMP+")"};
				Cursor tmpCursor = db.query(CONTENT_CACHE_TABLE,columns,CCT_WMO+"=?",new String[]{String.valueOf(wmo)},CCT_PAGEKEY,null,CCT_PAGEKEY+" ASC");

				// build timestampCache based on result of cursor
				HashMap<String,String> map = new HashMap<String,String>();
				int pagekeyColumnIndex = tmpCursor.getColumnIndex(CCT_PAGEKEY);
				// The aggregate column is named after its expression, not "timestamp", so it is
				// read by position (index 1 in the columns array) instead of by name.
				int timestampColumnIndex = 1;

				if (tmpCursor.getCount()>0){

					tmpCursor.moveToFirst();
					map.put(tmpCursor.getString(pagekeyColumnIndex),tmpCursor.getString(timestampColumnIndex));

					while(tmpCursor.moveToNext()){
						map.put(tmpCursor.getString(pagekeyColumnIndex),tmpCursor.getString(timestampColumnIndex));
					}
					// Values stay as strings of epoch milliseconds; needsRefresh parses them with
					// Long.parseLong.
					timestampCache = map;
				}

				tmpCursor.close();
				success=true;
			}
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			success=false;
		}

		return success;
	}
	
	/**
	 * Counter helpers work on the static field, so all instances share one count.
	 */
	private void resetUpdateCounter(){
		updateCounter = 0;
	}
	
	private void increaseUpdateCounter(){
		updateCounter++;
	}

	private Integer getUpdateCounter(){
		return updateCounter;
	}
	
	/**
	 * Downloads fresh content for one page and location, then rebuilds timestampCache so the next
	 * needsRefresh sees the new timestamps. Does nothing when either argument is empty.
	 */
	public void refresh(String pagekey,String wmo){
		
		if(!pagekey.equals("") && !wmo.equals("")){
			updateCachePages(pagekey,wmo);
			//repair timestampCache
			updateTimestampCache(wmo);
		}
	}

	/**
	 * Runs the init download only while fullInitLoaded is false; once it succeeds, later calls
	 * return true without touching the network. Returns the resulting flag.
	 */
	public boolean reInitPrefs(){
		if(!fullInitLoaded){
			if(initPrefs()){
				fullInitLoaded = true;
			}
		}
		return fullInitLoaded;
	}

	/**
	 * Rebuilds the link resolver and clears fullInitLoaded so that the next reInitPrefs downloads
	 * the init data again.
	 */
	public void forceInitPrefs(){
				
		//rebuild prefs
		linkResolver.initLinkResolver(contextPointer);
		fullInitLoaded=false;

	}
	
	/**
	 * Downloads the init XML and repopulates the static content, page structure and localization
	 * tables. Returns true only when connected, a response arrives, it parses, and the root
	 * element is "init".
	 */
	private boolean initPrefs(){

		if(RemoteContentManager.connected){
			// The three init tables are emptied before the download, so a failed download leaves
			// them empty until the next successful run.
			purgeInitTables();

			String response = rcManager.readStringFromURL(linkResolver.getInitURL());

			Document init = null;

			if (response!=null){
				
				if(MainActivity.LOGGING)Log.d(TAG,"retrieving init-data...");
				// Every occurrence of "iPhone" in the whole response is replaced with "Android"
				// before parsing.
				init = XMLParser.XMLfromString(response.replaceAll("iPhone", "Android"));
				if(MainActivity.LOGGING)Log.d(TAG,"init-data retrieved, parsing...");
	
				if(init!=null){
					Element docElement = init.getDocumentElement();
		
					if (docElement.getTagName().equals("init")){
						Element tmpElement;
						NodeList nodeList = docElement.getElementsByTagName("file");
		
						for(int i=0; i<nodeList.getLength(); i++){
		
							tmpElement = (Element) nodeList.item(i);
		
							//get Menu.xml and parse
							if(tmpElement.getAttributes().getNamedItem("name").getTextContent().equals("menu.xml")){
		
								// The menu file's text content is itself an XML document and is
								// parsed a second time.
								Document menu = XMLParser.XMLfromString(tmpElement.getTextContent());
								Element menuElement = menu.getDocumentElement();
								ArrayList<HashMap<String,String>> pagesList;
								// Main pages give only localized names; the structure list below
								// gives both a pages_structure row and a localized name for each
								// entry.
								pagesList = XMLParser.getMainPages(menuElement);
		
								for(int j=0; j<pagesList.size();j++){
									insertLocalizedNameIntoDb(pagesList.get(j));
								}
		
								ArrayList<HashMap<String,String>> menuList;
								menuList = XMLParser.getPagesStructure(menuElement);
		
								for(int j=0; j<menuList.size();j++){
									insertMenuIntoDb(menuList.get(j));
									insertLocalizedNameIntoDb(menuList.get(j));
								}
								//get all other static content
							}else{
								// The element is turned into a handle/content map and stored as
								// one static page.
								HashMap<String,String> staticContent = XMLParser.getStaticContent(tmpElement);
								insertStaticContentIntoDb(staticContent);
							}
		
						}
						if(MainActivity.LOGGING)Log.d(TAG,"done parsing init-data.");
						// Returns true even if individual inserts failed, since the insert helpers
						// log and swallow their own errors.
						return true;
					}
				}
			}
		}
    	// Offline, no response, unparsable XML or a different root element all end here.
    	return false;
	}

	/**
	 * Loads the page structure and static content tables into the static lists. fullInitLoaded
	 * becomes true only when both tables have rows, because getFullTableContent returns null for
	 * an empty table.
	 */
	public boolean checkPrefs(){
		
		pagesStructure = getFullTableContent(PAGES_STRUCTURE_TABLE, PST_COLUMNS,pagesStructure);
        staticContent = getFullTableContent(STATIC_CONTENT_TABLE, SCT_COLUMNS,staticContent);
        
        if(pagesStructure!=null && staticContent!= null){
        	fullInitLoaded = true;
        }else{
        	fullInitLoaded = false;
        }
        
        return fullInitLoaded;
	}

	/** GENERIC DB-HELPER FUNCTIONS
	 * 
	 */

	private void dumpTableToLog(String table) {
		// Logs every column of every row of the table; the database handle is closed in the
		// finally block once the dump ends.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor tmpCursor = db.query(table, null, null, null, null, null, null);

			while(tmpCursor.moveToNext()){

				if(MainActivity.LOGGING)Log.i(TAG,"Dump for table: "+table);

				for (int i=0; i<tmpCursor.getColumnCount(); i++) {
					if(MainActivity.LOGGING)Log.i(TAG,"   "+tmpCursor.getColumnName(i)+": "+tmpCursor.getString(i));
				}

				if(MainActivity.LOGGING)Log.i(TAG,"###next row###");
			}
			tmpCursor.close();
		} finally {
			db.close();
		}
	}
	
	/**
	 * Stores one menu entry (key, parent, program) stamped with the current time; returns the new
	 * row id, or -1 for an empty map. insertOrThrow raises an SQLiteException on failure, which is
	 * not caught here.
	 */
	private long insertMenuIntoDb(HashMap<String,String> fieldList){
		long id=-1;

		if(fieldList.isEmpty()) return id;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {

			Date tmpDate = new Date();			
			ContentValues cv = new ContentValues();

			cv.put(PST_KEY,fieldList.get(PST_KEY));	
			cv.put(PST_PARENT,fieldList.get(PST_PARENT));
			cv.put(PST_PROGRAM,fieldList.get(PST_PROGRAM));	
			cv.put(PST_TIMESTAMP, tmpDate.getTime());

			id = db.insertOrThrow(PAGES_STRUCTURE_TABLE, null, cv);

		} finally {
			db.close();
		}
		return id;
	}

	/**
	 * Wrapper that opens a writable database and stores one static page; returns the row id, or -1
	 * on an empty map or an SQLite error.
	 */
	private long insertStaticContentIntoDb(HashMap<String,String> fieldList){
		long id=-1;

		if(fieldList.isEmpty()) return id;
		
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();


			id = insertStaticContentIntoDb(db,fieldList);


		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return id;


	}

	/**
	 * Reads the "handle" and "content" keys from the map; the content goes into the blob column as
	 * text.
	 */
	private long insertStaticContentIntoDb(SQLiteDatabase db, HashMap<String,String> fieldList)throws SQLiteException{

		Date tmpDate = new Date();			

		ContentValues cv = new ContentValues();
		cv.put(SCT_HANDLE,fieldList.get("handle"));	
		cv.put(SCT_CONTENT,fieldList.get("content"));
		cv.put(SCT_TIMESTAMP, tmpDate.getTime());


		return db.insertOrThrow(STATIC_CONTENT_TABLE, null, cv);
	}

	/**
	 * Inserts all parsed page rows in a single transaction. A row that throws is logged and
	 * skipped without blocking the commit; only a negative id from the row insert sets errorFlag,
	 * and then the whole batch is rolled back. Returns true whenever the transaction ran to its
	 * end, whether committed or rolled back; false for an empty list or when no writable database
	 * could be opened.
	 */
	private boolean insertContentCacheIntoDb(ArrayList<HashMap<String,String>> fieldList){
		boolean success = false;

		if(fieldList.isEmpty()) return success;
		
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();										// BEGIN TRANSACTION 

			try {												


				int i=0;
				boolean errorFlag=false;

				while(i<fieldList.size()){
					try{
						if(!(insertContentCacheIntoDb(db,fieldList.get(i))>=0)) errorFlag=true;
					}catch(SQLiteException sqle){
						if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
					}
					i++;
				}

				// Without setTransactionSuccessful, endTransaction rolls back every insert made in
				// this batch.
				if(!errorFlag){
					db.setTransactionSuccessful();							// everything went well so far
				}											 

			}catch(SQLiteException sqle){
				if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			}finally{
				// endTransaction is in finally so the transaction is always closed, even when an
				// exception escapes the loop.
				db.endTransaction();									// if everything went well the transaction will be successfully --> else rollback
			}
			success = true;
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return success;
	}

	/**
	 * Stores one wmo/pagekey/content row stamped with the current time; these stamps are what
	 * updateTimestampCache reads back.
	 */
	private long insertContentCacheIntoDb(SQLiteDatabase db, HashMap<String,String> fieldList)throws SQLiteException {

		Date tmpDate = new Date();			

		ContentValues cv = new ContentValues();

		cv.put(CCT_WMO,fieldList.get(CCT_WMO));	
		cv.put(CCT_PAGEKEY,fieldList.get(CCT_PAGEKEY));	
		cv.put(CCT_CONTENT,fieldList.get(CCT_CONTENT));	
		cv.put(CCT_TIMESTAMP, tmpDate.getTime());

		return db.insertOrThrow(CONTENT_CACHE_TABLE, null, cv);
	}


	/**
	 * Wrapper for one localized name; returns the row id, or -1 on an empty map or an SQLite
	 * error.
	 */
	private long insertLocalizedNameIntoDb(HashMap<String,String> fieldList){
		long id=-1;

		if(fieldList.isEmpty()) return id;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			id = insertLocalizedNameIntoDb(db,fieldList);

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return id;


	}

	/**
	 * The map's "key" becomes the handle and "name" the stored value. getLocalizedString only
	 * returns a value when exactly one row exists per handle.
	 */
	private long insertLocalizedNameIntoDb(SQLiteDatabase db, HashMap<String,String> fieldList)throws SQLiteException{

		db.rawQuery("delete from " + LOCALIZATION_TABLE + " where "+LT_HANDLE+" = ?",new String[]{String.valueOf(fieldList.get("key"))});

		Date tmpDate = new Date();			

		ContentValues cv = new ContentValues();
		cv.put(LT_HANDLE,fieldList.get("key"));	
		cv.put(LT_VALUE,fieldList.get("name"));
		cv.put(LT_TIMESTAMP, tmpDate.getTime());

		return db.insertOrThrow(LOCALIZATION_TABLE, null, cv);
	}


	/**
	 * Replaces the stored session with this wmo and pagekey; an empty pagekey is rejected, an
	 * empty wmo is accepted. Returns true when the insert produced a row id.
	 */
	public boolean insertSession(String wmo, String pagekey){
		boolean success = false;
		
		if(pagekey.equals("")) return success;
		
		if(MainActivity.LOGGING)Log.d(TAG,"inserting session: "+wmo+" -- "+pagekey);
		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			success = (insertSessionIntoDb(db,wmo,pagekey)!=-1);

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return success;
	}
	
	/**
	 * purgeSession runs first so the session table keeps at most one row, which getSessionWmo and
	 * getSessionPagekey read.
	 */
	private long insertSessionIntoDb(SQLiteDatabase db, String wmo, String pagekey)throws SQLiteException{

		purgeSession();
		
		Date tmpDate = new Date();			

		ContentValues cv = new ContentValues();
		cv.put(FT_WMO,wmo);	
		cv.put(FT_PAGEKEY,pagekey);
		cv.put(FT_TIMESTAMP, tmpDate.getTime());

		return db.insertOrThrow(SESSION_TABLE, null, cv);
	}
	
	/**
	 * Appends a key/value row. Earlier rows with the same key stay, and getDataValue returns ""
	 * once a key has more than one row, so callers that overwrite a key need deleteDataKey first.
	 * The result only reports that no SQLiteException occurred.
	 */
	public boolean insertData(String key,String value){
		boolean success = false;
		
		if(key.equals("")) return success;
		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			if(insertDataIntoDb(db,key,value)!=-1 && MainActivity.LOGGING)Log.d(TAG,"data saved: key=\""+key+"\" value=\""+value+"\"");

			success = true;
			
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return success;
	}

	/**
	 * Stores the value with the current time, which getDataTimestamp returns as text.
	 */
	private long insertDataIntoDb(SQLiteDatabase db, String key, String value)throws SQLiteException{
		
		Date tmpDate = new Date();			

		ContentValues cv = new ContentValues();
		cv.put(DT_KEY,key);	
		cv.put(DT_VALUE,value);
		cv.put(DT_TIMESTAMP, tmpDate.getTime());

		return db.insertOrThrow(DATA_TABLE, null, cv);
	}
	
	/**
	 * Records that a downloaded file is used by a location and page; each call adds a row, and
	 * getFileCount counts these rows to decide when a file may be deleted.
	 */
	public boolean insertFile(String file,String wmo, String pagekey){
		boolean success = false;
		
		if(pagekey.equals("")) return success;
		
		if(MainActivity.LOGGING)Log.d(TAG,"inserting file: "+file+" for "+wmo+" -- "+pagekey);
		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			success = (insertFileIntoDb(db,file,wmo,pagekey)!=-1);

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return success;
	}
	
	/**
	 * A file shared by several locations or pages gets one row per user.
	 */
	private long insertFileIntoDb(SQLiteDatabase db, String file, String wmo, String pagekey)throws SQLiteException{
		
		Date tmpDate = new Date();			

		ContentValues cv = new ContentValues();
		cv.put(FT_FILE,file);	
		cv.put(FT_WMO,wmo);
		cv.put(FT_PAGEKEY,pagekey);
		cv.put(FT_TIMESTAMP, tmpDate.getTime());

		return db.insertOrThrow(FILE_TABLE, null, cv);
	}

	/**
	 * Wrapper that stores one city; returns the row id, or -1 for an empty map or an SQLite error.
	 */
	private long insertCityIntoDb(HashMap<String,String> fieldList){
		long id = -1;

		if(fieldList.size()<1) return id;
		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			id = insertCityIntoDb(db,fieldList);

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return id;


	}

	/**
	 * The input map is read with keys "name" and "wmo", while getCities returns maps keyed "city"
	 * and "wmo".
	 */
	private long insertCityIntoDb(SQLiteDatabase db, HashMap<String,String> fieldList)throws SQLiteException{
		Date tmpDate = new Date();			

		ContentValues cv = new ContentValues();
		cv.put(CT_NAME,fieldList.get(CT_NAME));	
		cv.put(CT_WMO,fieldList.get("wmo"));
		cv.put(CT_TIMESTAMP, tmpDate.getTime());

		return db.insertOrThrow(CITIES_TABLE, null, cv);
	}

	/**
	 * In the free version only one location is kept: the cities table, all cached pages and the
	 * whole files directory are wiped before the new city is inserted. emptyCityTable is then
	 * recomputed from the table.
	 */
	public void addCity(HashMap<String,String> fieldList){

		if(MainActivity.FREE_VERSION){
			purgeCity();
			purgeCache();
			purgeBitmapCache();
		}
		
		insertCityIntoDb(fieldList);
		
		if(!getCities().isEmpty(  )){
			emptyCityTable=false;
		}else{
			emptyCityTable=true;
		}
	}

	/**
	 * Wrapper around the delete; returns the number of rows removed, or -1 for an empty wmo or an
	 * SQLite error.
	 */
	private long removeCityFromDb(String wmo){
		long id = -1;

		if(wmo.length()<1) return id;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			id = removeCityFromDb(db,wmo);

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return id;


	}

	/**
	 * Removes every city row with this wmo, duplicates included.
	 */
	private long removeCityFromDb(SQLiteDatabase db, String wmo)throws SQLiteException{
		return db.delete(CITIES_TABLE, CT_WMO+"=?", new String[]{wmo});
	}


	/**
	 * Removes a location with its cached pages, its per-location directory and its file
	 * references, then recomputes emptyCityTable.
	 */
	public void removeCity(String wmo) {

		removeCityFromDb(wmo);
		purgeCityCache(wmo);
		purgeCityBitmapCache(wmo);
		
		if(!getCities().isEmpty()){
			emptyCityTable=false;
		}else{
			emptyCityTable=true;
		}
	}

	/**
	 * Drops one reference row for a file, location and page; any empty argument makes it a no-op.
	 */
	private void removeFileFromDb(String file,String wmo,String pagekey){

		if(file.equals("") || wmo.equals("") || pagekey.equals("")) return;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete(FILE_TABLE, FT_FILE+"=? and "+FT_WMO+"=? and "+FT_PAGEKEY+"=?", new String[]{file, wmo, pagekey});
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

	}
	
	/**
	 * Drops a file's references for a location across all of its pages.
	 */
	private void removeFileFromDb(String file,String wmo){

		if(file.equals("") || wmo.equals("")) return;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete(FILE_TABLE, FT_FILE+"=? and "+FT_WMO+"=?", new String[]{file, wmo});
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

	}
	
	/**
	 * Empties the three tables the init download refills.
	 */
	private void purgeInitTables() {

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			db.delete(STATIC_CONTENT_TABLE, null, null);
			db.delete(PAGES_STRUCTURE_TABLE, null, null);
			db.delete(LOCALIZATION_TABLE, null, null);
			
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}
		
	}
	
	/**
	 * Deletes all cached page content and clears timestampCache in finally, so needsRefresh finds
	 * no entry and reports every page as stale.
	 */
	public void purgeCache(){

		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		db.delete(CONTENT_CACHE_TABLE, null, null);
    		
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}finally{
			// repair timestampCache
			if (timestampCache!=null)timestampCache.clear();
		}

	}

	/**
	 * Empties the cities table and sets emptyCityTable only if the delete did not throw.
	 */
	public void purgeCity(){

		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		db.delete(CITIES_TABLE, null, null);
    		emptyCityTable=true;
    		
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

	}

	/**
	 * Clears the session row; insertSessionIntoDb calls it before each insert.
	 */
	public void purgeSession(){

		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		db.delete(SESSION_TABLE, null, null);
    		
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

	}
	
	/**
	 * Deletes every file reference, for all locations and pages.
	 */
	public void purgeFile(){

		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		db.delete(FILE_TABLE, null, null);
    		
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

	}

	/**
	 * Deletes the whole app files directory tree, the directory itself included; errors are logged
	 * and ignored.
	 */
	private void purgeBitmapCache(){

	    String bitmapPath = contextPointer.getFilesDir().toString();
	    
	    File bitmapDir = new File(bitmapPath);
	    
	    try{
		    if(bitmapDir.isDirectory()){
		    	reverseDeleteDirectories(bitmapPath);
		    }
	    }catch(Exception e){ 
	    	if(MainActivity.LOGGING)Log.d(TAG,e.toString());
	    };
	}
	
	/**
	 * Deletes cached content for this location for every pagekey whose program matches that of the
	 * given pagekey, so pages sharing a program are invalidated together. Example: if pagekeys "a"
	 * and "b" both have program "p", purging "a" also removes "b" for this wmo.
	 */
	private void purgePartialCache(String pagekey,String wmo){

		if(pagekey.equals("") || wmo.equals("")) return;
		
		try{
			// getProgram returns null when the pagekey has no single structure row; String.valueOf
			// then yields "null", which matches no program, so nothing is deleted.
			String program = getProgram(pagekey);

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			String[] columns = {PST_KEY};
			Cursor tmpCursor = db.query(PAGES_STRUCTURE_TABLE,columns,PST_PROGRAM+"=?",new String[]{String.valueOf(program)},null,null,null);
			
			while(tmpCursor.moveToNext()){
				db.delete(CONTENT_CACHE_TABLE, CCT_PAGEKEY+"=? and "+CCT_WMO+"=?", new String[]{String.valueOf(tmpCursor.getString(0)), wmo});
			}
			
			tmpCursor.close();
			
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

	}
	
	/**
	 * Deletes the plain files, not subdirectories, in filesDir/wmo/program; programs starting with
	 * "city" and an empty wmo are skipped.
	 */
	private void purgePartialBitmapCache(String wmo,String pagekey){
		
		if(getProgram(pagekey).startsWith("city")||wmo.equals("")) return;
		
	    // getProgram is queried again to build the directory path.
	    String bitmapPath = contextPointer.getFilesDir().toString()+"/"+wmo+"/"+getProgram(pagekey);
	    
	    File bitmapDir = new File(bitmapPath);
	    if(MainActivity.LOGGING)Log.d(TAG,pagekey+" -- "+getCityName(wmo)+" ("+wmo+")"+" -- purging bitmap-path: "+bitmapPath);
	    try{
		    if(bitmapDir.isDirectory()){
				File[] files= bitmapDir.listFiles();
					if(files!=null){
					    for (File f : files){	
							if (f.isFile()) f.delete();
					    }
					}	    	
		    }
	    }catch(Exception e){ 
	    	if(MainActivity.LOGGING)Log.d(TAG,e.toString());
	    };


	}

	/**
	 * Deletes every cached page of one location; an empty wmo is ignored.
	 */
	private void purgeCityCache(String wmo){
		

		if(wmo.equals("")) return;
		
		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		db.delete(CONTENT_CACHE_TABLE, CCT_WMO+"=?", new String[]{wmo});
    		
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

	}

	/**
	 * Removes a location's directory, then releases its file references: a file referenced only
	 * once is deleted from the files folder, and every referenced file loses this location's row.
	 */
	private void purgeCityBitmapCache(String wmo){
		

		if(wmo.equals("")) return;
		
	    // Per-location directory under the app files dir; reverseDeleteDirectories removes it with
	    // all contents.
	    String bitmapPath = contextPointer.getFilesDir().toString()+"/"+wmo;
	    
	    File bitmapDir = new File(bitmapPath);
	    
	    try{
		    if(bitmapDir.isDirectory()){
		    	reverseDeleteDirectories(bitmapPath);
		    }
	    }catch(Exception e){ 
	    	if(MainActivity.LOGGING)Log.d(TAG,e.toString());
	    };

		
		//check if file -- wmo or path  -- is still used by another location
	    // if file -- wmo / file -- isn't used anymore ==> delete! -- if file is still used, remove wmo reference
		
		String path = "/files/";
		
		// dbFileList holds every file recorded for this location, across all pages.
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> dbFileList = getFiles(wmo);
		if(dbFileList!=null && dbFileList.size()>0){
			for(int j=0;j<dbFileList.size();j++){
				//check if file is still used
				int fileCount = getFileCount(dbFileList.get(j));
				
				// if file it's NOT used by any other city
				if(fileCount==1){
					// delete file 
					if(MainActivity.LOGGING)Log.d(TAG,"deleting file: "+contextPointer.getFilesDir().toString() + path + dbFileList.get(j));
					// A count of 1 means this location's row is the only reference, so the file
					// can go.
					deleteImagefile(contextPointer.getFilesDir().toString() + path + dbFileList.get(j));
				}
				// in any case remove this location's reference
				if(fileCount>=1){
					//remove file from DB
					if(MainActivity.LOGGING)Log.d(TAG,"removing file from database: "+ dbFileList.get(j) + " -- for wmo:" + wmo);
					// Rows for other pages of the same location are removed too, since the delete
					// matches on file and wmo only.
					removeFileFromDb(dbFileList.get(j),wmo);
				}
			}
		}
	    
	    
	}
	
	/**
	 * Deletes every row with this key; an empty key is ignored.
	 */
	public void deleteDataKey(String key){
        if(key.equals("")) return;

		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		db.delete(DATA_TABLE, DT_KEY+"=?", new String[]{key});
    		
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}
	}
	
	/** CHECKTOOLS
	 * 
	 */

	public boolean checkLocationExists(String wmo){
		// True when at least one city row has this wmo; false for an empty wmo, no match or an
		// SQLite error.
		boolean result = false;

		if(wmo.equals("")) return result;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String[] columns = {CT_WMO};
			Cursor tmpCursor = db.query(CITIES_TABLE,columns,CT_WMO+"=?",new String[]{wmo},null,null,null);

			//if cursor has entries
			if(tmpCursor.moveToFirst()&&tmpCursor.getCount()>=1){
				tmpCursor.close();
				return true;
			}

			tmpCursor.close();

			return result;    
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return result;
	}

	
	/**
	 * True when the data table has at least one row with the key. The table is dumped to the log
	 * before the query.
	 */
	public boolean checkDataKeyExists(String key){
		boolean result = false;
			
		if(key.equals("")) return result;
			
		try{
			// dumpTableToLog closes the database handle when it finishes; the following
			// getReadableDatabase call asks the helper for one again.
			dumpTableToLog(DATA_TABLE);
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String[] columns = {DT_KEY};
			Cursor tmpCursor = db.query(DATA_TABLE,columns,DT_KEY+"=?",new String[]{key},null,null,null);
			try{
			//if cursor has entries
			if(tmpCursor.moveToFirst()&&tmpCursor.getCount()>=1){
				tmpCursor.close();
				return true;
			}
			}catch(IllegalStateException ise){
				if(MainActivity.LOGGING)Log.d(TAG,ise.getMessage());
				return false;
			}

			tmpCursor.close();

			return result;    
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return result;
	}

	
	/**
	 * True while fewer than MAXIMUM_NUM_OF_LOCATIONS cities are saved; an empty table passes, and
	 * an SQLite error returns false.
	 */
	public boolean checkLocationMaximum(){
		boolean result = false;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String[] columns = {CT_WMO};
			Cursor tmpCursor = db.query(CITIES_TABLE,columns,null,null,null,null,null);

			//an empty table is always below the maximum
			if(tmpCursor.moveToFirst()){
				// Example: with 9 rows 9 < 10 returns true; with 10 it falls through to false.
				if(tmpCursor.getCount()<MAXIMUM_NUM_OF_LOCATIONS){
					tmpCursor.close();
					return true;
				}
			}else{
				tmpCursor.close();
				return true;
			}

			tmpCursor.close();

			return result;    
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return result;
	}

	/** HELPERS TO GET PAGE-INFORMATION
	 * 
	 */
	public String getProgram(String pagekey){
		// Returns the program of a pagekey from pages_structure, or null when the key is empty,
		// missing, duplicated or the query fails.
		String program = null;

		if(pagekey.equals("")) return program;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {PST_PROGRAM};
			Cursor tmpCursor = db.query(PAGES_STRUCTURE_TABLE,columns,PST_KEY+"=?",new String[]{pagekey},null,null,null);

			if(tmpCursor.moveToFirst()&&tmpCursor.getCount()==1){
				program = tmpCursor.getString(0);
			}

			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return program;
	}

	/**
	 * Reads a static page by handle. Returns null before init data is loaded, for an empty handle,
	 * or on error; a missing handle returns the no-data page instead.
	 */
	private String getStaticPage(String handle) {
		String content=null;

		if(!fullInitLoaded) return null;
		
		if(handle.equals("")) return content;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {SCT_CONTENT};
			Cursor tmpCursor = db.query(STATIC_CONTENT_TABLE,columns,SCT_HANDLE+"=?",new String[]{handle},null,null,null);	

			if(tmpCursor.moveToFirst()&&tmpCursor.getCount()==1){
				content = tmpCursor.getString(0);
				tmpCursor.close();
				return content;
			}

			tmpCursor.close();

			// Without this check, a missing nodata.html would call getNoDataPage, which calls back
			// here for nodata.html, without end; returning null lets getNoDataPage fall back to
			// built-in HTML.
			if(handle.equals("nodata.html")) return content;
			return getNoDataPage();
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return content;
	}

	/** PREF FUNCTIONS
	 * 
	 */

	public String getNoDataPage(){
		// Uses the downloaded nodata.html, or the built-in message page when it is missing or init
		// data is not loaded.
		String page = getStaticPage("nodata.html");
		if(page==null){
			page=getFallbackContent();
		}
		return page;
	}

	/**
	 * Same fallback rule as getNoDataPage, for loading.html.
	 */
	public String getLoadingPage(){
		String page = getStaticPage("loading.html");
		if(page==null){
			page=getFallbackContent();
		}
		return page;
	}
	
	/**
	 * Same fallback rule, for impressum.html.
	 */
	public String getAboutPage(){
		String page = getStaticPage("impressum.html");
		if(page==null){
			page=getFallbackContent();
		}
		return page;
	}
	
	/**
	 * Built-in page shown when no downloaded HTML is available; the message comes from the app's
	 * string resources, so it needs no database.
	 */
	private String getFallbackContent(){

		return "<html><head></head><body style=\"width:100%;padding:0px;margin:0px auto;text-align:center;background-color:#003399\"><p style=\"font-family:arial;font-size:14px;color:#fff\">"+contextPointer.getString(R.string.msgNoContentAvailable)+"</p></body></html>";
	}

	/** GENERAL HELPER FUNCTIONS TO GET PAGE-INFORMATION
	 * 
	 */
	
	public String getLocalizedString(String handle){
		// Returns the display name for a handle: null for an empty handle or an SQLite error, ""
		// when there is no single matching row.
		String result = null;

		if(handle.equals("")) return result;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Set to "" before the query so a handle with no row or several rows yields an empty
			// string, not null.
			result = "";
			String[] columns = {LT_VALUE};
			Cursor tmpCursor = db.query(LOCALIZATION_TABLE,columns,LT_HANDLE+"=?",new String[]{handle},null,null,null);
			if(tmpCursor.moveToFirst()&&tmpCursor.getCount()==1){
				result = tmpCursor.getString(0);
			}
			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			result = null;
		}

		return result;
	}

	/**
	 * Returns stored HTML for a location and page. Empty arguments, no single matching row and
	 * SQLite errors all return the built-in fallback page, never null.
	 */
	public String getCachePage(String wmo, String pagekey){
		String content=null;

		if(wmo.equals("") || pagekey.equals("")){
			resetUpdateCounter();
			return getFallbackContent();
		}
		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {CCT_CONTENT};
			Cursor tmpCursor = db.query(CONTENT_CACHE_TABLE,columns,CCT_PAGEKEY+"=? and "+CCT_WMO+"=?",new String[]{pagekey, wmo},null,null,null);		
			
			// Exactly one row is required; duplicate wmo/pagekey rows are treated like a miss.
			if(tmpCursor.moveToFirst() && tmpCursor.getCount()==1){
				content = tmpCursor.getString(0);
				tmpCursor.close();
				if(MainActivity.LOGGING)Log.d(TAG,"Reset update counter: "+getUpdateCounter().toString());
	    		resetUpdateCounter();
				return content;
			}
			
			tmpCursor.close();
			
			increaseUpdateCounter();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}
		
		// Miss and error paths both end here, so the counter is reset before the fallback page is
		// returned.
		resetUpdateCounter();
		content = getFallbackContent();
        return content;
	}

	/**
	 * Returns all saved wmos ordered by city name, an empty list when none exist, or null on an
	 * SQLite error.
	 */
	public ArrayList<String> getWMOs() {
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {CT_WMO};
			ArrayList<String> list = new ArrayList<String>();

			// The empty selection string selects all rows; the order by name gives the same
			// sequence as getCities and the next/previous navigation.
			Cursor tmpCursor = db.query(CITIES_TABLE,columns,"",null,null,null,CT_NAME);
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for(int i = 0; i<count; i++){
				list.add(tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)));
				tmpCursor.moveToNext();
			}

			tmpCursor.close();

			return list;
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return null;
	}

	/**
	 * Returns saved locations ordered by name as maps with "city" and "wmo" keys; an empty list
	 * when none exist, null on an SQLite error.
	 */
	public ArrayList<HashMap<String,String>> getCities() {

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {CT_NAME,CT_WMO};
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

			Cursor tmpCursor = db.query(CITIES_TABLE,columns,"",null,null,null,CT_NAME);
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for(int i = 0; i<count; i++){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("city", tmpCursor.getString(tmpCursor.getColumnIndex(CT_NAME)));
				map.put("wmo", tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)));
				list.add(map);
				tmpCursor.moveToNext();
			}

			tmpCursor.close();

			return list;
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return null;
	}

	/**
	 * wmo of the alphabetically first city, "" when there are no cities, null on an SQLite error.
	 */
	public String getFirstCityWmo(){
		String wmo=null;

		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		wmo = "";

			String[] columns = {CT_WMO};

			Cursor tmpCursor = db.query(CITIES_TABLE,columns,"",null,null,null,CT_NAME);
			if(tmpCursor.getCount()>0){
				tmpCursor.moveToFirst();
				wmo = tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO));
			}
			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			wmo = null;
		}
		return wmo;
	}


	/**
	 * Walks the cities in name order and returns the wmo after the matching one, compared without
	 * case. Example with A, B, C: current B returns C; current C or an unknown wmo returns "". An
	 * SQLite error returns null.
	 */
	public String getNextCityWmo(String wmo) {

		String tmpWmo="";
		
		try{
			if(MainActivity.LOGGING)Log.d(TAG,"current wmo: "+wmo);
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {CT_WMO};

			Cursor tmpCursor = db.query(CITIES_TABLE,columns,"",null,null,null,CT_NAME);
			// Once stop is set, the cursor has already moved past the match, so the next loop pass
			// reads the following city.
			Boolean stop = false;
			
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for(int i = 0; i<count; i++){
				if(!stop){
					if(tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)).equalsIgnoreCase(wmo)){
						stop=true;
					}
					if(MainActivity.LOGGING)Log.d(TAG,"skipped wmo: "+tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)));
					tmpCursor.moveToNext();
				}else{
					tmpWmo = tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO));
					if(MainActivity.LOGGING)Log.d(TAG,"new wmo: "+tmpWmo);
					break;
				}
			}
			
			tmpCursor.close();

			
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			tmpWmo = null;
		}
		
		
    	return tmpWmo;
	}

	
	/**
	 * Returns the wmo before the match in name order, by remembering the last non-matching row.
	 * Example with A, B, C: B returns A, A returns "", and an unknown wmo returns C because the
	 * loop runs to the end. An SQLite error returns null.
	 */
	public String getPrevCityWmo(String wmo) {

		String tmpWmo="";
		
		try{
			if(MainActivity.LOGGING)Log.d(TAG,"current wmo: "+wmo);
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {CT_WMO};

			Cursor tmpCursor = db.query(CITIES_TABLE,columns,"",null,null,null,CT_NAME);
			
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();

			for(int i = 0; i<count; i++){
				if(!tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)).equalsIgnoreCase(wmo)){
					if(MainActivity.LOGGING)Log.d(TAG,"skipped wmo: "+tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO)));
					tmpWmo = tmpCursor.getString(tmpCursor.getColumnIndex(CT_WMO));
					tmpCursor.moveToNext();
				}else{
					if(MainActivity.LOGGING)Log.d(TAG,"new wmo: "+tmpWmo);
					break;
				}
			}
			
			tmpCursor.close();
			
			
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			tmpWmo = null;
		}
		
		
    	return tmpWmo;
	}	

	/**
	 * Name of the first city row with this wmo; null for an empty wmo, no match or an SQLite
	 * error.
	 */
	public String getCityName(String wmo) {
		String cityName=null;

		if(wmo.equals("")) return cityName;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {CT_NAME};
			Cursor tmpCursor = db.query(CITIES_TABLE,columns,CT_WMO+"=?",new String[]{wmo},null,null,null);

			if(tmpCursor.getCount()>0){
				tmpCursor.moveToFirst();
				cityName = tmpCursor.getString(tmpCursor.getColumnIndex(CT_NAME));
			}

			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return cityName;
	}
	

	/**
	 * Reads every row of a table into a list of maps keyed by the given column names, with all
	 * values as strings. Returns null for an empty table or an SQLite error; checkPrefs relies on
	 * that null to decide fullInitLoaded.
	 */
	private ArrayList<HashMap<String, String>> getFullTableContent(String table, String[] columns, ArrayList<HashMap<String, String>> memoryCache) {

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// All columns are fetched and then narrowed to the requested names by getColumnIndex.
			Cursor tmpCursor = db.query(table,null,null,null,null,null,null);

			tmpCursor.moveToFirst();
			if(tmpCursor.getCount()>0){
				ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
				
				for(Integer i = 0; i < tmpCursor.getCount(); i++){
					HashMap<String, String> map = new HashMap<String, String>();
					for(Integer j = 0; j < columns.length; j++){
						map.put(columns[j], tmpCursor.getString(tmpCursor.getColumnIndex(columns[j])));
					}
					result.add(map);
					tmpCursor.moveToNext();
				}
				
				tmpCursor.close();
				return result;
			}

			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return null;
	}
	
	/**
	 * wmo from the first session row by timestamp; "" when there is no session, null on an SQLite
	 * error.
	 */
	public String getSessionWmo() {
		String wmo=null;

		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		wmo = "";

			String[] columns = {FT_WMO};
			Cursor tmpCursor = db.query(SESSION_TABLE,columns,"",null,null,null,FT_TIMESTAMP);

			if(tmpCursor.getCount()>0){
				tmpCursor.moveToFirst();
				wmo = tmpCursor.getString(tmpCursor.getColumnIndex(FT_WMO));
			}

			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			wmo = null;
		}

		return wmo;
	}

	/**
	 * Pagekey from the first session row by timestamp, with the same "" and null rules as
	 * getSessionWmo.
	 */
	public String getSessionPagekey() {
		String pagekey=null;

		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		pagekey = "";

			String[] columns = {FT_PAGEKEY};
			Cursor tmpCursor = db.query(SESSION_TABLE,columns,"",null,null,null,FT_TIMESTAMP);

			if(tmpCursor.getCount()>0){
				tmpCursor.moveToFirst();
				pagekey = tmpCursor.getString(tmpCursor.getColumnIndex(FT_PAGEKEY));
			}

			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			pagekey = null;
		}

		return pagekey;
	}

	
	/**
	 * Value for a key; null for an empty key or an SQLite error, "" unless exactly one row has the
	 * key.
	 */
	public String getDataValue(String key) {
		String value=null;
		
		if(key.equals("")) return null;
		
		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		value = "";

			String[] columns = {DT_VALUE};
			Cursor tmpCursor = db.query(DATA_TABLE,columns,DT_KEY+"=?",new String[]{key},null,null,null);
			if(tmpCursor.getCount()==1){
				tmpCursor.moveToFirst();
				value = tmpCursor.getString(tmpCursor.getColumnIndex(DT_VALUE));
			}
			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			value = null;
		}

		return value;
	}

	/**
	 * Insert time of a key as epoch milliseconds in text, with the same null and "" rules as
	 * getDataValue.
	 */
	public String getDataTimestamp(String key) {
		String timestamp=null;
		
		if(key.equals("")) return null;
		
		try{
    		SQLiteDatabase db = dbHelper.getReadableDatabase();
    		
    		timestamp = "";

			String[] columns = {DT_TIMESTAMP};
			Cursor tmpCursor = db.query(DATA_TABLE,columns,DT_KEY+"=?",new String[]{key},null,null,null);
			
			if(tmpCursor.getCount()==1){
				tmpCursor.moveToFirst();
				timestamp = tmpCursor.getString(tmpCursor.getColumnIndex(DT_TIMESTAMP));
			}

			tmpCursor.close();

		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
			timestamp = null;
		}

		return timestamp;
	}

	/**
	 * Number of reference rows for a file across all locations and pages; 0 when none or on an
	 * SQLite error. A count of 1 lets callers delete the file from disk.
	 */
	private int getFileCount(String file){
		int count = 0;

		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {FT_FILE,FT_WMO};
			Cursor tmpCursor = db.query(FILE_TABLE,columns,FT_FILE+"=?",new String[]{String.valueOf(file)},null,null,FT_FILE);
			
			count = tmpCursor.getCount();
			
			tmpCursor.close();
			

			return count;
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return count;
	}
	
	/**
	 * Returns every file reference as maps with file, wmo and pagekey keys, ordered by file name;
	 * null on an SQLite error.
	 */
	public ArrayList<HashMap<String,String>> getFiles() {

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String[] columns = {FT_FILE,FT_WMO,FT_PAGEKEY};
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

			Cursor tmpCursor = db.query(FILE_TABLE,columns,"",null,null,null,FT_FILE);
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for(int i = 0; i<count; i++){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(FT_FILE, tmpCursor.getString(tmpCursor.getColumnIndex(FT_FILE)));
				map.put(FT_WMO, tmpCursor.getString(tmpCursor.getColumnIndex(FT_WMO)));
				map.put(FT_PAGEKEY, tmpCursor.getString(tmpCursor.getColumnIndex(FT_PAGEKEY)));
				list.add(map);
				tmpCursor.moveToNext();
			}

			tmpCursor.close();

			return list;
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return null;
	}

	/**
	 * File names recorded for one location across all of its pages, ordered by name; null on an
	 * SQLite error.
	 */
	public ArrayList<String> getFiles(String wmo) {

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			ArrayList<String> list = new ArrayList<String>();

			String[] columns = {FT_FILE};
			Cursor tmpCursor = db.query(FILE_TABLE,columns,FT_WMO+"=?",new String[]{String.valueOf(wmo)},null,null,FT_FILE);
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for(int i = 0; i<count; i++){
				list.add(tmpCursor.getString(tmpCursor.getColumnIndex(FT_FILE)));
				tmpCursor.moveToNext();
			}

			tmpCursor.close();

			return list;
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return null;
	}
	
	/**
	 * File names recorded for one location and page; updateCachePages uses this list to find
	 * references that the new download no longer mentions.
	 */
	public ArrayList<String> getFiles(String wmo, String pagekey) {

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			ArrayList<String> list = new ArrayList<String>();

			String[] columns = {FT_FILE};
			Cursor tmpCursor = db.query(FILE_TABLE,columns,FT_WMO+"=? and "+FT_PAGEKEY+"=?",new String[]{String.valueOf(wmo), String.valueOf(pagekey)},null,null,FT_FILE);
			int count = tmpCursor.getCount();
			tmpCursor.moveToFirst();
			for(int i = 0; i<count; i++){
				list.add(tmpCursor.getString(tmpCursor.getColumnIndex(FT_FILE)));
				tmpCursor.moveToNext();
			}

			tmpCursor.close();

			return list;
		}catch(SQLiteException sqle){
			if(MainActivity.LOGGING)Log.d(TAG,sqle.getMessage());
		}

		return null;
	}

	/** SERVICE UPDATE TOOLS
	 * 
	 */

	private boolean updateCachePages(String pagekey,String wmo){

		// Downloads one page for one location, stores each forecast in content_cache, then syncs
		// the symbol files with the file table. Returns false for an empty pagekey, when offline,
		// on unparsable XML, or when the root is not "forecasts"; otherwise true, even if storing
		// or file handling failed.
		if(pagekey.equals("") || !RemoteContentManager.connected) {
			return false;
		}

		ArrayList<String> wmos = new ArrayList<String>();
		wmos.add(wmo);

		if(MainActivity.LOGGING)Log.d(TAG,"updating pagekey: "+pagekey+" -- location: "+wmos.toString());

		// Cached content for every page sharing this program is deleted before the download, so a
		// failed download leaves those pages uncached and getCachePage serves the fallback.
		purgePartialCache(pagekey,wmo);

		//rebuild prefs
		linkResolver.initLinkResolver(contextPointer);

		// The request URL is built from the pagekey and a one-element list holding this wmo.
		if(MainActivity.LOGGING)Log.d(TAG,pagekey+" -- update from url: "+linkResolver.getURL4Pagekey(pagekey,wmos));

		String response = rcManager.readStringFromURL(linkResolver.getURL4Pagekey(pagekey,wmos));

		// A null response is passed on to the parser; a null document ends the update below.
		Document page = XMLParser.XMLfromString(response);

		if(page==null){
			return false;
		}

		Element docElement = page.getDocumentElement();

		// Each <forecast> element with attributes becomes one content row keyed by its own wmo
		// attribute, which can differ from the wmo requested.
		if (docElement.getTagName().equals("forecasts")){

			if(MainActivity.LOGGING)Log.d(TAG,pagekey+" -- "+wmos.toString()+" -- processing xml-content.");

			NodeList nodeList = docElement.getElementsByTagName("forecast");

			Element tmpElement;

			ArrayList<HashMap<String,String>> contentCache = new ArrayList<HashMap<String,String>>();
			HashMap<String,String> contentCacheItem;
			String currentWmo;
			int i;

			for(i=0;i<nodeList.getLength();i++){

				tmpElement = (Element) nodeList.item(i);
				NamedNodeMap attribs = nodeList.item(i).getAttributes();

				if(attribs!=null){
					// getNamedItem returns null when the wmo attribute is missing; that case is
					// not handled here.
					currentWmo = attribs.getNamedItem("wmo").getNodeValue();

					// The parser is handed the pagekey column name, and the map it returns
					// supplies "content" and the pagekey value used by the insert.
					contentCacheItem = XMLParser.getStaticContent(tmpElement,CCT_PAGEKEY);

					String substitute = contentCacheItem.get("content");

					String cityName = getCityName(currentWmo);
					if(cityName!=null && !cityName.equals("")){
						// Every "LOCATION" in the HTML is replaced with the saved city name; for a
						// wmo with no saved city the placeholder stays.
						substitute = substitute.replaceAll("LOCATION", cityName);
					}
					contentCacheItem.put("content", substitute);
					contentCacheItem.put("wmo",currentWmo);

					contentCache.add(contentCacheItem);
				}

			}

			// contentCache is never null here; an empty list is rejected inside
			// insertContentCacheIntoDb.
			if(contentCache!=null){
				insertContentCacheIntoDb(contentCache);	
			}

			/**
			 *	REMOVE FROM CACHE HOUSEKEEPING
			 */

			try{

				if(MainActivity.LOGGING)Log.d(TAG,pagekey+" -- "+wmos.toString()+" -- building paths.");
				
				File dir = null;
				
				String path;

				// Symbols of city*, current, sailingcitytag and sailingforecast programs go to
				// /symbols/; every other program uses /files/, the folder purgeCityBitmapCache
				// deletes from. Example: a program "cityweather" matches startsWith("city") and
				// uses /symbols/.
				if(getProgram(pagekey).startsWith("city")||getProgram(pagekey).equals("current")||getProgram(pagekey).equals("sailingcitytag")||getProgram(pagekey).equals("sailingforecast")){
					path = "/symbols/";
				}else{
					path = "/files/";
				}
				
				dir = new File(contextPointer.getFilesDir().toString() + path);

				//List files inside the directory
				String[] fileArray=dir.list();

				// fileList stays null when the target directory does not exist yet; that case is
				// handled in the else branch below.
				List<String> fileList = null;

				if(fileArray!=null){					
					//Convert the array to a list 
					fileList = new LinkedList<String>(Arrays.asList(fileArray));
				}

				// References this location and page held before the download; names still in the
				// response are removed from it, so what remains afterwards is no longer referenced
				// by this page.
				ArrayList<String> dbFileList = getFiles(wmo,pagekey);

				if(MainActivity.LOGGING)Log.d(TAG,pagekey+" -- "+wmos.toString()+" -- extract symbols.");

				String fname = null;
				String url = null;
				
				NodeList symbols = docElement.getElementsByTagName("symbols");

				// Every <symbols> group is scanned; child nodes without attributes, such as
				// whitespace text, are skipped.
				for(i=0;i<symbols.getLength();i++){
					
					NodeList symbolFiles = symbols.item(i).getChildNodes();
					
					for(int j=0;j<symbolFiles.getLength();j++){
						
						Node file = symbolFiles.item(j);
						if(file.hasAttributes()){
							
							fname = "";
							url = "";
							
							// A symbol with 2 attributes gives its fname directly and resolves its
							// url attribute against the base URL.
							if(file.getAttributes().getLength()==2){
								fname = file.getAttributes().getNamedItem("fname").getTextContent();
								url = linkResolver.getBaseURL(file.getAttributes().getNamedItem("url").getTextContent());
							}
							
							// A symbol with 3 attributes builds the name as the url attribute plus
							// ".gif", and the source as the path attribute plus "/" plus that
							// name. Example: url "a12" and path "p" give fname "a12.gif" and
							// source "p/a12.gif". Any other attribute count leaves both empty and
							// the symbol is skipped.
							if(file.getAttributes().getLength()==3){
								fname = file.getAttributes().getNamedItem("url").getTextContent()+".gif";
								url = linkResolver.getBaseURL(file.getAttributes().getNamedItem("path").getTextContent()+"/"+fname);
							}
							
							if(!fname.equals("") && !url.equals("")){
								if(fileList!=null){
									// A file not yet on disk is downloaded and recorded; one
									// already on disk is not downloaded again, only recorded if
									// this page had no reference to it.
									if(!fileList.contains(fname)) {
										if(MainActivity.LOGGING)Log.d(TAG,"downloading file: "+fname);
										saveFile(url,fname,path);
										insertFile(fname,wmo,pagekey);
									}else{
										if(!dbFileList.contains(fname)){
											insertFile(fname,wmo,pagekey);
										}else{
											dbFileList.remove(fname);
											if(MainActivity.LOGGING)Log.d(TAG,"removed file: "+fname+" from dbFileList.");
										}
										if(MainActivity.LOGGING)Log.d(TAG,"skipped file-download: "+fname );
										// Removing the name from the disk listing means a later
										// symbol with the same name in this response is handled by
										// the download branch.
										fileList.remove(fname);
										if(MainActivity.LOGGING)Log.d(TAG,"removed file: "+fname+" from fileList.");
									}
								}else{
									// With no directory listing, if this page had references,
									// purgeFile clears the whole file table (all locations and
									// pages) and the local list, then the file is downloaded and
									// recorded.
									if(dbFileList!=null && dbFileList.size()>0){
										purgeFile();
										dbFileList.clear();
									}
									if(MainActivity.LOGGING)Log.d(TAG,"downloading file: "+fname);
									saveFile(url,fname,path);
									insertFile(fname,wmo,pagekey);
								}
								
							}
						}
					}
				}
					
					// Once all groups are read, the leftover references of /files/ programs are released. A
					// file whose count is 1 is referenced only by this entry, so it is deleted from disk. Any
					// counted file loses this location and page's reference.
					if(!getProgram(pagekey).startsWith("city")&&!getProgram(pagekey).equals("current")&&!getProgram(pagekey).equals("sailingcitytag")&&!getProgram(pagekey).equals("sailingforecast")){
						//File-Handling
						int fileCount;
						if(dbFileList!=null && dbFileList.size()>0){
							for(int j=0;j<dbFileList.size();j++){
								//check if file is still used
								fileCount = getFileCount(dbFileList.get(j));
								
								// if file it's NOT used by any other city

								if(fileCount==1){
									// delete file 
									if(MainActivity.LOGGING)Log.d(TAG,"deleting file: "+contextPointer.getFilesDir().toString() + path + dbFileList.get(j));
									deleteImagefile(contextPointer.getFilesDir().toString() + path + dbFileList.get(j));
								}
								// in any case remove this location's reference
								if(fileCount>=1){
									// remove file from DB
									if(MainActivity.LOGGING)Log.d(TAG,"removing file from database: "+ dbFileList.get(j) + " -- for wmo:" + wmo + " and pagekey:" + pagekey);
									removeFileFromDb(dbFileList.get(j),wmo,pagekey);
								}

							}
						}
					}
			}catch(Exception e){
				if(MainActivity.LOGGING)Log.d(TAG,e.toString());
		    }	
			
			// Errors in the file handling are logged and do not change the result, since the
			// content rows were already written.
			return true;
		}

		return false;
	}


	/**
	 * Depth-first delete: files are removed, subdirectories are recursed into, then the emptied
	 * directory itself. The path must be an existing directory, because list() returns null
	 * otherwise; both callers check isDirectory first.
	 */
	private void reverseDeleteDirectories(String path) {
		File dir = new File(path);
		String[] children = dir.list();
		// File.delete does not remove a directory that still has entries, so the children go
		// first.
		for (int i = 0; i < children.length; i++) {
		    if (new File(dir, children[i]).isDirectory()) {
		    	reverseDeleteDirectories(path+"/"+children[i]);
		    } else {
		    	new File(dir, children[i]).delete() ;
		    }
		}
		dir.delete();
	}
	
	/**
	 * Deletes one regular file only when its canonical path lies inside the app files directory.
	 * Returns true only when a regular file was actually deleted; a path outside the folder or an
	 * IOException while resolving it returns false.
	 */
	private boolean deleteImagefile(String path){

		File file = new File(path);

		try{
			if(!isInsideDirectory(contextPointer.getFilesDir(), file)) return false;
		}catch(IOException e){
			if(MainActivity.LOGGING)Log.d(TAG,e.toString());
			return false;
		}

		return file.isFile() && file.delete();

	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before the prefix test. The base gets a
	 * trailing separator so a sibling that only shares the prefix fails: with base "/data/files",
	 * the target "/data/files2/x" does not start with "/data/files/".
	 */
	private boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Downloads into a private file named fileName at the top of the app files directory; empty
	 * arguments are rejected, and a write error is logged.
	 */
	private boolean saveFile(String sourceUrl,String fileName){
	    if(fileName.equals("") || sourceUrl.equals("")) return false;

	    try(FileOutputStream fos = contextPointer.openFileOutput(fileName, Context.MODE_PRIVATE)){
	        fos.write(rcManager.readBinaryFromURL(sourceUrl));
	    } catch(Exception e){
	    	if(MainActivity.LOGGING)Log.d(TAG,e.toString());         
	    }
	    return false; 
	} 
	
	/**
	 * Downloads into filesDir plus folderPath, for example "/files/" or "/symbols/", creating the
	 * folder when needed. The name is joined to the folder and checked with isInsideDirectory, so
	 * a name that resolves outside the folder is not written. A null download writes nothing;
	 * errors are logged.
	 */
	private boolean saveFile(String sourceUrl,String fileName,String folderPath) {
	    
	    if(fileName.equals("") || sourceUrl.equals("") || folderPath.equals("")) return false;

	    String targetPath = contextPointer.getFilesDir().toString() + folderPath;
    
	    File targetDir  = new File(targetPath);
	    // mkdirs returns false when the folder already exists, so isDirectory lets an existing
	    // folder pass as well.
	    if(targetDir.mkdirs() || targetDir.isDirectory()){

		    try{
		    	byte[] binaryFromUrl = rcManager.readBinaryFromURL(sourceUrl);
		    	if(binaryFromUrl != null){
				    File targetFile = new File(targetDir, fileName);
				    if(!isInsideDirectory(targetDir, targetFile)) return false;
				    try(OutputStream out = new FileOutputStream(targetFile)){
				        out.write(binaryFromUrl);
				    }
		    	}
		    }catch(Exception e){
		    	if(MainActivity.LOGGING)Log.d(TAG,e.toString());         
		    }
	    }
	    return false; 
	}
	
	/**
	 * Closes the helper and the database it opened.
	 */
	public void close() {
		dbHelper.close();
	}
		
	/**
	 * Does the same as close: the helper is closed and no file or table is removed.
	 */
	public void delete() {
		dbHelper.close();
	}
	
}
