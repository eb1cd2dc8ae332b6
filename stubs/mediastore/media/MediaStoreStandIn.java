/*
 * Stand-in for the phone's media store (stubs/, see README): Robolectric has none. A small
 * ContentProvider for the authority "media" over real picture files, with its rows in an
 * in-memory SQLite table. The start example and the tests register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class MediaStoreStandIn extends ContentProvider {

    private static final String TABLE = "images";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Rows live only in memory, so each created provider starts empty, unlike the phone's
        // store, which keeps its rows on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT, bucket_id INTEGER,"
                + " bucket_display_name TEXT, date_added INTEGER)");
        return true;
    }

    /**
     * A row for a picture: with "_data" the file is already on disk (what the media scanner
     * would add); without it the file is made from relative_path and _display_name under the
     * external storage, for the caller to write through openOutputStream.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file;
        if (row.containsKey(MediaStore.MediaColumns.DATA)) {
            file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        } else {
            String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            File dir = new File(Environment.getExternalStorageDirectory(),
                    relativePath == null ? Environment.DIRECTORY_PICTURES : relativePath);
            dir.mkdirs();
            file = new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        File parent = file.getAbsoluteFile().getParentFile();
        putIfAbsent(row, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        putIfAbsent(row, MediaStore.MediaColumns.MIME_TYPE, mimeOf(file.getName()));
        putIfAbsent(row, MediaStore.Images.Media.BUCKET_ID, parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        putIfAbsent(row, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, parent.getName());
        putIfAbsent(row, MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = db.insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static void putIfAbsent(ContentValues row, String key, Object value) {
        if (row.get(key) != null) {
            return;
        }
        if (value instanceof Long) {
            row.put(key, (Long) value);
        } else if (value instanceof Integer) {
            row.put(key, (Integer) value);
        } else {
            row.put(key, (String) value);
        }
    }

    private static String mimeOf(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        // Any name not ending in .png or .webp is typed image/jpeg here, while the phone's store
        // derives the type from the extension itself.
        return lower.endsWith(".webp") ? "image/webp" : "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Where where = new Where(uri, selection, selectionArgs);
        // Every collection Uri reads the same single table here; the Uri only narrows the query to
        // one row by its trailing id.
        return db.query(TABLE, projection, where.clause, where.args, null, null, sortOrder);
    }

    /** The app never updates a row. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, unlike the phone's store, which updates the matching rows.
        throw new UnsupportedOperationException();
    }

    /** Deletes the rows and their files, as the phone's media store does. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where where = new Where(uri, selection, selectionArgs);
        try (Cursor cursor = db.query(TABLE, new String[] {MediaStore.MediaColumns.DATA}, where.clause, where.args,
                null, null, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return db.delete(TABLE, where.clause, where.args);
    }

    @Override
    public String getType(Uri uri) {
        if (!isItem(uri)) {
            return "vnd.android.cursor.dir/image";
        }
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!isItem(uri) || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static boolean isItem(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    /** The selection and its values, narrowed to the row of an item Uri. */
    private static final class Where {
        final String clause;
        final String[] args;

        Where(Uri uri, String selection, String[] selectionArgs) {
            if (!isItem(uri)) {
                clause = selection;
                args = selectionArgs;
                return;
            }
            clause = TextUtils.isEmpty(selection) ? "_id = ?" : "(" + selection + ") AND _id = ?";
            int count = selectionArgs == null ? 0 : selectionArgs.length;
            args = new String[count + 1];
            if (count > 0) {
                System.arraycopy(selectionArgs, 0, args, 0, count);
            }
            args[count] = uri.getLastPathSegment();
        }
    }
}
