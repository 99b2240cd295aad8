/*
 * Checks the app's FileProvider helpers under Robolectric: capture files get GD_ names with a
 * date-time stamp and sit in the public Pictures directory. A content URI under the app's
 * file-provider authority maps back to its file, and the ContentResolver reads that file's bytes,
 * name and size through the URI. A URI for an absent file raises FileNotFoundException carrying
 * the resolved path.
 */
package com.zenmebex.android.data.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    Context context = RuntimeEnvironment.getApplication();
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Test
    public void captureFilesAreReadThroughTheirContentUris() throws Exception {
        // The Pictures directory is created first, so the helpers have a place to create files in.
        pictures.mkdirs();
        File image = FileProvider.getTempFileForImage();
        assertEquals(pictures, image.getParentFile());
        // The name must be GD_, then eight digits, an underscore, six digits, an underscore, any
        // text and .jpg.
        assertTrue(image.getName().matches("GD_\\d{8}_\\d{6}_.*\\.jpg"));
        assertTrue(FileProvider.getTempFileForVideo().getName().matches("GD_\\d{8}_\\d{6}_.*\\.mp4"));

        Uri uri = FileProvider.getUriForImageFile(context);
        assertEquals("com.ibm.gd.cloudfaststart2018.fileprovider", uri.getAuthority());
        File file = FileProvider.getImageFileForUri(uri);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes are written, so the stream read and the size column below can both be
            // checked against 3.
            out.write(new byte[] {7, 8, 9});
        }
        assertEquals(uri, FileProvider.getUriForImageFile(context, Uri.fromFile(file)));

        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals(3, in.readAllBytes().length);
        }
        try (Cursor cursor = resolver.query(uri, new String[] {"_display_name", "_size"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
    }

    @Test
    public void missingFileIsReportedWithItsPath() {
        Uri uri = Uri.parse("content://com.ibm.gd.cloudfaststart2018.fileprovider/GD_missing.jpg");
        FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> FileProvider.getImageFileForUri(uri));
        assertEquals(new File(pictures, "GD_missing.jpg").getAbsolutePath(), e.getMessage());
    }
}
