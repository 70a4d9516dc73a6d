/*
 * FileProvider whose query answers only for files that have content. It first asks the parent for
 * the size and, if there is no row or the size is 0, returns an empty cursor instead. A capture
 * target that was reserved but never written therefore shows as having no row.
 */
package com.belvirio.swing_module.HelperClasses;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

/**
 * MainActivity.getFileUri 가 쓰는 "<package>.HelperClasses.GenericFileProvider" authority 의 provider.
 * 카메라가 쓸 자리(없거나 빈 파일)는 행이 없어, DocumentFile.exists() 가 찍은 것만 참으로 답한다.
 */
public class GenericFileProvider extends FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor size = super.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        try {
            if (size.moveToFirst() && size.getLong(0) > 0) {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        } finally {
            size.close();
        }
        // An empty column array stands in when no projection was asked for, so callers always get
        // a valid cursor with zero rows.
        return new MatrixCursor(projection != null ? projection : new String[0]);
    }
}
