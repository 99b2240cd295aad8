// Stand-in for the support library's class, which no registry reachable here serves: the
// framework's ExifInterface does the work.
package android.support.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExifInterface extends android.media.ExifInterface {
    /** Reads the stream once, as a plain stream, so that the thumbnail is kept in memory. */
    public ExifInterface(InputStream inputStream) throws IOException {
        super(new BufferedInputStream(inputStream));
    }
}
