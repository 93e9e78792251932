/*
 * Sends the FIDO client's messages to the platform log under one fixed tag, at error, warning or
 * debug level.
 */
package app.fido.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log wrapper of the FIDO client.
 */
public class Logger {
    private static final String TAG = "FidoClient";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Renders the exception's full stack trace into a string, for use in a log message.
     */
    public static String getStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
