package nornelor.granizo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {

    private Streams() {
    }

    /**
     * Copies everything left in the input to the output. Neither stream is closed.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
