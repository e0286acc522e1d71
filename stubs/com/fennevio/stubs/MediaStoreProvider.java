// Stand-in for the device's media store, which has no provider under Robolectric: registered for
// the media authority where the app is started here, it answers a query on MediaStore.Files for
// "_data like ?" with the files under external storage whose path matches the pattern.
package com.fennevio.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String like = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "%";
        // SQL LIKE: % is any run of characters, _ one character, ASCII case ignored
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        MatrixCursor cursor = new MatrixCursor(
                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA});
        addFiles(cursor, Environment.getExternalStorageDirectory(), pattern);
        return cursor;
    }

    private void addFiles(MatrixCursor cursor, File folder, Pattern pattern) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(cursor, file, pattern);
            } else if (pattern.matcher(file.getPath()).matches()) {
                cursor.addRow(new Object[]{cursor.getCount() + 1, file.getPath()});
            }
        }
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
