/*
 * Provides one shared SQLiteOpenHelper for mobile_health.db. Its schema and data come from a
 * prebuilt file in raw resource mobile_hospital, not from SQL run in onCreate. getInstance runs
 * init before building the helper, so the file is copied into the app's database path and stamped
 * with DB_VERSION before the helper can open it. hasInitDb reports only whether that file exists.
 */
package com.sydanix.mobilehealth.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "mobile_health.db";
    private static final int DB_VERSION = 1;

    private static Log logger = LogFactory.getLog(AppDatabaseHelper.class);

    private static AppDatabaseHelper mInstance = null;

    private AppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized AppDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            AppDatabaseHelper.init(context);
            mInstance = new AppDatabaseHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }
    
    public static boolean hasInitDb(Context context){
    	File dbFile = context.getDatabasePath(DB_NAME);
    	return dbFile.exists();
    }

    public static synchronized void init(Context context) {
        File dbFile = context.getDatabasePath(DB_NAME);
        if (!dbFile.exists()) {
            logger.debug("初始化数据库...");
            InputStream is;
            FileOutputStream fos;
            try {
                // The databases directory may not exist on first launch, and FileOutputStream does
                // not create parent directories.
                dbFile.getParentFile().mkdirs();
                // 如果数据库不存在
                dbFile.createNewFile();
                is = context.getResources().openRawResource(
                        R.raw.mobile_hospital);
                fos = new FileOutputStream(dbFile);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1. A final short read writes only
                // its length, e.g. 300 bytes out of the 1024-byte buffer.
                while ((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Removing the partial file makes the next init copy again instead of treating a
                // truncated file as installed; the rethrow leaves mInstance null.
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                throw new IllegalStateException("Could not install database " + DB_NAME, e);
            }

            if (dbFile.exists()) {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                        dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                // Stamping DB_VERSION into the file lets SQLiteOpenHelper treat the copy as
                // already at version 1 when it compares versions on open.
                db.setVersion(DB_VERSION);
                db.close();
            }
            // Reached only when the copy succeeded.
            logger.debug("初始化数据库成功！");
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch advances oldVersion by one, so an upgrade starting at 1 falls through the
        // version-2 branch and ends at 3.
        if (oldVersion == 1) {
            oldVersion++;
        }
        if (oldVersion == 2) {
            oldVersion++;
        }
    }

    private void updateToV2(SQLiteDatabase db) {

    }

    private void updateToV3(SQLiteDatabase db) {

    }

}
