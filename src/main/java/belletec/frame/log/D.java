package belletec.frame.log;

import android.util.Log;

/**
 * Log shortcuts; each line goes to Android's log under the tag given.
 */
public class D {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The Throwable is passed on, so its stack trace is logged with the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
