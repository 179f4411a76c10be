/*
 * Writes debug messages to a replaceable PrintStream, which starts as System.err, only while
 * debugging is enabled. Each new line starts with a prefix made of the thread id and name and the
 * seconds since class initialization. The shared cursorAtLineStart flag records whether the next
 * output begins a line, so print continues a line without a new prefix, while println and
 * exception output end it. All output is serialized by locking that flag object.
 */
package com.lorrivel.ccx509.core.utils;

import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Методи виведення налагоджувальних повідомлень.
 */
public class DebugHelper {

    /**
     * Rejects null with a NullPointerException and returns the stream used before, so a caller can
     * restore it later.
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

        final boolean prev_value = includeTimeStamp;
        includeTimeStamp = enable;
        return prev_value;
    }

    /**
     * Чи включено вивід налагоджувальних повідомлень.
     *
     * @return значення змінної debugEnabled
     */
    public static final boolean debugging() {
        return debugEnabled;
    }

    /**
     * Включити вивід налагоджувальних повідомлень.
     *
     * @param enable Чи включати вивід
     * @return Попереднє значення змінної debugEnabled.
     */
    public static final boolean enableDebug(boolean enable) {
        final boolean prevState = debugEnabled;
        debugEnabled = enable;
        return prevState;
    }

    protected static void do_println(String s) {

        if (debugging()) {
            // printPrefix locks the same monitor again, which Java allows because monitors are
            // reentrant. Holding the lock across the prefix, the text and the flag update keeps
            // lines from different threads from mixing.
            synchronized (cursorAtLineStart) {
                printPrefix();
                debugOutStream.println(s);
                // Marks the next output as a line start, so it gets a fresh prefix.
                cursorAtLineStart.set(true);
                debugOutStream.flush();
            }
        }
    }

    protected static void do_print(String s) {
        if (debugging()) {
            synchronized (cursorAtLineStart) {
                printPrefix();
                // Leaves the flag false, so a following print or println continues this line
                // without a new prefix.
                debugOutStream.print(s);
                debugOutStream.flush();
            }
        }
    }

    /**
     * Вивід повідомлення якщо debugging() повертає true.
     *
     * @param s Повідомлення
     */
    public static void print(String s) {
        if (debugging()) {
            do_print(s);
        }
    }

    /**
     * Вивід повідомлення якщо debugging() повертає true.
     *
     * @param s Повідомлення.
     */
    public static void println(String s) {

        if (debugging()) {
            do_println(s);
        }
    }

    public static void println(String prefix, String s) {
        if (debugging()) {
            // A null prefix prints s alone; otherwise the output is "prefix: s".
            final String msg = (prefix != null) ? (prefix + ": " + s) : s;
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

    /**
     * Вивід винятку.
      *@param e Виняток.
     */
    public static void println(Throwable e) {
        if (debugging()) {
            synchronized (cursorAtLineStart) {
                printPrefix();
                // The stack trace follows the current prefix, and the next output after it gets a
                // new prefix.
                e.printStackTrace(debugOutStream);
                cursorAtLineStart.set(true);
                debugOutStream.flush();
            }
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

    private static StringBuilder formatMessagePrefix(StringBuilder sb) {

        if (prefixWithThreadId) {
            sb.append(String.format("[%d-%s]", Thread.currentThread().getId(), Thread.currentThread().getName()));
        }
        if (includeTimeStamp) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Nanoseconds are divided down to whole microseconds, then to seconds: 1,500,000,000
            // ns gives 1500000, then "1.500000".
            sb.append(String.format(Locale.ENGLISH, "%.6f", (System.nanoTime() - startTime) / 1000L / 1E6));
        }

        // With both parts switched on the prefix looks like "[1-main] 1.500000: "; with both
        // switched off it is empty and no ": " is added.
        if (sb.length() > 0) {
            sb.append(": ");
        }
        return sb;
    }

    private static void printPrefix() {
        synchronized (cursorAtLineStart) {
            // compareAndSet prints the prefix only once per line and clears the flag in the same
            // step.
            if (cursorAtLineStart.compareAndSet(true, false)) {
                String prefix = getLinePrefix();
                debugOutStream.print(prefix);
            }
        }
    }

    /**
     * Прапорець вмикання/вимикання налагоджувальних повідомлень.
     */
    protected static volatile boolean debugEnabled = false;

    protected static boolean prefixWithThreadId = true;

    /**
     * Потік для виведення налагоджувальних повідомлень.
     */
    protected static PrintStream debugOutStream = System.err;

    /**
     * Включати мітку часу у налагоджувальні повідомлення. 
     */
    protected static boolean includeTimeStamp = true;

    /**
     * Reference point for the time stamps, taken when the class is initialized.
     */
    protected static long startTime = System.nanoTime();
    protected static AtomicBoolean cursorAtLineStart = new AtomicBoolean(true);

}
