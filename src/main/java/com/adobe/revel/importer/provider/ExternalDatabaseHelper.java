/*
 * Opens a SQLite database at a file path the caller gives; subclasses supply onCreate and
 * onUpgrade.
 */
package com.adobe.revel.importer.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * A database helper for a database file at a given path, such as in the app's external files,
 * rather than in its private databases folder.
 */
public abstract class ExternalDatabaseHelper extends SQLiteOpenHelper {
    private final File mFile;

    public ExternalDatabaseHelper(Context context, File file, SQLiteDatabase.CursorFactory factory, int version) {
        // An absolute name is used as the database path as it is.
        super(context, file.getAbsolutePath(), factory, version);
        mFile = file;
    }

    /**
     * Checks the file directly, without opening the database, because opening it would create the
     * file.
     */
    public boolean dataBaseFileExists() {
        return mFile.exists();
    }
}
