/*
 * Lets a user attach a message to a captured image or video and submit both to the active
 * gathering's photos resource. onCreate wraps the URI extra in a Composition, which supplies the
 * preview and upload bitmaps, and onSubmitPhoto asks that composition for its matching
 * CompositionUploadTask and runs it off the main thread. An image upload posts one multipart
 * request holding a JPEG and the text. A video upload first streams the file to an S3 bucket, then
 * posts the keyframe JPEG, the text and the stored object's URL. The task reports an HTTP status
 * or a negative failure code through uploadCompleted, and onStop cancels any task still running.
 */
package com.zenmebex.android.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.MediaUpload;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;
import com.zenmebex.android.util.UserTracker;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PhotoComposeActivity extends FeatureActivity {
    /**
     * Both keys are prefixed with the canonical class name, so they cannot clash with extras meant
     * for other activities.
     */
    public final static String EXTRA_IMAGE_URI = PhotoComposeActivity.class.getCanonicalName() + ".EXTRA_IMAGE_URI";
    public final static String EXTRA_VIDEO_URI = PhotoComposeActivity.class.getCanonicalName() + ".EXTRA_VIDEO_URI";

    /**
     * Stays null when no usable extra arrived; every use checks for that first.
     */
    Composition composition;

    TextView newPhotoLabel;
    EditText bodyEditText;
    ImageView previewImage;
    ProgressDialog progressDialog;
    /**
     * Non-null from submit until uploadCompleted or onCancelled clears it; onSubmitPhoto uses it
     * as its guard against a second upload.
     */
    AsyncTask<Void, Void, Integer> uploadTask;

    public PhotoComposeActivity() {
        super("photos", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_compose_view);
        bodyEditText = findViewById(R.id.body_edit_text);
        newPhotoLabel = findViewById(R.id.new_photo_label);
        previewImage = findViewById(R.id.preview_image);
        applyTheme(getGatheringDesign().getColors());
        Uri imageCaptureUri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
        Uri videoCaptureUri = getIntent().getParcelableExtra(EXTRA_VIDEO_URI);

        // The image extra wins when both extras are present. If neither is present, or the video
        // cannot be queried, composition stays null and onSubmitPhoto ignores the tap.
        if (imageCaptureUri != null) {
            composition = new ImageComposition(imageCaptureUri);
        } else if (videoCaptureUri != null) {
            composition = VideoComposition.create(this, videoCaptureUri);
        }

        if (composition != null) {
            setPreviewImage(composition);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This check runs on every start but does not finish this activity, so the identification
        // screen opens on top of it.
        if (!getGDApplication().getIdentification().isAuthenticated()) {
            startActivity(new Intent(this, VisitorIdentificationActivity.class));
        }

        // Locale.US keeps the formatted ids in ASCII digits whatever the device locale is; the
        // active gathering's id fills the second placeholder.
        UserTracker.pageView("photos/new", "New Photo", String.format(Locale.US, "/apps/%d/gatherings/%d/photos/new", 2693, getActiveGathering().getId()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissKeyboard();
        // The dialog cannot be cancelled by the user, so it has to be dismissed here before the
        // window goes away.
        dismissProgressDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling in onStop means leaving the screen mid-upload abandons it. onCancelled then
        // receives the result of doInBackground (null if it never ran), and uploadCompleted runs
        // for anything except UPLOAD_CANCELLED.
        terminateUploadTask();
    }

    // Event Listeners

    @SuppressWarnings("UnusedParameters")
    public void onSubmitPhoto(View v) {
        // A non-null uploadTask means one is still in flight, so repeated taps cannot start a
        // second upload. uploadCompleted, or onCancelled for a task that never ran, clears it
        // again.
        if (uploadTask == null && composition != null) {
            // The text is taken as typed at submit time, untrimmed; an empty message is allowed.
            composition.setMessage(bodyEditText.getText().toString());
            // Images and videos are both posted to the same "photos" resource.
            URI uploadEndpointUri = getGatheringConfiguration().getResourceUri("photos");
            uploadTask = composition.createUploadTask(this, uploadEndpointUri);
            // The dialog is shown before execute so that it is already up while doInBackground
            // runs.
            showProgressDialog();
            uploadTask.execute();
        }
    }

    // UI Helpers

    void applyTheme(ColorMap colors) {
        // All three colours come from the same background through increasing offsets (0.4 hint,
        // 0.7 label, 0.9 body text), and the flag passes whether the background is light.
        int bgColor = colors.getColor("bg");
        int hintColor = UI.offsetColor(bgColor, 0.4f, UI.isLightColor(bgColor));
        bodyEditText.setHintTextColor(hintColor);
        int textColor = UI.offsetColor(bgColor, 0.9f, UI.isLightColor(bgColor));
        bodyEditText.setTextColor(textColor);
        int labelColor = UI.offsetColor(bgColor, 0.7f, UI.isLightColor(bgColor));
        newPhotoLabel.setTextColor(labelColor);
    }

    void terminateUploadTask() {
        // Only a task that is pending or running and not yet cancelled is cancelled; cancel(true)
        // also interrupts the background thread, which can break off a blocking upload.
        if (uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
        }
    }

    @SuppressWarnings("ConstantConditions")
    void uploadCompleted(Integer responseCode) {
        // Cleared first, so that after a failure the user can tap submit again with the same
        // composition.
        uploadTask = null;
        dismissProgressDialog();

        // The value is either the HTTP status from performUpload or a negative code. Only 200 and
        // 201 close the screen; for example, 500 or UPLOAD_FAILED (-2) shows the error toast and
        // keeps the screen open.
        switch (responseCode) {
            case CompositionUploadTask.UPLOAD_MODERATED: {
                Toast.makeText(this, getString(R.string.moderated_photos_message), Toast.LENGTH_LONG).show();
                finish();
                break;
            }
            case CompositionUploadTask.UPLOAD_SUCCEEDED: {
                Toast.makeText(this, getString(R.string.photo_saved), Toast.LENGTH_LONG).show();
                finish();
                break;
            }
            default: {
                Toast.makeText(this, getString(R.string.photo_submission_error), Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    void dismissKeyboard() {
        // getSystemService may return null, so the hide call is skipped in that case.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(bodyEditText.getWindowToken(), 0);
        }
    }

    void showProgressDialog() {
        // The dialog is indeterminate and not cancellable, so only dismissProgressDialog can
        // remove it.
        progressDialog = ProgressDialog.show(this,
                null, getString(R.string.saving) + "...", true, false);
    }

    void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void setPreviewImage(Composition composition) {
        // A null thumbnail leaves the preview with whatever the layout shows by default.
        Bitmap bitmap = composition.getThumbnail(this);
        if (bitmap != null) {
            previewImage.setImageBitmap(bitmap);
        }
    }

    // Supporting Classes

    static abstract class Composition {
        /**
         * Content URI of the captured media, always read through the ContentResolver.
         */
        Uri uri;
        String message;

        Composition(Uri uri) {
            this.uri = uri;
        }

        /**
         * Each subclass returns the task type that knows how to upload it, which keeps
         * onSubmitPhoto independent of the media kind.
         */
        abstract CompositionUploadTask createUploadTask(PhotoComposeActivity activity, URI photosEndpointUri);

        abstract Bitmap getUploadImage(Context context);

        abstract Bitmap getThumbnail(Context context);

        /**
         * Re-encodes as JPEG at quality 85. This matches the fixed filename and MIME type below,
         * whatever format the source had. An image that can't be read fails the upload.
         */
        byte[] getUploadImageCompressedBytes(Context context) throws IOException {
            Bitmap bitmap = getUploadImage(context);
            if (bitmap == null) {
                throw new IOException("No image to upload: " + uri);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            return bos.toByteArray();
        }

        void setMessage(String message) {
            this.message = message;
        }

        String getMessage() {
            // Never returns null, so the "text" form part always gets a value.
            if (message != null) {
                return message;
            } else {
                return "";
            }
        }

        /**
         * Both constants hold because getUploadImageCompressedBytes always produces JPEG.
         */
        String getUploadImageFilename() {
            return "upload_image.jpg";
        }

        String getUploadImageMimeType() {
            return "image/jpeg";
        }
    }

    static class ImageComposition extends Composition {
        public ImageComposition(Uri uri) {
            super(uri);
        }

        @Override
        CompositionUploadTask createUploadTask(PhotoComposeActivity activity, URI photosEndpointUri) {
            return new ImageUploadTask(activity, photosEndpointUri, this);
        }

        @Override
        Bitmap getThumbnail(Context context) {
            Bitmap result = null;
            try {
                // openInputStream may return null, in which case no thumbnail is produced.
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    if (inputStream != null) {
                        ExifInterface exif = new ExifInterface(inputStream);
                        if (exif.hasThumbnail()) {
                            result = exif.getThumbnailBitmap();
                        } else {
                            // The pixels are decoded from the uri by UI.scaleBitmap, not from this
                            // stream, which has only been used for EXIF.
                            result = generateThumbnail(context, exif);
                        }
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        Bitmap getUploadImage(Context context) {
            Bitmap result = null;
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                //noinspection TryFinallyCanBeTryWithResources
                try {
                    if (inputStream != null) {
                        ExifInterface exif = new ExifInterface(inputStream);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        Bitmap bitmap = UI.scaleBitmap(context, uri, 1200);
                        result = UI.rotateBitmap(bitmap, orientation);
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        private Bitmap generateThumbnail(Context context, ExifInterface exif) {
            Bitmap result = null;
            try {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                Bitmap bitmap = UI.scaleBitmap(context, uri, 150);
                result = UI.rotateBitmap(bitmap, orientation);
            } catch (FileNotFoundException e) {
                Log.printStackTrace(e);
            }
            return result;
        }
    }

    static class VideoComposition extends Composition {
        /**
         * Boxed so that null means the properties were never loaded; both getters throw
         * IllegalStateException until loadVideoProperties has succeeded.
         */
        Long uploadVideoContentLength;
        String uploadVideoMimeType;

        /**
         * Returns null when the provider has no row for the uri, and onCreate then treats the
         * screen as having nothing to submit.
         */
        static VideoComposition create(Context context, Uri uri) {
            try {
                VideoComposition composition = new VideoComposition(uri);
                composition.loadVideoProperties(context);
                return composition;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }

        public VideoComposition(Uri uri) {
            super(uri);
        }

        @Override
        Bitmap getThumbnail(Context context) {
            // Thumbnail and upload image use the same keyframe, so the preview the user sees is
            // also the image part posted with the video URL.
            return getUploadVideoKeyframe(context);
        }

        @Override
        Bitmap getUploadImage(Context context) {
            return getUploadVideoKeyframe(context);
        }

        @Override
        CompositionUploadTask createUploadTask(PhotoComposeActivity activity, URI resourceUri) {
            return new VideoUploadTask(activity, resourceUri, this);
        }

        /**
         * Each call opens a new stream that the caller must close; VideoUploadTask does this with
         * try-with-resources.
         */
        public InputStream openVideoInputStream(Context context) throws FileNotFoundException {
            return context.getContentResolver().openInputStream(uri);
        }

        public String getUploadVideoMimeType() {
            if (uploadVideoMimeType != null) {
                return uploadVideoMimeType;
            } else {
                throw new IllegalStateException("Uninitialized!");
            }
        }

        public long getUploadVideoContentLength() {
            if (uploadVideoContentLength != null) {
                return uploadVideoContentLength;
            } else {
                throw new IllegalStateException("Uninitialized!");
            }
        }

        private Bitmap getUploadVideoKeyframe(Context context) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // Each call builds a new retriever and decodes a frame. getThumbnail and
            // getUploadImage therefore each pay that cost.
            try {
                mediaMetadataRetriever.setDataSource(context, uri);
                return mediaMetadataRetriever.getFrameAtTime();
            } finally {
                try {
                    // The release sits in finally so the retriever is freed even when
                    // setDataSource or frame extraction throws.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    Log.printStackTrace(e);
                }
            }
        }

        private void loadVideoProperties(Context context) throws FileNotFoundException {
            // These are the provider's size and MIME type columns, in that order, so index 0 is
            // the size.
            String[] OPENABLE_PROJECTION = {
                    "_size",
                    "mime_type"
            };

            Cursor cursor = context.getContentResolver().query(uri, OPENABLE_PROJECTION, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is used, and only column 0 is read from it.
                    if (cursor.moveToFirst()) {
                        uploadVideoContentLength = cursor.getLong(0);
                        // The MIME type is set to a fixed value rather than read from the queried
                        // column.
                        uploadVideoMimeType = "video/mp4";
                        return;
                    }
                } finally {
                    cursor.close();
                }
            }
            // Reached when there is no cursor or the cursor is empty, so create returns null for
            // such a uri.
            throw new FileNotFoundException(uri.toString());
        }
    }

    static abstract class CompositionUploadTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The failure codes are negative so they cannot collide with HTTP statuses; the two
         * success codes equal the HTTP statuses that uploadCompleted matches against
         * response.code().
         */
        static final int UPLOAD_CANCELLED = -1;
        static final int UPLOAD_FAILED = -2;
        static final int UPLOAD_MODERATED = 200;
        static final int UPLOAD_SUCCEEDED = 201;

        @SuppressLint("StaticFieldLeak")
        final PhotoComposeActivity activity;

        final URI resourceURI;
        final Composition composition;

        CompositionUploadTask(PhotoComposeActivity activity, URI resourceURI, Composition composition) {
            this.activity = activity;
            this.resourceURI = resourceURI;
            this.composition = composition;
        }

        /**
         * Returns the server's HTTP status unchanged; doInBackground maps the declared exceptions
         * to UPLOAD_FAILED.
         */
        abstract int performUpload() throws IOException, AmazonClientException;

        @Override
        protected void onCancelled(Integer integer) {
            // UPLOAD_CANCELLED, or null when doInBackground never ran, means the task never
            // started its work, so there is nothing to report; the task is only cleared so that
            // the user can submit again. Any other result, such as a completed upload that was
            // cancelled late, is still reported.
            switch (integer != null ? integer : UPLOAD_CANCELLED) {
                case UPLOAD_CANCELLED:
                    activity.uploadTask = null;
                    break;
                default:
                    activity.uploadCompleted(integer);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Runs on the main thread only when the task was not cancelled; the cancelled path
            // goes through onCancelled instead.
            activity.uploadCompleted(integer);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A task cancelled before its background work began returns UPLOAD_CANCELLED, which
            // onCancelled then handles without showing a toast.
            if (isCancelled()) {
                return UPLOAD_CANCELLED;
            }

            try {
                return performUpload();
            } catch (IOException e) {
                Log.printStackTrace(e);
                return UPLOAD_FAILED;
            } catch (AmazonClientException e) {
                Log.printStackTrace(e);
                return UPLOAD_FAILED;
            }
        }

        void addImagePart(MultipartBody.Builder multiPartBuilder) throws IOException {
            // Decoding and compressing happen here on the background thread; for a video this
            // extracts the keyframe again.
            byte[] bytes = composition.getUploadImageCompressedBytes(activity);
            multiPartBuilder.addFormDataPart("image", composition.getUploadImageFilename(),
                RequestBody.create(MediaType.parse(composition.getUploadImageMimeType()), bytes));
            // The text part is always added, as an empty string when the user typed nothing.
            multiPartBuilder.addFormDataPart("text", composition.getMessage());
        }
    }

    static class ImageUploadTask extends CompositionUploadTask {
        public ImageUploadTask(PhotoComposeActivity activity, URI resourceURI, ImageComposition composition) {
            super(activity, resourceURI, composition);
        }

        @Override
        int performUpload() throws IOException, AmazonClientException {
            MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
            addImagePart(multiPartBuilder);
            // Posted through the active gathering's endpoint; a 201, for example, maps to
            // UPLOAD_SUCCEEDED.
            Response response = activity.getGDApplication().getActiveGathering().getEndpoint().multipartPost(resourceURI, multiPartBuilder.build());
            return response.code();
        }
    }

    static class VideoUploadTask extends CompositionUploadTask {
        VideoUploadTask(PhotoComposeActivity activity, URI resourceURI, VideoComposition composition) {
            super(activity, resourceURI, composition);
        }

        @Override
        int performUpload() throws IOException, AmazonClientException {
            // Video uploads depend on an S3 configuration from the app settings; without one the
            // task fails before opening the video.
            MediaUpload mediaUploadConfiguration = activity.getAppConfiguration().getMediaUpload();
            MediaUpload.S3Configuration s3Configuration = mediaUploadConfiguration.getS3Configuration();
            if (s3Configuration == null) {
                return UPLOAD_FAILED;
            }
            VideoComposition videoComposition = (VideoComposition) composition;

            URL videoUploadUrl = null;
            // try-with-resources closes the video stream once putObject finishes, whether or not
            // it throws.
            try (InputStream uploadVideoInputStream = videoComposition.openVideoInputStream(activity)) {
                MediaUpload.S3Credentials s3Credentials = s3Configuration.getCredentials();
                BasicAWSCredentials awsCredentials = new BasicAWSCredentials(s3Credentials.getAccessKeyId(), s3Credentials.getSecretAccessKey());
                // A new client is built for each upload, and the endpoint override is applied only
                // when the configuration supplies one.
                AmazonS3 s3 = new AmazonS3Client(awsCredentials);
                if (s3Configuration.getEndpoint() != null) {
                    s3.setEndpoint(s3Configuration.getEndpoint());
                }

                ObjectMetadata objectMetadata = new ObjectMetadata();
                // The size from the provider query is declared up front, so the stream's length is
                // known before it is sent.
                objectMetadata.setContentLength(videoComposition.getUploadVideoContentLength());
                objectMetadata.setContentType(videoComposition.getUploadVideoMimeType());

                // A random UUID is used as the object key, so separate uploads never share a key
                // in the bucket.
                UUID uuid = UUID.randomUUID();
                s3.putObject(s3Configuration.getBucket(), uuid.toString(), uploadVideoInputStream, objectMetadata);

                // The URL is built from the bucket and key and is sent to the server as
                // "video_upload_url".
                videoUploadUrl = s3.getUrl(s3Configuration.getBucket(), uuid.toString());
            }

            if (videoUploadUrl == null) {
                return UPLOAD_FAILED;
            }

            // The second step is the same multipart post as for images, plus the video URL part.
            MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
            addImagePart(multiPartBuilder);
            multiPartBuilder.addFormDataPart("video_upload_url", videoUploadUrl.toString());

            Response response = activity.getGDApplication().getActiveGathering()
                .getEndpoint().multipartPost(resourceURI, multiPartBuilder.build());
            return response.code();
        }
    }
}
