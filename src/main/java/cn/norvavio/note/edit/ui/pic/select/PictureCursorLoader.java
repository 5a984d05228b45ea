/*
 * Wraps the result of the MediaStore query so the camera placeholder row comes first and the
 * "more" placeholder row comes last, both built with the same PROJECTION columns as the query.
 * PickerItems and getItemIdAt tell these rows apart by their negative ids.
 */
package cn.norvavio.note.edit.ui.pic.select;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

public class PictureCursorLoader extends CursorLoader {

    public PictureCursorLoader(Context context, Uri uri, String[] projection, String select,
                               String[] args, String sortOrder) {
        super(context, uri, projection, select, args, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor loadCursor = super.loadInBackground();

        MatrixCursor mc1 = new MatrixCursor(PictureLoader.PROJECTION);
        Object[] addObject1 = {PictureLoader.ID_CAMERA, PictureLoader.NAME_CAMERA};
        mc1.addRow(addObject1);

        MatrixCursor mc2 = new MatrixCursor(PictureLoader.PROJECTION);
        Object[] addObject2 = {PictureLoader.ID_MORE, PictureLoader.NAME_MORE};
        mc2.addRow(addObject2);

        // The order fixes grid positions: position 0 is the camera cell and the last position is
        // the "more" cell, so the count is the number of queried rows plus two.
        return new MergeCursor(new Cursor[]{mc1, loadCursor, mc2});
    }
}
