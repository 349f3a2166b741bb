package me.zallefen.go.f;

import android.content.Context;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the app's own log (this process's logcat) to attach to a feedback.
 */
public class AttachmentReader {
    /**
     * At most the last maxBytes of the log; null when none can be read.
     */
    public static byte[] read(Context context, int maxBytes) {
        try {
            java.lang.Process logcat = Runtime.getRuntime().exec(
                    new String[]{"logcat", "-d", "--pid=" + Process.myPid()});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = logcat.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            byte[] log = out.toByteArray();
            if (log.length == 0) {
                return null;
            }
            int from = Math.max(0, log.length - maxBytes);
            byte[] tail = new byte[log.length - from];
            System.arraycopy(log, from, tail, 0, tail.length);
            return tail;
        } catch (Exception e) {
            return null;
        }
    }
}
