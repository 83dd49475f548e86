/*
 * Writes a parsed OthersList into the SQLite tables others and othersft, with no tag table. apply
 * updates each active item's others row, inserting when no row matched, then updates, inserts or
 * deletes its keyword row. Inactive items are deleted from both tables. Statements are compiled
 * once, cached in fields and released by close. Insert and update SQL both take the columns at 1
 * to 9 and the id at 10, so bindOthersValues serves both.
 */
package com.dradavan.app.sync;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dradavan.app.proto.OthersList;
import com.dradavan.app.proto.OthersMessage;

import java.io.InputStream;

public class OthersDatabaseWriter
extends SyncStore
{
  private final SQLiteDatabase database;
  private SQLiteStatement updateOthersFtStatement;
  private SQLiteStatement insertOthersFtStatement;
  private SQLiteStatement updateOthersStatement;
  private SQLiteStatement insertOthersStatement;

  /**
   * Compiled once and reused; the cached statement keeps its bindings between uses until they are
   * overwritten or cleared.
   */
  private SQLiteStatement compileInsertOthersFt()
  {
    if (insertOthersFtStatement == null) {
      insertOthersFtStatement = database.compileStatement(
        "INSERT INTO othersft (keywords, docid) VALUES (?, ?)");
    }

    return insertOthersFtStatement;
  }

  private SQLiteStatement compileInsertOthers()
  {
    if (insertOthersStatement == null) {
      insertOthersStatement = database.compileStatement(
          "INSERT INTO others(isParent, parent, title, author, "
            + "published, audio, artwork, content, runtime, "
            + "_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    return insertOthersStatement;
  }

  private SQLiteStatement compileUpdateOthersFt()
  {
    if (updateOthersFtStatement == null) {
      updateOthersFtStatement = database.compileStatement(
        "UPDATE othersft SET keywords=? WHERE docid=?");
    }

    return updateOthersFtStatement;
  }

  private SQLiteStatement compileUpdateOthers()
  {
    if (updateOthersStatement == null) {
      updateOthersStatement = database.compileStatement(
          "UPDATE others SET isParent=?, parent=?, title=?, author=?, "
            + "published=?, audio=?, artwork=?, content=?, runtime=? "
            + "WHERE _id=?;");
    }

    return updateOthersStatement;
  }

  /**
   * Clears the previous item's bindings first. Title and published use bindString, which rejects
   * null, so every active item needs both.
   */
  private SQLiteStatement bindInsertOthers(
    String id, boolean isParent, String parentId, String title, String author,
    String published)
  {
    SQLiteStatement statement = compileInsertOthers();
    statement.clearBindings();
    statement.bindString(10, id);

    // isParent
    statement.bindLong(1, isParent ? 1 : 0);

    // parentId
    bindNullableString(statement, 2, parentId);

    // title
    statement.bindString(3, title);

    // author
    bindNullableString(statement, 4, author);

    // published
    statement.bindString(5, published);

    return statement;
  }

  /**
   * Fills indexes 6 to 9. Missing audio, artwork or content become NULL, but a missing runtime
   * becomes 0.
   */
  private void bindOthersValues(SQLiteStatement statement, OthersMessage message)
  {
    // audio
    if (message.hasAudio()) {
      statement.bindString(6, message.getAudio());
    } else {
      statement.bindNull(6);
    }

    // artwork
    if (message.hasArtwork()) {
      statement.bindString(7, message.getArtwork());
    } else {
      statement.bindNull(7);
    }

    // content
    if (message.hasContent()) {
      statement.bindString(8, message.getContent());
    } else {
      statement.bindNull(8);
    }

    // runtime
    long duration;
    if (message.hasRuntime()) {
      duration = message.getRuntime();
    } else {
      duration = 0;
    }

    statement.bindLong(9, duration);
  }

  private SQLiteStatement bindUpdateOthers(
    String id, boolean isParent, String parentId, String title, String author,
    String published)
  {
    SQLiteStatement statement = compileUpdateOthers();
    statement.clearBindings();
    statement.bindString(10, id);

    // isParent
    statement.bindLong(1, isParent ? 1 : 0);

    // parentId
    bindNullableString(statement, 2, parentId);

    // title
    statement.bindString(3, title);

    // author
    bindNullableString(statement, 4, author);

    // published
    statement.bindString(5, published);

    return statement;
  }

  /**
   * Updates the keyword row for the id and inserts only when no row matched; an item without
   * keywords has its row removed.
   */
  private void saveOthersKeywords(String id, OthersMessage message)
  {
    // keywords
    if (message.hasKeywords()) {
      SQLiteStatement statement = compileUpdateOthersFt();
      statement.bindString(1, message.getKeywords());
      statement.bindString(2, id);
      int count = statement.executeUpdateDelete();
      if (count <= 0) {
        statement = compileInsertOthersFt();
        statement.bindString(1, message.getKeywords());
        statement.bindString(2, id);
        statement.executeInsert();
      }
    } else {
      database.delete("othersft", "docid=?", new String[] { id });
    }
  }

  public OthersDatabaseWriter(SQLiteDatabase database)
  {
    this.database = database;
  }

  @Override
  public void close()
  {
    SQLiteStatement statement;

    statement = updateOthersStatement;
    if (statement != null) {
      statement.close();
      updateOthersStatement = null;
    }

    statement = insertOthersStatement;
    if (statement != null) {
      statement.close();
      insertOthersStatement = null;
    }

    statement = updateOthersFtStatement;
    if (statement != null) {
      statement.close();
      updateOthersFtStatement = null;
    }

    statement = insertOthersFtStatement;
    if (statement != null) {
      statement.close();
      insertOthersFtStatement = null;
    }
  }

  @Override
  public SyncResult parse(InputStream stream)
  {
    return new OthersSyncResult(OthersList.parse(stream));
  }

  @Override
  public void apply(SyncResult result)
  {
    // The cast needs a result from this writer's parse; any other SyncResult type would throw
    // ClassCastException.
    OthersList list = (OthersList)result.getDocument();

    for (OthersMessage message: list.getItems()) {
      String id = message.getId();

      if (message.getActive()) {
        String parentId;
        String author;

        boolean isParent = message.getIsParent();

        if (message.hasParent()) {
          parentId = message.getParent();
        } else {
          parentId = null;
        }

        String title = message.getTitle();

        if (message.hasAuthor()) {
          author = message.getAuthor();
        } else {
          author = null;
        }

        String published = message.getPublished();

        SQLiteStatement statement = bindUpdateOthers(
            id, isParent, parentId, title, author, published);
        bindOthersValues(statement, message);

        // The update's bindings stay in place while the keyword statements run; it executes
        // afterwards.
        saveOthersKeywords(id, message);

        int count = statement.executeUpdateDelete();
        // No matching row means a new id, so the same values are inserted.
        if (count <= 0) {
          statement = bindInsertOthers(
              id, isParent, parentId, title, author, published);
          bindOthersValues(statement, message);
          statement.executeInsert();
        }
      } else {
        // Inactive items lose their row and keyword row; these statements are compiled and closed
        // for each item.
        SQLiteStatement statement = database.compileStatement(
          "DELETE FROM others WHERE _id=?;");
        statement.bindString(1, id);
        statement.executeUpdateDelete();
        statement.close();

        statement = database.compileStatement(
          "DELETE FROM othersft WHERE docid=?");
        statement.bindString(1, id);
        statement.executeUpdateDelete();
        statement.close();
      }
    }
  }
}
