/*
 * Plain holder for one user's stored settings: a key, a premium end date, a date format code, a
 * name, install and last connexion dates, and a photo count. PrefManager reads and writes every
 * field through the getters below. The constructor is package-private, so only code in this
 * package can create a User.
 */
package com.zenmeria.user;

import java.util.Date;

public class User {

    private String key;
    private Date finalDate;
    private int formatDate;
    private String telName;
    private Date dateInstall;
    private Date lastConnexionDate;
    private int photoTaken;

    /**
     * Dates are kept by reference, so later changes to a passed Date show through this user.
     */
    User(String key, Date finalDate, int formatDate, String telName, Date dateInstall, Date lastConnexionDate,int photoTaken){
        this.key = key;
        this.finalDate = finalDate;
        this.formatDate = formatDate;
        this.telName = telName;
        this.dateInstall = dateInstall;
        this.lastConnexionDate = lastConnexionDate;
        this.photoTaken = photoTaken;
    }


    /**
     * Premium depends only on a non-null key; the final date plays no part. The result is boxed
     * but never null.
     */
    public Boolean isPremium(){
        return key != null;
    }



    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getFormatDate() {
        return formatDate;
    }

    public void setFormatDate(int formatDate) {
        this.formatDate = formatDate;
    }

    public String getTelName() {
        return telName;
    }

    public void setTelName(String telName) {
        this.telName = telName;
    }

    public Date getDateInstall() {
        return dateInstall;
    }

    public void setDateInstall(Date dateInstall) {
        this.dateInstall = dateInstall;
    }

    public Date getFinalDate() {
        return finalDate;
    }

    public void setFinalDate(Date finalDate) {
        this.finalDate = finalDate;
    }

    public Date getLastConnexionDate() {
        return lastConnexionDate;
    }

    public void setLastConnexionDate(Date lastConnexionDate) {
        this.lastConnexionDate = lastConnexionDate;
    }

    /**
     * Reads photoTaken despite the spelling of its name. It pairs with setPhotoTaken and is the
     * value PrefManager persists.
     */
    public int getPhotonTaken() {
        return photoTaken;
    }

    public void setPhotoTaken(int photoTaken) {
        this.photoTaken = photoTaken;
    }

    @Override
    public String toString() {
        return "User{" +
                "lastConnexionDate=" + lastConnexionDate +
                ", dateInstall=" + dateInstall +
                ", finalDate=" + finalDate +
                ", formatDate=" + formatDate +
                ", photoTaken=" + photoTaken +
                ", key='" + key + '\'' +
                ", telName='" + telName + '\'' +
                '}';
    }
}
