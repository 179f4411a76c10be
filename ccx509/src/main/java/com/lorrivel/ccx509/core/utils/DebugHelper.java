/*
 * Writes debug text to one shared stream, standard error by default, only while debugging is
 * enabled. All settings are static and shared by every thread; only the line-start flag is atomic.
 * A prefix with the thread id and name and the seconds since class load is printed once at the
 * start of each output line. print leaves the cursor mid-line, so later print calls add no prefix
 * until println, or printing a Throwable, marks a new line.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class DebugHelper {

    protected static boolean debugEnabled = false;
    protected static boolean prefixWithThreadId = true;
    protected static PrintStream debugOutStream = System.err;
    protected static boolean includeTimeStamp = true;
    protected static long startTime = System.nanoTime();
    protected static AtomicBoolean cursorAtLineStart = new AtomicBoolean(true);

    /**
     * Rejects null and returns the stream it replaced, so a caller can restore it later.
     */
    public static PrintStream setOutputStream(PrintStream os) {
        if (os == null) {
            throw new NullPointerException("Stream cannot be null.");
        }
        PrintStream prevOs = debugOutStream;
        debugOutStream = os;
        return prevOs;
    }

    public static final boolean enable_time_stamp(boolean enable) {
        boolean prev_value = includeTimeStamp;
        includeTimeStamp = enable;
        return prev_value;
    }


    public static final boolean debugging() {
        return debugEnabled;
    }

    /**
     * Returns the previous state, so a caller can switch debugging on for a section and restore it
     * afterwards.
     */
    public static final boolean enableDebug(boolean enable) {
        boolean prevState = debugEnabled;
        debugEnabled = enable;
        return prevState;
    }

    protected static void do_println(String s) {
        if (debugging()) {
            printPrefix();
            debugOutStream.println(s);
            cursorAtLineStart.set(true);
            debugOutStream.flush();
        }
    }

    protected static void do_print(String s) {
        if (debugging()) {
            printPrefix();
            debugOutStream.print(s);
            debugOutStream.flush();
        }
    }

    public static void print(String s) {
        if (debugging()) {
            do_print(s);
        }
    }

    public static void println(String s) {
        if (debugging()) {
            do_println(s);
        }
    }

    public static void println(String prefix, String s) {
        if (debugging()) {
            String msg;

            if (prefix != null) {
                msg = prefix + ": " + s;
            } else {
                msg = s;
            }

            do_println(msg);
        }
    }

    public static void traceln(String s) {
        if (debugging()) {
            do_println(s);
        }
    }

    public static void traceln(String prefix, String s) {
        println(prefix, s);
    }

    public static void trace(String s) {
        if (debugging()) {
            do_print(s);
        }
    }

    public static void println(Throwable e) {
        if (debugging()) {
            printPrefix();
            e.printStackTrace(debugOutStream);
            cursorAtLineStart.set(true);
            debugOutStream.flush();
        }
    }

    private static String formatMessage(String msg) {
        StringBuilder sb = new StringBuilder();
        formatMessagePrefix(sb);
        sb.append(msg);
        return sb.toString();

    }

    private static String getLinePrefix() {
        StringBuilder sb = new StringBuilder();
        formatMessagePrefix(sb);
        return sb.toString();
    }

    /**
     * With both flags on, the prefix looks like "[1-main] 1.234567: "; with both off it is empty
     * and no ": " separator is added.
     */
    private static StringBuilder formatMessagePrefix(StringBuilder sb) {
        if (prefixWithThreadId) {
            sb.append(String.format("[%d-%s]", Thread.currentThread().getId(), Thread.currentThread().getName()));
        }

        // Nanoseconds are first divided by 1000 as a long: 1234567890 ns becomes 1234567 µs and
        // prints as 1.234567.
        if (includeTimeStamp) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Elapsed seconds, truncated to whole microseconds
            sb.append(String.format(Locale.ENGLISH, "%.6f", (System.nanoTime() - startTime) / 1000L / 1000000.0d));
        }

        if (sb.length() > 0) {
            sb.append(": ");
        }
        return sb;

    }

    private static void printPrefix() {
        // compareAndSet clears the flag and grants the prefix to one caller only, so two threads
        // starting on the same fresh line do not both print it.
        if (cursorAtLineStart.compareAndSet(true, false)) {
            String prefix = getLinePrefix();
            debugOutStream.print(prefix);
        }

    }

}
