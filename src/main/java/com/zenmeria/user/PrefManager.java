/*
 * Loads and stores a single User in the private "account" SharedPreferences file. getUserFromPref
 * writes default values on the first run, then builds a User from the stored values and keeps it
 * as the current user. saveUserToPref swaps in another User, and savePref writes the current one
 * back. Because savePref reads the held User, one of those two calls must run before it.
 */
package com.zenmeria.user;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class PrefManager {
    private static final String INSTALL_DATE_STRING = "installDate";
    private static final String TEL_NAME_STRING = "telName";
    private static final String FORMAT_DATE_STRING = "formatDate";
    private static final String END_PREMIUM_DATE_STRING = "finalDate";
    private static final String KEY_STRING = "key";
    private static final String INITIALIZED_STRING = "initialized";
    private static final String LAST_CONNEXION_DATE = "lastConnexionDate";
    private static final String PHOTO_TAKEN_STRING = "photoTaken";
    private static final String MY_PREFS_NAME = "account";

    private SharedPreferences prefs;
    /**
     * Current user. It is null until getUserFromPref or saveUserToPref sets it.
     */
    private User me;
    private Context ctx;

    public PrefManager(Context ctx){
        this.ctx = ctx;
        this.prefs = ctx.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public User getUserFromPref(){
        // The "initialized" key marks that defaults were written. apply() updates the in-memory
        // map at once, so the reads below already see the defaults.
        if(!ifPrefExist(this.prefs)){
            resetPref(true);
        }
        Date finalDate = new Date();
        // A missing long reads as 0, which gives the epoch. Last connexion and photo count are
        // never given defaults, so on the first run they come back as the epoch and 0.
        finalDate.setTime(prefs.getLong(END_PREMIUM_DATE_STRING,0));

        Date installDate = new Date();
        installDate.setTime(prefs.getLong(INSTALL_DATE_STRING,0));

        Date lastConnexion = new Date();
        lastConnexion.setTime(prefs.getLong(LAST_CONNEXION_DATE,0));

        this.me = new User(prefs.getString(KEY_STRING,null),
                finalDate,
                prefs.getInt(FORMAT_DATE_STRING,0),
                prefs.getString(TEL_NAME_STRING,null),
                installDate,
                lastConnexion,
                prefs.getInt(PHOTO_TAKEN_STRING,0));
        return me;
    }
    public boolean savePref(){
        prefs.edit().putString(KEY_STRING,this.me.getKey())
                .putLong(END_PREMIUM_DATE_STRING,this.me.getFinalDate().getTime())
                .putInt(FORMAT_DATE_STRING,this.me.getFormatDate())
                .putString(TEL_NAME_STRING,this.me.getTelName())
                .putLong(INSTALL_DATE_STRING,this.me.getDateInstall().getTime())
                .putInt(PHOTO_TAKEN_STRING,this.me.getPhotonTaken())
                .putLong(LAST_CONNEXION_DATE,this.me.getLastConnexionDate().getTime()).apply();
        // Returns true whatever happens to the asynchronous disk write.
        return true;
    }
    public PrefManager saveUserToPref(User me){
        this.me = me;
        return this;
    }

    private void resetPref(boolean firstTime){
            prefs.edit().putBoolean(INITIALIZED_STRING, true)
                    .putString(KEY_STRING, null)
                    .putLong(END_PREMIUM_DATE_STRING, 0)
                    .putInt(FORMAT_DATE_STRING, 1)
                    .putString(TEL_NAME_STRING, null)
                    .putLong(INSTALL_DATE_STRING, (firstTime ? new Date().getTime() : this.prefs.getLong(INSTALL_DATE_STRING,0)))
                    .apply();
    }

    private boolean ifPrefExist(SharedPreferences prefs) {
        return prefs.contains(INITIALIZED_STRING);
    }
}
