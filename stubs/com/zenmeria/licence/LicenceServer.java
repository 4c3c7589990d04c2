package com.zenmeria.licence;

import java.util.Date;

/**
 * Stand-in for the licence server, which can't be had here: it refuses every key, the empty one
 * too.
 */
public class LicenceServer {

    /**
     * Returns the premium end date that the server gives for the key, or null when it refuses it.
     */
    public static Date activate(String key) {
        return null;
    }
}
