/*
 * Exposes files from the share directory under the cache directory through content URIs built by
 * uriFor. openFile and query both resolve the URI with fileFor, which accepts only a plain name
 * made of letters, digits, dot, underscore and hyphen, not starting with a dot. Access is
 * read-only: insert throws, and delete and update change nothing and return 0.
 */
package ir.pelterix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves exactly one requested filename from the app-private share cache. */
public class ShareProvider extends ContentProvider {
    static final String AUTHORITY = "ir.pelterix.app.share";
    static final String DIR = "share";

    static Uri uriFor(File file) {
        // Only the file name is kept, so the file must sit directly in the share directory for
        // fileFor to find it.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(file.getName()));
    }

    @Override public boolean onCreate() { return true; }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The allowed characters exclude slashes, and the leading-dot rule excludes names such as
        // ".." and hidden files.
        if (name == null || !name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) {
            throw new FileNotFoundException("invalid name");
        }
        File directory = new File(getContext().getCacheDir(), DIR);
        File file = new File(directory, name);
        // A missing name and a name that is a directory both surface as FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException(name);
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" or null throw SecurityException.
        if (mode == null || !mode.equals("r")) throw new SecurityException("read-only");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The type comes from the extension alone. ".jpg" and ".jpeg" give JPEG, and anything
        // else, including a missing name, is reported as PNG.
        return name != null && (name.endsWith(".jpg") || name.endsWith(".jpeg")) ? "image/jpeg" : "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file;
        // An invalid or missing file yields a null cursor instead of an exception.
        try { file = fileFor(uri); } catch (FileNotFoundException exception) { return null; }
        // Without a projection, the name and size columns are returned. Any requested column other
        // than these two stays null in the single row.
        String[] columns = projection == null
                ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
