/*
 * Writes a parsed DafList into the SQLite tables daf, daftags and dafft. parse builds the result
 * from a stream, and apply walks its items. An active item updates its daf row, inserting when no
 * row matched, then replaces its tags and updates, inserts or deletes its keyword row. An inactive
 * item is deleted from all three tables. Reused statements are compiled on first use and kept in
 * fields until close; insert and update SQL both take the columns at indexes 1 to 9 and the id at
 * 10, so the same binders serve both.
 */
package com.dradavan.app.sync;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dradavan.app.proto.DafList;
import com.dradavan.app.proto.ProtoMessage;

import java.io.InputStream;

public class DafDatabaseWriter
extends SyncStore
{
  private final SQLiteDatabase database;
  private SQLiteStatement updateDafStatement;
  private SQLiteStatement insertDafStatement;
  private SQLiteStatement deleteTagsStatement;
  private SQLiteStatement insertTagsStatement;
  private SQLiteStatement updateDocStatement;
  private SQLiteStatement insertDocStatement;

  public DafDatabaseWriter(SQLiteDatabase database)
  {
    this.database = database;
  }

  /**
   * Each compile helper builds its statement once; the cached statement keeps its bindings between
   * uses until they are overwritten or cleared.
   */
  private SQLiteStatement compileDeleteTags()
  {
    if (deleteTagsStatement == null) {
      deleteTagsStatement = database.compileStatement(
        "DELETE FROM daftags WHERE _id=?;");
    }

    return deleteTagsStatement;
  }

  private SQLiteStatement compileInsertDoc()
  {
    if (insertDocStatement == null) {
      insertDocStatement = database.compileStatement(
        "INSERT INTO dafft (keywords, docid) VALUES (?, ?)");
    }

    return insertDocStatement;
  }

  private SQLiteStatement compileInsertDaf()
  {
    if (insertDafStatement == null) {
      insertDafStatement = database.compileStatement(
        "INSERT INTO daf(isParent, parent, title, author, "
          + "published, audio, seq, prefix, runtime, _id) "
          + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    return insertDafStatement;
  }

  private SQLiteStatement compileInsertTags()
  {
    if (insertTagsStatement == null) {
      insertTagsStatement = database.compileStatement(
        "INSERT INTO daftags (_id, tag) VALUES (?, ?);");
    }

    return insertTagsStatement;
  }

  private SQLiteStatement compileUpdateDoc()
  {
    if (updateDocStatement == null) {
      updateDocStatement = database.compileStatement(
        "UPDATE dafft SET keywords=? WHERE docid=?");
    }

    return updateDocStatement;
  }

  private SQLiteStatement compileUpdateDaf()
  {
    if (updateDafStatement == null) {
      updateDafStatement = database.compileStatement(
          "UPDATE daf SET isParent=?, parent=?, title=?, author=?, "
            + "published=?, audio=?, seq=?, prefix=?, runtime=? "
            + "WHERE _id=?;");
    }

    return updateDafStatement;
  }

  /**
   * Binds indexes 6 to 9, which sit at the same positions in insert and update. Missing audio, seq
   * or prefix become NULL, but a missing runtime is stored as 0, so runtime is never NULL.
   */
  private void bindDafValues(SQLiteStatement statement, ProtoMessage message)
  {
    // audio
    if (message.hasAudio()) {
      statement.bindString(6, message.getAudio());
    } else {
      statement.bindNull(6);
    }

    // seq
    if (message.hasSeq()) {
      statement.bindLong(7, message.getSeq());
    } else {
      statement.bindNull(7);
    }

    // prefix
    if (message.hasPrefix()) {
      statement.bindString(8, message.getPrefix());
    } else {
      statement.bindNull(8);
    }

    // runtime
    long runtime;
    if (message.hasRuntime()) {
      runtime = message.getRuntime();
    } else {
      runtime = 0;
    }
    statement.bindLong(9, runtime);
  }

  private SQLiteStatement bindInsertDaf(
    String id, boolean isParent, String parentId, String title, String author,
    String published)
  {
    SQLiteStatement statement = compileInsertDaf();
    // Starts from no bindings, since the cached statement still holds the previous item's values.
    statement.clearBindings();
    // Title and published use bindString, which rejects null, so every active item needs both.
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

  private SQLiteStatement bindUpdateDaf(
    String id, boolean isParent, String parentId, String title, String author,
    String published)
  {
    SQLiteStatement statement = compileUpdateDaf();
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
   * Tags are deleted first and the message's tags inserted after, so the stored set is replaced,
   * not merged; an item with no tags ends with none. Keywords are updated, inserted when no row
   * matched, or removed when the message has none.
   */
  private void saveTagsAndKeywords(String id, ProtoMessage message)
  {
    // tags
    SQLiteStatement deleteStatement = compileDeleteTags();
    deleteStatement.bindString(1, id);
    deleteStatement.executeUpdateDelete();

    if (message.getTagCount() > 0) {
      SQLiteStatement statement = compileInsertTags();
      for (String tag: message.getTags()) {
        statement.bindString(1, id);
        statement.bindString(2, tag);
        statement.executeInsert();
      }
    }

    // keywords
    if (message.hasKeywords()) {
      SQLiteStatement statement = compileUpdateDoc();
      statement.bindString(1, message.getKeywords());
      statement.bindString(2, id);
      int count = statement.executeUpdateDelete();
      // No row for this docid yet, so insert one.
      if (count <= 0) {
        statement = compileInsertDoc();
        statement.bindString(1, message.getKeywords());
        statement.bindString(2, id);
        statement.executeInsert();
      }
    } else {
      database.delete("dafft", "docid=?", new String[] { id });
    }
  }

  @Override
  public void close()
  {
    SQLiteStatement statement;

    statement = updateDafStatement;
    if (statement != null) {
      statement.close();
      updateDafStatement = null;
    }

    statement = insertDafStatement;
    if (statement != null) {
      statement.close();
      insertDafStatement = null;
    }

    statement = deleteTagsStatement;
    if (statement != null) {
      statement.close();
      deleteTagsStatement = null;
    }

    statement = insertTagsStatement;
    if (statement != null) {
      statement.close();
      insertTagsStatement = null;
    }

    statement = updateDocStatement;
    if (statement != null) {
      statement.close();
      updateDocStatement = null;
    }

    statement = insertDocStatement;
    if (statement != null) {
      statement.close();
      insertDocStatement = null;
    }
  }

  @Override
  public SyncResult parse(InputStream stream)
  {
    return new DafSyncResult(DafList.parse(stream));
  }

  @Override
  public void apply(SyncResult result)
  {
    // The cast needs a result produced by this writer's parse; a result from another store would
    // throw ClassCastException.
    DafList list = (DafList)result.getDocument();

    for (ProtoMessage message: list.getItems()) {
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

        SQLiteStatement statement = bindUpdateDaf(
            id, isParent, parentId, title, author, published);
        bindDafValues(statement, message);

        // The update statement's bindings stay set while the tag and keyword statements run; it
        // executes only afterwards.
        saveTagsAndKeywords(id, message);

        int count = statement.executeUpdateDelete();
        // Zero changed rows means the id is new, so the same values are inserted.
        if (count <= 0) {
          statement = bindInsertDaf(
              id, isParent, parentId, title, author, published);
          bindDafValues(statement, message);
          statement.executeInsert();
        }
      } else {
        // Inactive items lose their daf row, tag rows and keyword row; these statements are
        // compiled and closed for each item.
        SQLiteStatement statement = database.compileStatement(
          "DELETE FROM daf WHERE _id=?;");
        statement.bindString(1, id);
        statement.executeUpdateDelete();
        statement.close();

        statement = database.compileStatement(
          "DELETE FROM daftags WHERE _id=?");
        statement.bindString(1, id);
        statement.executeUpdateDelete();
        statement.close();

        statement = database.compileStatement(
          "DELETE FROM dafft WHERE docid=?");
        statement.bindString(1, id);
        statement.executeUpdateDelete();
        statement.close();
      }
    }
  }
}
