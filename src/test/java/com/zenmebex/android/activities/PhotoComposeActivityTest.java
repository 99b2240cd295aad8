/*
 * Drives PhotoComposeActivity from an intent carrying a captured image or video URI through
 * preview, submit and the resulting toast, then reads back what the stub server stored under
 * /gatherings/7/photos. Test images are generated in memory, optionally wrapped with a hand-built
 * EXIF block, and written to the app's FileProvider files before the activity starts. Each test
 * that needs the server starts it itself and stopServer shuts it down; tests that start it late or
 * not at all check the failure paths.
 */
package com.zenmebex.android.activities;

import static com.zenmebex.android.TestSupport.fetch;
import static com.zenmebex.android.TestSupport.fetchText;
import static com.zenmebex.android.TestSupport.signIn;
import static com.zenmebex.android.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenmebex.android.GDApplication;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.MediaUpload;
import com.zenmebex.android.data.providers.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoComposeActivityTest {
    Context context = RuntimeEnvironment.getApplication();
    StubServer server;

    @Before
    public void setUp() {
        // Creates the public Pictures directory before any test makes or writes an image file URI.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        signIn();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A solid blue bitmap compressed at quality 90, giving a plain JPEG with no EXIF segment.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A JPEG with an EXIF orientation and, in IFD1, the given thumbnail. */
    static byte[] jpegWithExif(int width, int height, int orientation, byte[] thumbnail) {
        // TIFF block layout: 8-byte header, IFD0 at offset 8 with one 12-byte entry ending at 26,
        // IFD1 at 26 with two entries ending at 56, then the thumbnail, so 56 plus the thumbnail
        // length in all.
        ByteBuffer tiff = ByteBuffer.allocate(56 + thumbnail.length);
        // "MM" selects big-endian, matching ByteBuffer's default byte order; 42 is the TIFF marker
        // and 8 the offset of IFD0.
        tiff.put(new byte[] {'M', 'M'}).putShort((short) 42).putInt(8);
        // One entry, tag 0x0112 of type SHORT with count 1; the orientation fills the first two of
        // its four value bytes, zero-padded, and 26 points to IFD1.
        tiff.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1)
            .putShort((short) orientation).putShort((short) 0).putInt(26);
        // Two entries give the thumbnail's offset (56) and length, and next-IFD offset 0 ends the
        // chain; offsets count from the start of this TIFF block.
        tiff.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(56)
            .putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumbnail.length).putInt(0).put(thumbnail);
        byte[] image = jpeg(width, height);
        // The 10 extra bytes are the APP1 marker (2), its length field (2) and the "Exif\0\0"
        // header (6).
        ByteBuffer out = ByteBuffer.allocate(image.length + 10 + tiff.capacity());
        // Splices the APP1 segment right after the 2-byte SOI marker of the plain JPEG; its length
        // counts the length field and the Exif header, hence 8 plus the TIFF size.
        out.put(image, 0, 2).put((byte) 0xFF).put((byte) 0xE1).putShort((short) (8 + tiff.capacity()))
            .put(new byte[] {'E', 'x', 'i', 'f', 0, 0}).put(tiff.array()).put(image, 2, image.length - 2);
        return out.array();
    }

    /**
     * Writes the bytes into the file behind a FileProvider URI and returns the same URI.
     */
    Uri capturedFile(Uri uri, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(FileProvider.getImageFileForUri(uri))) {
            out.write(bytes);
        }
        return uri;
    }

    /**
     * Sets the activity up through resume with the URI under the given extra key, image or video.
     */
    PhotoComposeActivity compose(String extra, Uri uri) {
        return Robolectric.buildActivity(PhotoComposeActivity.class,
            new Intent(context, PhotoComposeActivity.class).putExtra(extra, uri)).setup().get();
    }

    /**
     * The preview's drawable must be a BitmapDrawable, otherwise the cast throws.
     */
    static Bitmap preview(PhotoComposeActivity activity) {
        return ((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap();
    }

    /**
     * Expects the path to return a JSON array and takes its first element; an empty array makes
     * get(0) throw.
     */
    static JsonObject onlyItem(String path) throws Exception {
        return JsonParser.parseString(fetchText(path)).getAsJsonArray().get(0).getAsJsonObject();
    }

    @Test
    public void photoIsPostedScaledAndUpright() throws Exception {
        server = StubServer.start(8089);
        Uri uri = capturedFile(FileProvider.getUriForImageFile(context), jpegWithExif(1600, 1000, 6, jpeg(40, 30)));
        PhotoComposeActivity activity = compose(PhotoComposeActivity.EXTRA_IMAGE_URI, uri);
        // The preview is 40 wide, the width of the embedded thumbnail, not of the 1600-wide image.
        assertEquals(40, preview(activity).getWidth());
        assertTrue(Color.red(activity.bodyEditText.getCurrentTextColor()) < 0x40);

        activity.bodyEditText.setText("Our stand");
        // Two clicks in a row; the single stored item checked below shows the second click posts
        // nothing more.
        activity.findViewById(R.id.submit_button).performClick();
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());

        assertEquals(1, JsonParser.parseString(fetchText("/gatherings/7/photos")).getAsJsonArray().size());
        JsonObject item = onlyItem("/gatherings/7/photos");
        assertEquals("Our stand", item.get("text").getAsString());
        assertTrue(item.get("image").getAsString().endsWith("/upload_image.jpg"));
        assertEquals("image/jpeg", new URL(item.get("image").getAsString()).openConnection().getContentType());
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(fetch(item.get("image").getAsString())));
        // The 1600x1000 source comes back 750x1200: its sides are swapped to follow the EXIF
        // orientation and scaled by 0.75 (1000 to 750, 1600 to 1200).
        assertEquals(750, uploaded.getWidth());
        assertEquals(1200, uploaded.getHeight());
    }

    @Test
    public void photoWithoutThumbnailIsPreviewedScaledAndCanBeModerated() throws Exception {
        // The stub server gets the photos path as a second argument; its reply to this post makes
        // the activity show the moderation toast instead of photo_saved.
        server = StubServer.start(8089, "/gatherings/7/photos");
        PhotoComposeActivity activity = compose(PhotoComposeActivity.EXTRA_IMAGE_URI,
            capturedFile(FileProvider.getUriForImageFile(context), jpeg(1600, 1000)));
        // Without a thumbnail the preview is decoded from the image itself, at 150 wide rather
        // than 1600.
        assertEquals(150, preview(activity).getWidth());

        activity.findViewById(R.id.submit_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.moderated_photos_message), ShadowToast.getTextOfLatestToast());
        // No body text was typed, so the item is stored with empty text.
        assertEquals("", onlyItem("/gatherings/7/photos").get("text").getAsString());
    }

    @Test
    public void failedUploadKeepsTheScreenAndCanBeSubmittedAgain() throws Exception {
        // No server runs yet, so the upload's connection to port 8089 fails.
        PhotoComposeActivity activity = compose(PhotoComposeActivity.EXTRA_IMAGE_URI,
            capturedFile(FileProvider.getUriForImageFile(context), jpeg(300, 200)));
        activity.findViewById(R.id.submit_button).performClick();
        // uploadTask going back to null marks the failed upload as over while the activity stays
        // open.
        waitFor(() -> activity.uploadTask == null);
        assertEquals(activity.getString(R.string.photo_submission_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // With the server up, the same screen and file can be submitted again and now succeed.
        server = StubServer.start(8089);
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeTheUploadRunsLetsTheUserSubmitAgain() throws Exception {
        server = StubServer.start(8089);
        // Blocks AsyncTask's serial executor with a task waiting on this latch, so the upload
        // queued by the click cannot begin before the activity is paused and stopped.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ActivityController<PhotoComposeActivity> controller = Robolectric.buildActivity(PhotoComposeActivity.class,
            new Intent(context, PhotoComposeActivity.class).putExtra(PhotoComposeActivity.EXTRA_IMAGE_URI,
                capturedFile(FileProvider.getUriForImageFile(context), jpeg(300, 200)))).setup();
        PhotoComposeActivity activity = controller.get();
        activity.findViewById(R.id.submit_button).performClick();
        controller.pause().stop();
        busy.countDown();
        // After the queue drains uploadTask is null again, which lets the click after resume start
        // a fresh upload.
        waitFor(() -> activity.uploadTask == null);

        controller.start().resume();
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingReadableIsNotPosted() throws Exception {
        server = StubServer.start(8089);
        // The URI is made and its file deleted, so the activity gets a URI with nothing readable
        // behind it.
        Uri deleted = FileProvider.getUriForImageFile(context);
        FileProvider.getImageFileForUri(deleted).delete();
        PhotoComposeActivity activity = compose(PhotoComposeActivity.EXTRA_IMAGE_URI, deleted);
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> activity.uploadTask == null);
        assertEquals(activity.getString(R.string.photo_submission_error), ShadowToast.getTextOfLatestToast());

        // With no media extra at all, the click starts no upload.
        PhotoComposeActivity withoutMedia = Robolectric.buildActivity(PhotoComposeActivity.class).setup().get();
        withoutMedia.findViewById(R.id.submit_button).performClick();
        assertNull(withoutMedia.uploadTask);
        // Neither attempt stored anything on the server.
        assertEquals("[]", fetchText("/gatherings/7/photos"));
    }

    /**
     * Writes the bytes to the temporary video file through a FileProvider URI and registers a
     * 64x36 frame for that URI with Robolectric's MediaMetadataRetriever shadow, so frame
     * extraction in the activity gets this bitmap.
     */
    Uri capturedVideo(byte[] bytes) throws Exception {
        Uri uri = capturedFile(FileProvider.getUriForImageFile(context, Uri.fromFile(FileProvider.getTempFileForVideo())), bytes);
        Bitmap keyframe = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(context, uri, 1, keyframe);
        return uri;
    }

    @Test
    public void videoGoesToTheBucketAndItsKeyframeAndUrlArePosted() throws Exception {
        server = StubServer.start(8089);
        byte[] video = "not really an mp4, but its exact bytes".getBytes("UTF-8");
        PhotoComposeActivity activity = compose(PhotoComposeActivity.EXTRA_VIDEO_URI, capturedVideo(video));
        assertEquals(64, preview(activity).getWidth());

        activity.bodyEditText.setText("Keynote");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(activity::isFinishing);
        JsonObject item = onlyItem("/gatherings/7/photos");
        assertEquals("Keynote", item.get("text").getAsString());
        // The stored video_upload_url serves exactly the captured bytes, and the stored image is
        // the 64-wide keyframe.
        assertArrayEquals(video, fetch(item.get("video_upload_url").getAsString()));
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(fetch(item.get("image").getAsString()))).getWidth());
    }

    @Test
    public void videoWithoutS3SettingsFailsAndSendsNothing() throws Exception {
        server = StubServer.start(8089);
        // Clears the private s3Configuration of the app's MediaUpload by reflection, so the video
        // upload has no target.
        Field s3 = MediaUpload.class.getDeclaredField("s3Configuration");
        s3.setAccessible(true);
        s3.set(((GDApplication) context).getAppConfiguration().getMediaUpload(), null);
        PhotoComposeActivity activity = compose(PhotoComposeActivity.EXTRA_VIDEO_URI, capturedVideo(new byte[] {1, 2, 3}));

        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> activity.uploadTask == null);
        assertEquals(activity.getString(R.string.photo_submission_error), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", fetchText("/gatherings/7/photos"));
    }
}
