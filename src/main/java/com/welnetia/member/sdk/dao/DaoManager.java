package com.welnetia.member.sdk.dao;

import android.content.Context;

/**
 * Opens the member database once for the process and hands out its DaoMaster.
 */
public class DaoManager {

    private static final String DATABASE_NAME = "membership-db";

    private static DaoMaster daoMaster;

    private DaoManager() {
    }

    /**
     * Call once at startup, before any manager asks for getDaoMaster. The tables are created the
     * first time the database is opened. DevOpenHelper drops every table when SCHEMA_VERSION is
     * raised, so a schema change needs its own upgrade path first.
     */
    public static synchronized void initialize(Context context) {
        if (daoMaster == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(),
                    DATABASE_NAME, null);
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }
    }

    /**
     * Null until initialize has run.
     */
    public static synchronized DaoMaster getDaoMaster() {
        return daoMaster;
    }
}
