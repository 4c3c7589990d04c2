/*
 * Holds one Date in memory for the whole process through a single instance created lazily.
 * getInstance builds the instance on its first call, and the date stays null until setCachedDate
 * stores one.
 */
package com.zenmeria.utils;

import java.util.Date;

//SINGLETON POR GARDER LES DATES EN MEMOIRE POUR L'ENSEMBLE DE L'APPLICATION.
public class CacheDate {
    private static CacheDate instance = null;

    private Date cachedDate;
    private CacheDate(){
        this.loadCachedDate();
    }
    public static CacheDate getInstance() {
        if(instance == null) {
            instance = new CacheDate();
        }
        return instance;
    }

    public void setCachedDate(Date d){
        this.cachedDate = d;
    }
    public Date getCachedDate(){
        return this.cachedDate;
    }

    public void loadCachedDate(){

    }
}
