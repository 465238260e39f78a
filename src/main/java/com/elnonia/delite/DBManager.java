/*
 * Keeps the app's SQLite file at DB_PATH/DB_NAME, seeding it on first open with a copy of the raw
 * resource R.raw.lightdata, and saves or deletes scene rows for entries of config.SceneList. The
 * instance methods hold one open database between openDatabase and closeDatabase, while the static
 * scene helpers open and close their own connection on each call.
 */
package com.elnonia.delite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {
    private SQLiteDatabase database;
    private Context context;
    private final int BUFFER_SIZE = 400000;
    public static final String PACKAGE_NAME = "com.elnonia.delite";
    /**
     * The result is "/data" plus the data directory plus the package, e.g.
     * /data/data/com.elnonia.delite when the data directory is /data.
     */
    public static final String DB_PATH = "/data"
            + Environment.getDataDirectory().getAbsolutePath() + "/"
            + PACKAGE_NAME;
    public static final String DB_NAME = "lightdata.db"; 

    DBManager(Context context) {
        this.context = context;
    }

    public void openDatabase() {
        this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
    }

    // Copies the bundled database from resources on first use, then opens it
    private SQLiteDatabase openDatabase(String dbfile) {
        try {
            // The copy happens only when the file is absent, so an existing file is opened as it
            // is, whatever it holds.
            if (!(new File(dbfile).exists())) {
                InputStream is = this.context.getResources().openRawResource(
                        R.raw.lightdata); 
                FileOutputStream fos = new FileOutputStream(dbfile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                // read returns -1 at end of stream; the loop also stops on a zero count.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            }
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
            return db;
        } catch (FileNotFoundException e) {
            Log.e("Database", "File not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Database", "IO exception");
            e.printStackTrace();        }
        // Reached only after an I/O failure, which leaves the database field null.
        return null;
    }
    
    /**
     * Expects openDatabase to have set the database first.
     */
    public void closeDatabase() {
        this.database.close();
    }

	/**
	 * pos indexes config.SceneList. Mode 0 inserts the scene, then copies back the id column of
	 * the last row that SELECT * FROM scene returns; any other mode updates the row whose id
	 * equals the scene's stored id, e.g. mode 1 with id 7 uses the where clause id=7.
	 */
	public static void SaveSceneToDB(int pos,int mode) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + "/" + DB_NAME, null);
		ContentValues values = new ContentValues();
		values.put("name", config.SceneList.get(pos).name);
		values.put("pic", config.SceneList.get(pos).pic);
		values.put("rule", config.SceneList.get(pos).rule);
		System.out.printf("save db scene=%d id=%d\n",pos,config.SceneList.get(pos).id);
		
		if(mode==0){ //add
			db.insert("scene", null, values);
			Cursor cursor = db.rawQuery("SELECT * FROM scene", null);
			cursor.moveToLast();
			config.SceneList.get(pos).id = cursor.getInt(cursor.getColumnIndex("id"));
			cursor.close();
			System.out.printf("new id=%d\n",config.SceneList.get(pos).id);
		}
		else{  // modify
			values.put("id", config.SceneList.get(pos).id);
			int re = db.update("scene", values, "id="+config.SceneList.get(pos).id, null);	
			System.out.printf("update re=%d dbid=%d\n",re,config.SceneList.get(pos).id);
		}
		db.close();
	}

	public static void DeleteSceneFromDB(int pos){
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + "/" + DB_NAME, null);
	
		// Deletes by the scene's stored id, not by pos; the entry in config.SceneList is left in
		// place.
		db.delete("scene", "id="+config.SceneList.get(pos).id, null);
		db.close();
	}	

}
