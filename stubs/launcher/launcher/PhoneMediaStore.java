// The phone's media store (a device's content provider, which Robolectric lacks): the files listed
// under each content uri, answered as the _id and _data (path) columns that the app asks for; a
// listed uri with an _id appended answers that one file.
package launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneMediaStore extends ContentProvider {
    private static final Map<Uri, List<Object[]>> listed = new HashMap<>();

    /** Lists the files under the uri, replacing what it listed before. */
    public static synchronized void list(Uri uri, List<File> files) {
        List<Object[]> rows = new ArrayList<>();
        for (File file : files) {
            rows.add(new Object[] {rows.size() + 1, file.getPath()});
        }
        listed.put(uri, rows);
    }

    static synchronized void clear() {
        listed.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        String id = listed.containsKey(uri) ? null : uri.getLastPathSegment();
        Uri listing = id == null ? uri : uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build();
        for (Object[] row : listed.getOrDefault(listing, new ArrayList<>())) {
            if (id == null || id.equals(String.valueOf(row[0]))) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
