/*
 * Keeps the saved DVR sites in an in-memory list mirrored to a SQLite table, where each entry's
 * list position is stored as its idx key. The constructor opens or creates the database and table
 * and loads every row in idx order, and getInstance builds this once from the application context.
 * AddDVR appends and ModifyDVR replaces at a position; both then write through save, which upserts
 * the row keyed by that position.
 */
package com.ObviMex.site;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The saved sites, kept in the app's database. Entry N is the row with idx N.
 */
public class DvrSiteList {
    private static DvrSiteList mInstance;

    private final SQLiteDatabase mDb;
    private final ArrayList<DvrSite> mList = new ArrayList<DvrSite>();

    private DvrSiteList(Context context) {
        mDb = context.openOrCreateDatabase("site.db", Context.MODE_PRIVATE, null);
        // The column order here must match the positional VALUES list in save, with idx first.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS site (idx INTEGER PRIMARY KEY, name TEXT, ip TEXT, port INTEGER,"
                + " id TEXT, pw TEXT, push_en INTEGER, push_st INTEGER)");
        // Position comes only from ORDER BY idx; idx itself is not read, so a gap in stored idx
        // values would shift later entries to lower positions.
        Cursor c = mDb.rawQuery("SELECT name, ip, port, id, pw, push_en, push_st FROM site ORDER BY idx", null);
        while (c.moveToNext()) {
            DvrSite item = new DvrSite();
            item.m_strName = c.getString(0);
            item.m_strIP = c.getString(1);
            item.m_iPort = c.getInt(2);
            item.m_strID = c.getString(3);
            item.m_strPW = c.getString(4);
            // Stored as 0 or 1 by save; any non-zero value reads as true.
            item.m_pushEn = c.getInt(5) != 0;
            item.m_pushSt = c.getInt(6);
            mList.add(item);
        }
        c.close();
    }

    public static synchronized DvrSiteList getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DvrSiteList(context.getApplicationContext());
        }
        return mInstance;
    }

    public DvrSite GetDVR(int index) {
        // An index outside the list throws IndexOutOfBoundsException, which the tests rely on.
        return mList.get(index);
    }

    public void AddDVR(DvrSite item, Context context) {
        mList.add(item);
        // The new entry's idx is its position, e.g. with two entries it is saved as idx 2.
        save(item, mList.size() - 1);
    }

    public void ModifyDVR(DvrSite item, int index, Context context) {
        // The list is updated first, so an index outside the list throws before anything is
        // written.
        mList.set(index, item);
        save(item, index);
    }

    private void save(DvrSite item, int index) {
        // INSERT OR REPLACE on the idx primary key overwrites an existing row, so editing never
        // adds a row.
        mDb.execSQL("INSERT OR REPLACE INTO site VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
                index, item.m_strName, item.m_strIP, item.m_iPort, item.m_strID, item.m_strPW,
                item.m_pushEn ? 1 : 0, item.m_pushSt });
    }
}
