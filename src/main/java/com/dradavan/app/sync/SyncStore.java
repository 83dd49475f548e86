/*
 * Base for stores that parse a sync stream into a SyncResult and apply it to a SQLite database,
 * with a factory keyed by stream name.
 */
package com.dradavan.app.sync;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.InputStream;

public abstract class SyncStore
{
  /**
   * Binds NULL for a null value, since bindString does not accept null.
   */
  protected static void bindNullableString(
    SQLiteStatement statement, int index, String value)
  {
    if (value != null) {
      statement.bindString(index, value);
    } else {
      statement.bindNull(index);
    }
  }

  /**
   * Unknown names give null, so callers must check.
   */
  public static SyncStore create(String name, SQLiteDatabase database)
  {
    switch (name) {
    case "daf":
      return new DafDatabaseWriter(database);

    case "others":
      return new OthersDatabaseWriter(database);

    default:
      return null;
    }
  }

  public abstract void close();
  public abstract SyncResult parse(InputStream stream);
  public abstract void apply(SyncResult result);
}
