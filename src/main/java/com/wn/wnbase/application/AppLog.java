/*
 * A thin static layer over android.util.Log. log, debug and d share one gate: they write at debug
 * level only while isDebugEnabled is true and the message is not null. warn and error skip only
 * null messages. The logRequest overloads and logResponse format HTTP traces under
 * AppConfig.appTag and pass through the same debug gate.
 */
package com.wn.wnbase.application;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

import java.util.List;

import customer.config.AppConfig;

/**
 * Log wrapper. Debug output and request/response traces are written only while
 * AppConfig.debugEnabled is set (StartupTasks sets it for debuggable builds); warnings and errors
 * always are.
 */
public class AppLog {

    public static boolean isDebugEnabled() {
        return AppConfig.debugEnabled;
    }

    public static void log(String tag, String msg) {
        // A null message is dropped here instead of being passed to Log.
        if (isDebugEnabled() && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (msg != null) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (msg != null) {
            Log.e(tag, msg);
        }
    }

    public static void logRequest(String url, List<NameValuePair> params) {
        if (isDebugEnabled()) {
            // Each parameter goes on its own indented line, e.g. url "/login" with a=1 and b=2
            // gives "POST /login\n  a=1\n  b=2".
            StringBuilder sb = new StringBuilder("POST ").append(url);
            for (NameValuePair pair : params) {
                sb.append("\n  ").append(pair.getName()).append('=').append(pair.getValue());
            }
            Log.d(AppConfig.appTag, sb.toString());
        }
    }

    public static void logRequest(String url, boolean isPost) {
        // The text is built even when debug is off; log then drops it.
        log(AppConfig.appTag, (isPost ? "POST " : "GET ") + url);
    }

    public static void logRequest(String url, Header[] headers) {
        if (isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(url);
            for (Header header : headers) {
                // Headers follow the URL one per line as "Name: value", e.g. "\n  Accept:
                // text/html".
                sb.append("\n  ").append(header.getName()).append(": ").append(header.getValue());
            }
            Log.d(AppConfig.appTag, sb.toString());
        }
    }

    public static void logResponse(String url, String source, String text) {
        // e.g. url "/x" with source "s" gives "/x (s)" followed by the body text on the next line.
        log(AppConfig.appTag, url + " (" + source + ")\n" + text);
    }
}
