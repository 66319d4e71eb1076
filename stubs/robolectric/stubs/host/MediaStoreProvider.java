/*
 * Stand-in for the device's media store (the "media" content provider), which Robolectric does
 * not have: one table of images, videos and audio over files in a folder of its own. Rows are
 * inserted (MediaStore.*.Media.getContentUri), listed newest first, opened for reading and
 * writing, and deleted, the way the app's gallery picker and MediaSaver use the real one.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private File dir;
    private long next;

    @Override
    public boolean onCreate() {
        try {
            dir = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** A picture taken before the app runs: the file's bytes in the Camera folder. */
    public static Uri addImage(android.content.Context context, String name, String mime, byte[] bytes) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (java.io.OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** The stored file of a row. */
    public File file(Uri uri) {
        ContentValues row = rows.get(id(uri));
        return row == null ? null : new File(row.getAsString(MediaStore.MediaColumns.DATA));
    }

    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = ++next;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        // DATE_ADDED holds the row number, not seconds since the epoch as in the real store; here
        // it only keeps the order of inserts.
        row.put(MediaStore.MediaColumns.DATE_ADDED, id);
        // The kind is the URI's second path segment (images, video or audio). A query on the Files
        // collection, whose segment is file, finds no rows here, whereas the real store lists all
        // media.
        row.put("kind", uri.getPathSegments().get(1));
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            row.put(MediaStore.MediaColumns.DATA, new File(dir, id + "-" + (name == null ? "media" : name)).getAbsolutePath());
        }
        rows.put(id, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        // Robolectric's resolver takes streams from these before asking a provider for a
        // descriptor (whose close this JVM does not allow).
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        resolver.registerInputStreamSupplier(item, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return item;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME};
        // The selection, its arguments and sortOrder are ignored, so every row of the kind comes
        // back newest first.
        List<ContentValues> list = new ArrayList<>();
        for (ContentValues row : rows.values()) {
            boolean one = uri.getPathSegments().size() > 3;
            if (one ? row.getAsLong(MediaStore.MediaColumns._ID) == id(uri)
                    : row.getAsString("kind").equals(uri.getPathSegments().get(1))) list.add(0, row);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : list) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null || (mode.startsWith("r") && !mode.contains("w") && !file.exists())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = file(uri);
        if (file != null) file.delete();
        // A collection URI, whose last segment is not a number, deletes nothing here, because the
        // selection is ignored.
        return rows.remove(id(uri)) == null ? 0 : 1;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(id(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(id(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
