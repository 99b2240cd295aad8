/*
 * Image view that loads its picture from a URL on an AsyncTask. Each setImageURL call clears the
 * current image and starts a download. It records the URL as the latest one asked for, so only the
 * newest request's bitmap is shown. Failed downloads are logged and leave the view empty.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zenmebex.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An image view that shows the image at a URL, loaded off the main thread.
 */
public class WebImageView extends ImageView {
    String imageURL;

    public WebImageView(Context context) {
        super(context);
    }

    public void setImageURL(final String url) {
        imageURL = url;
        // Clearing at once keeps the previous URL's image from showing while the new one loads.
        setImageDrawable(null);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // The download and decode block, so they run in doInBackground rather than on the
                // main thread.
                try (InputStream inputStream = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    Log.printStackTrace(e);
                    // A null result, whether from an I/O error or an undecodable image, leaves the
                    // view blank.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A later call may have asked for another image meanwhile.
                if (bitmap != null && url.equals(imageURL)) {
                    setImageBitmap(bitmap);
                }
            }
        }.execute();
    }
}
