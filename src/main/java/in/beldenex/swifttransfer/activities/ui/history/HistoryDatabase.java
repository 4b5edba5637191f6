/*
 * Room database for the history table of HistoryItem rows at schema version 1, converting
 * ImageData through Converters; historyDao gives access to it.
 */
package in.beldenex.swifttransfer.activities.ui.history;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities={HistoryItem.class}, version=1, exportSchema=false)
@TypeConverters({Converters.class})
public abstract class HistoryDatabase extends RoomDatabase {
    public abstract HistoryDao historyDao();
}
