/*
 * Static read and write access to the users and applicationNames tables, all through
 * DatabaseManager.getInstance().getDatabase(). Text columns of users pass through
 * StringEncoder.encode on write and StringEncoder.decode in cursorToUser. Lookups encode their
 * arguments the same way, so matching compares encoded forms. Names are lower-cased before
 * encoding on both sides, so name lookups ignore case. Methods that run SQL catch Exception, print
 * it, call DatabaseManager.onDatabaseError and return -1, false, null or the list built so far.
 * saveApplicationNames keeps one row per app and language by checking for a row first and then
 * inserting or updating.
 */
package com.obrolio.storage.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger;
import com.obrolio.utils.StringEncoder;

import java.util.ArrayList;
import java.util.Map;

/**
 *User repository
 */
public class UserRepository {
    private static final String TAG = "com.obrolio.storage.b.t";

    public static long insertUser(String userId, String userName, String password, String nfcId, String ssoUser, String agUser) {
        try {
            // A userId of "-1" returns -1 before any write. A null userId passes this check, and
            // because userId is the INTEGER PRIMARY KEY, SQLite then assigns the row id itself.
            if(userId != null && userId.equals("-1")){ //user id -1 is not stored
                return -1;
            }

            ContentValues values = new ContentValues();
            values.put("userId", userId);
            // userName is required: a null name throws here, and the outer catch turns that into
            // onDatabaseError and a result of -1.
            values.put("userName", StringEncoder.encode(userName.toLowerCase()));

            if((password != null) && (!password.equals(""))){
                values.put("p", StringEncoder.encode(password));
            }

            if((nfcId != null) && (!nfcId.equals(""))){
                values.put("n", StringEncoder.encode(nfcId));
            }

            if(ssoUser != null && !ssoUser.equals("") && !ssoUser.equals("null")){
                try{
                    // The parse only serves as a check. If the JSON does not map to SsoUser, the
                    // exception is printed and the column is left out, but the insert still goes
                    // ahead with the other fields. When it does map, the raw JSON string, not the
                    // parsed object, is stored.
                    SsoUser ssoUserObj = ObrolioLauncherApplication.objectMapper.readValue(ssoUser, SsoUser.class);
                    values.put("ssoUser", StringEncoder.encode(ssoUser));
                }  catch (Exception e){
                    e.printStackTrace();
                }
            }

            if(agUser != null && !agUser.equals("") && !agUser.equals("null")){
                try{
                    AgUserAndroid agUserAndroid = ObrolioLauncherApplication.objectMapper.readValue(agUser, AgUserAndroid.class);
                    values.put("agUser", StringEncoder.encode(agUser));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // keySet lists only the column names that were set, so the log shows which optional
            // fields were accepted without their encoded values.
            Logger.log(Logger.LogGroup.DATABASE, TAG, "User added : " + userName + " : " +  values.keySet());
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, for example
            // on a duplicate userId.
            return DatabaseManager.getInstance().getDatabase().insert("users", null, values);

        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return -1;
    }

    /**
     * Partial update: a null or empty argument leaves its column unchanged, and JSON that fails to
     * parse is skipped as in insertUser. If no field at all is set, Android's update rejects the
     * empty ContentValues with an IllegalArgumentException, which ends here as onDatabaseError and
     * -1.
     */
    public static int updateUser(String userId, String userName, String password, String nfcId, String ssoUser, String agUser) {
        try {
            if(userId != null && userId.equals("-1")){ //user id -1 is not stored
                return -1;
            }

            ContentValues values = new ContentValues();

            if((userName != null) && (!userName.equals(""))){
                values.put("userName", StringEncoder.encode(userName.toLowerCase()));
            }

            if((password != null) && (!password.equals(""))){
                values.put("p", StringEncoder.encode(password));
            }

            if((nfcId != null) && (!nfcId.equals(""))){
                values.put("n", StringEncoder.encode(nfcId));
            }

            if((ssoUser != null) && (!ssoUser.equals("")) && !ssoUser.equals("null")){
                try{
                    SsoUser ssoUserObj = ObrolioLauncherApplication.objectMapper.readValue(ssoUser, SsoUser.class);
                    values.put("ssoUser", StringEncoder.encode(ssoUser));
                }  catch (Exception e){
                    e.printStackTrace();
                }
            }

            if((agUser != null) && (!agUser.equals("")) && !agUser.equals("null")){
                try{
                    AgUserAndroid agUserObj = ObrolioLauncherApplication.objectMapper.readValue(agUser, AgUserAndroid.class);
                    values.put("agUser", StringEncoder.encode(agUser));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            Logger.log(Logger.LogGroup.DATABASE, TAG, "User updated : " + userName + " : " +  values.keySet());
            // Returns the number of rows changed, which is 0 when no user has this id.
            return  DatabaseManager.getInstance().getDatabase().update("users", values, "userId=?",
                    new String[]{userId});

        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return -1;
    }


    /**
     * The name is lower-cased and encoded so that it matches the stored form. execSQL reports no
     * row count, so the result is true even when no user matched, and false only when an exception
     * was thrown, for example on a null name.
     */
    public static boolean deleteUserByUserName(String userName) {
        try {
            DatabaseManager.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userName=?",
                    new Object[]{String.valueOf(StringEncoder.encode(userName.toLowerCase()))});
            Logger.log(Logger.LogGroup.DATABASE, TAG, "User deleted by userName: " + userName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return false;
    }


    /**
     * Unlike names, NFC ids are not lower-cased, so matching is case-sensitive.
     */
    public static boolean deleteUserByNfc(String nfcId) {
        try {
            DatabaseManager.getInstance().getDatabase().execSQL("DELETE FROM users WHERE n=?",
                    new Object[]{String.valueOf(StringEncoder.encode(nfcId))});
            Logger.log(Logger.LogGroup.DATABASE, TAG, "User deleted by NFC: " + nfcId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }

        return false;
    }


    /**
     * String.valueOf turns a null id into the text "null", which matches no numeric id, so the
     * method returns null instead of throwing.
     */
    public static UserEntity getUserById(String userId) {
        UserEntity userEntity = null;
        try {
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userId=?",
                    new String[]{String.valueOf(userId)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // A cursor starts before the first row, so it must be moved before it is read.
                    // Only the first match is used.
                    cursor.moveToFirst();
                    userEntity = cursorToUser(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return userEntity;
    }


    public static UserEntity getUserByNfc(String nfcId) {
        UserEntity userEntity = null;
        try {
            // The "-1" user is excluded here, so it can never be found through its NFC id. If
            // several users share a tag, the first row returned wins.
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE n=? AND userId<>'-1'",
                    new String[]{String.valueOf(StringEncoder.encode(nfcId))});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userEntity = cursorToUser(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return userEntity;
    }


    public static UserEntity getUserByUserName(String userName) {
        UserEntity userEntity = null;
        try {
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=?",
                    new String[]{String.valueOf(StringEncoder.encode(userName.toLowerCase()))});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userEntity = cursorToUser(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return userEntity;
    }


    public static UserEntity getUserByNameAndPassword(String userName,   String password) {
        UserEntity userEntity = null;
        try {
            // Both values are compared in encoded form. A user stored without a password has NULL
            // in p, and p=? is never true for NULL, so that user cannot log in this way.
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=? AND p=?",
                    new String[]{String.valueOf(StringEncoder.encode(userName.toLowerCase())),
                            String.valueOf(StringEncoder.encode(password))});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userEntity = cursorToUser(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return userEntity;
    }

    /**
     * Returns every row, including any "-1" user. On an error part-way through the loop, the users
     * already read are returned.
     */
    public static ArrayList<UserEntity> getAllUsers() {
        ArrayList<UserEntity> userEntities = new ArrayList<>();
        try {
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT * FROM users", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // A do/while fits here: getCount() > 0 and moveToFirst guarantee a current row
                    // before the first read.
                    do { userEntities.add(cursorToUser(cursor)); } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return userEntities;
    }

    public static UserEntity getUserByNameAndNfc(String userName,   String nfc) {
        UserEntity userEntity = null;
        try {
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT * FROM users WHERE userName=? AND n=?",
                    new String[]{String.valueOf(StringEncoder.encode(userName.toLowerCase())),
                            String.valueOf(StringEncoder.encode(nfc))});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userEntity = cursorToUser(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return userEntity;
    }

    /**
     * Reads columns by name, so the order of the SELECT * columns does not matter. Every column
     * except userId is decoded; userId is returned exactly as stored.
     */
    private static UserEntity cursorToUser(Cursor cursor) {
        UserEntity u = new UserEntity();
        u.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
        u.setUserName(StringEncoder.decode(cursor.getString(cursor.getColumnIndex("userName"))));
        u.setPassword(StringEncoder.decode(cursor.getString(cursor.getColumnIndex("p"))));
        u.setNfc(StringEncoder.decode(cursor.getString(cursor.getColumnIndex("n"))));
        u.setAgUserJson(StringEncoder.decode(cursor.getString(cursor.getColumnIndex("agUser"))));
        u.setSsoUserJson(StringEncoder.decode(cursor.getString(cursor.getColumnIndex("ssoUser"))));
        return u;
    }



    /**
     * applicationNames has no key or unique constraint, so calling this twice for the same appId
     * and language stores two rows. saveApplicationNames checks first to avoid that. Values are
     * stored without encoding.
     */
    public static long insertApplicationName(String appName, String languageCode, String displayName){
        try {
            ContentValues values = new ContentValues();
            values.put("appId", appName);
            values.put("languageCode", languageCode);
            values.put("value", displayName);
            return DatabaseManager.getInstance().getDatabase().insert("applicationNames", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return -1;
    }

    /**
     * Changes every row with this appId and language and returns how many there were.
     */
    public static int updateApplicationName(String appName, String languageCode, String displayName){
        try {
            ContentValues values = new ContentValues();
            values.put("value", displayName);
            return  DatabaseManager.getInstance().getDatabase().update("applicationNames", values,
                    "appId=? AND languageCode=?" , new String[]{appName, languageCode});
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return -1;
    }

    /**
     * Walks each application's display-name map and upserts one row per language key. Each key and
     * value is cast to String. A ClassCastException here is not caught, so the entries after it
     * are not saved.
     */
    @SuppressWarnings("unchecked")
    public static void saveApplicationNames(AgUserAndroid agUserAndroid){
        for(AgAppAndroid app : agUserAndroid.getApplications()){
            if (app.getDisplayNameI18n() != null && app.getDisplayNameI18n() instanceof Map){
                for (Object  langObject : app.getDisplayNameI18n().keySet()) {
                    String lang = (String) langObject;
                    // applicationNameExists returns false on a database error, so an error in the
                    // check leads to an insert instead of an update.
                    if(!applicationNameExists(app.getName(), lang)){
                        insertApplicationName(app.getName(), lang, (String)app.getDisplayNameI18n().get(lang));
                    } else {
                        updateApplicationName(app.getName(), lang, (String)app.getDisplayNameI18n().get(lang));
                    }
                }
            }
        }
    }

    /**
     * Only the row count matters: any row for the pair gives true, and no rows or an error give
     * false.
     */
    public static boolean applicationNameExists(String appName, String languageCode){
        try {
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT appId FROM applicationNames WHERE appId=? AND languageCode=?",
                    new String[]{String.valueOf(appName), String.valueOf(languageCode)});
            boolean result = false;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    result = true;
                }
                cursor.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return false;
    }

    /**
     * Returns the stored value of the first row for the pair, or null when there is none or the
     * read fails. OutOfMemoryError is caught here too and handled like any other database error.
     */
    public static String getApplicationName(String appName, String languageCode){
        try {
            String result = null;
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT * FROM applicationNames WHERE appId=? AND languageCode=?",
                    new String[]{String.valueOf(appName), String.valueOf(languageCode)});

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    result = cursor.getString(cursor.getColumnIndex("value"));
                }
                cursor.close();
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        } catch (OutOfMemoryError e){
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
        return null;
    }

    //removes the user stored with id -1
    public static void deleteUnknownUser() {
        try {
            // SQLite treats == as =. The fixed id needs no bind argument, and every row with this
            // id is removed.
            DatabaseManager.getInstance().getDatabase().execSQL("DELETE FROM users WHERE userId=='-1'");
            Logger.log(Logger.LogGroup.DATABASE, TAG, "User deleted by Id: -1");
        } catch (Exception e) {
            e.printStackTrace();
            DatabaseManager.onDatabaseError();
        }
    }
}
