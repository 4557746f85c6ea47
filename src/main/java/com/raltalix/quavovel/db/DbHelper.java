/*
 * Opens the app's SQLite database through ORMLite, creates the EvtUserProfileField table when the
 * file is first created, and offers typed DAO access plus lookups by field values.
 */
package com.raltalix.quavovel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.raltalix.quavovel.domain.models.EvtUserProfileField;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The app's local database (ORMLite).
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {
    public DbHelper(Context context) {
        // Database file name and schema version 1; a higher version reaches onUpgrade, which
        // changes nothing.
        super(context, "quavovel.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        try {
            TableUtils.createTable(cs, EvtUserProfileField.class);
        } catch (SQLException e) {
            // onCreate cannot throw a checked exception, so SQLException is wrapped as unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
    }

    public <T> Dao<T, ?> dao(Class<T> clazz) throws SQLException {
        return getDao(clazz);
    }

    /**
     * Each map entry is a column name and value, and ORMLite returns the rows matching all of
     * them.
     */
    public <T> List<T> find(Class<T> clazz, Map<String, Object> query) throws SQLException {
        return dao(clazz).queryForFieldValues(query);
    }
}
