/*
 * Room access to the history table: insert a row, update progress or name by id, trim to the
 * newest rows, clear the table, and list rows newest first.
 */
package in.beldenex.swifttransfer.activities.ui.history;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HistoryDao {

    @Insert
    void insert(HistoryItem historyItem);

    @Query("UPDATE history SET progress=:progress WHERE id=:id")
    void setProgress(String id, int progress);

    @Query("UPDATE history SET name=:name WHERE id=:id")
    void setName(String id, String name);

    /**
     * Keeps the length rows with the largest time. With 0 the subquery is empty, so every row is
     * deleted, and SQLite reads a negative LIMIT as no limit, so nothing is deleted.
     */
    @Query("DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY time DESC LIMIT :length)")
    void deleteExceptLast(int length);

    @Query("DELETE FROM history")
    void deleteAll();

    @Query("SELECT * FROM history ORDER BY time DESC")
    List<HistoryItem> getAll();
}
