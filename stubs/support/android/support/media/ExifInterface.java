// Stand-in for the support library's class, which no registry reachable here serves: the
// framework's ExifInterface does the work.
package android.support.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
