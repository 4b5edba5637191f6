package in.beldenex.swifttransfer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Plays MediaStore (authority "media") from rows a test adds: a query reads the rows of its URI
 * that match a "column=?" selection, in the ORDER BY it asks for, with the columns it names.
 */
public class MediaRows extends TestProvider {
    private final Map<Uri, List<ContentValues>> tables = new Hashtable<>();

    /** Adds one row to the table at uri, given as column, value, column, value... */
    public MediaRows add(Uri uri, Object... columnsAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) row.putObject((String) columnsAndValues[i], columnsAndValues[i + 1]);
        tables.computeIfAbsent(uri, u -> new ArrayList<>()).add(row);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : tables.getOrDefault(uri, new ArrayList<>())) {
            if (selection == null || selectionArgs[0].equals(row.getAsString(selection.replace("=?", ""))))
                found.add(row);
        }
        if (sortOrder != null) {
            String[] order = sortOrder.split(" ");
            @SuppressWarnings("unchecked")
            Comparator<ContentValues> byColumn = Comparator.comparing(row -> (Comparable<Object>) row.get(order[0]));
            found.sort(order.length > 1 && order[1].equals("DESC") ? byColumn.reversed() : byColumn);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }
}
