/*
 * Implements HistoryDao on a RoomDatabase. The constructor builds one insertion adapter and four
 * reusable statements from the SQL each one returns. Each write method acquires a statement, binds
 * arguments by position, runs it inside a transaction and releases it in finally. getAll runs a
 * one-off query and maps every cursor row to a HistoryItem. The insert's column list, the bind
 * positions and the cursor column names must stay in step with the history table's columns.
 */
package in.beldenex.swifttransfer.activities.ui.history;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import in.beldenex.swifttransfer.entities.ImageData;

import java.util.ArrayList;
import java.util.List;

public final class HistoryDao_Impl implements HistoryDao {
  private final RoomDatabase __db;

  /**
   * Holds the INSERT built once, and binds a HistoryItem's fields into it on each insert.
   */
  private final EntityInsertionAdapter<HistoryItem> __insertionAdapterOfHistoryItem;

  /**
   * Each SharedSQLiteStatement hands out one compiled statement through acquire and takes it back
   * through release, so repeated calls reuse it instead of compiling the SQL again.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetProgress;

  private final SharedSQLiteStatement __preparedStmtOfSetName;

  private final SharedSQLiteStatement __preparedStmtOfDeleteExceptLast;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryItem = new EntityInsertionAdapter<HistoryItem>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement with an exception and undo its
        // changes; the eleven ? parameters map in order to bind positions 1 to 11 below.
        return "INSERT OR ABORT INTO `history` (`id`,`type`,`name`,`path`,`length`,`progress`,`deletable`,`remote_device_name`,`icon`,`upload`,`time`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryItem value) {
        // Nullable String fields bind SQL NULL when null, while the int, long and boolean fields
        // always bind a number.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        stmt.bindLong(2, value.type);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.path == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.path);
        }
        if (value.length == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.length);
        }
        stmt.bindLong(6, value.progress);
        final int _tmp;
        // Booleans are stored as 1 or 0, and getAll reads any non-zero value back as true.
        _tmp = value.deletable ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.remoteDeviceName == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.remoteDeviceName);
        }
        final byte[] _tmp_1;
        // The icon goes through Converters, which turns an unavailable image into an empty blob
        // rather than NULL.
        _tmp_1 = Converters.imageDataToIcon(value.icon);
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindBlob(9, _tmp_1);
        }
        final int _tmp_2;
        _tmp_2 = value.upload ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        stmt.bindLong(11, value.time);
      }
    };
    this.__preparedStmtOfSetProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE history SET progress=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfSetName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE history SET name=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteExceptLast = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY time DESC LIMIT ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
  }

  @Override
  public void insert(final HistoryItem historyItem) {
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is never reached and endTransaction rolls the
    // insert back; otherwise endTransaction commits it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistoryItem.insert(historyItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setProgress(final String id, final int progress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetProgress.acquire();
    // Arguments bind in the order their ? marks appear in the SQL, so progress is 1 and id is 2. A
    // null id binds NULL, which matches no row because id=NULL is never true.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, progress);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the statement for reuse even when the update throws.
      __preparedStmtOfSetProgress.release(_stmt);
    }
  }

  @Override
  public void setName(final String id, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetName.acquire();
    // name is position 1 and id is position 2, following the SQL.
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetName.release(_stmt);
    }
  }

  @Override
  public void deleteExceptLast(final int length) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExceptLast.acquire();
    int _argIndex = 1;
    // length fills the LIMIT; 50, for example, keeps the 50 newest rows by time and deletes the
    // rest.
    _stmt.bindLong(_argIndex, length);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteExceptLast.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<HistoryItem> getAll() {
    final String _sql = "SELECT * FROM history ORDER BY time DESC";
    // A pooled query with zero bound arguments, because the SQL has no parameters; it is released
    // in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop, so a missing column throws
      // here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfDeletable = CursorUtil.getColumnIndexOrThrow(_cursor, "deletable");
      final int _cursorIndexOfRemoteDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_device_name");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "upload");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      // Sized to the row count; rows arrive newest first because of ORDER BY time DESC.
      final List<HistoryItem> _result = new ArrayList<HistoryItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryItem _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        // id is passed to the constructor, and every other column is assigned to a field
        // afterwards.
        _item = new HistoryItem(_tmpId);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.type = _tmpType;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        _item.path = _tmpPath;
        final String _tmpLength;
        _tmpLength = _cursor.getString(_cursorIndexOfLength);
        _item.length = _tmpLength;
        final int _tmpProgress;
        _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
        _item.progress = _tmpProgress;
        final boolean _tmpDeletable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDeletable);
        _tmpDeletable = _tmp != 0;
        _item.deletable = _tmpDeletable;
        final String _tmpRemoteDeviceName;
        _tmpRemoteDeviceName = _cursor.getString(_cursorIndexOfRemoteDeviceName);
        _item.remoteDeviceName = _tmpRemoteDeviceName;
        final ImageData _tmpIcon;
        final byte[] _tmp_1;
        _tmp_1 = _cursor.getBlob(_cursorIndexOfIcon);
        _tmpIcon = Converters.fromIcon(_tmp_1);
        _item.icon = _tmpIcon;
        final boolean _tmpUpload;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUpload);
        _tmpUpload = _tmp_2 != 0;
        _item.upload = _tmpUpload;
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.time = _tmpTime;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
