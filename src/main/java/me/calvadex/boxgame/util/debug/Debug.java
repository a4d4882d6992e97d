/*
 * Formats any values into one log string and writes it to the Android log under the tag BoxGame,
 * but only when Options.runasDebug is set. red and blue pass fixed option letters to sendOpt.
 * sendOpt reads the letters for log level, banner and caller line, then hands the same letters to
 * getString, which reads the formatting letters. getString walks the values, recursing into object
 * arrays and boxing primitive arrays through toWrapperArray. Letters are case-insensitive and
 * unknown letters are ignored, so one string can carry both sets.
 */
package me.calvadex.boxgame.util.debug;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Arrays;

import me.calvadex.boxgame.data.Options;

@SuppressWarnings({"SameParameterValue", "unused"})
public class Debug {

    /**
     * Logs the message(s) as an error, only when running as debug
     *
     * @param m Message(s)
     */
    public static void red(Object... m) {
        // Letters: b draws booleans as boxes, r logs at error level, s uses the short comma
        // delimiter.
        sendOpt("brs", m); // default Options for red
    }

    public static void blue(Object... m) {
        // e logs at warn level, c appends the calling class and line, and b and s act as for red.
        sendOpt("besc", m); // default Options for blue
    }

    private static void sendOpt(CharSequence options, Object... m) {
        if (!Options.runasDebug) {
            return;
        }
        // K, E and W select Log.d, Log.e and Log.w below. With neither r nor e the default K logs
        // at debug level, and if both appear the later letter wins.
        char color = 'K', option;
        boolean classes = false, line = false;
        for (int i = 0; i < options.length(); i++) {
            option = Character.toLowerCase(options.charAt(i));
            switch (option) {
                case 'c':
                    classes = true;
                    break;
                case 'r':
                    color = 'E';
                    break;
                case 'l':
                    line = true;
                    break;
                case 'e':
                    color = 'W';
                    break;
            }
        }
        String s = getString(options, m);
        if (line || classes) {
            // The banner wraps the whole message, so the caller line added below ends up inside
            // it.
            if (line)
                s = "==================================\n" + s;
            if (classes) {
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                // Skips the first two entries and every frame whose class name contains the Debug
                // class name, so the reported class and line belong to the first caller outside
                // this class.
                for (int i = 2; i < trace.length; i++) {
                    if (!trace[i].getClassName().contains("me.calvadex.boxgame.util.debug.Debug")) {
                        s += "\n" + trace[i].getClassName() + " Line:" + trace[i].getLineNumber();
                        break;
                    }
                }
            }
            if (line)
                s += "\n==================================";
        }
        switch (color) {
            case 'W':
                Log.w("BoxGame", s);
                break;
            case 'K':
                Log.d("BoxGame", s);
                break;
            case 'E':
                Log.e("BoxGame", s);
                break;
        }
    }

    /**
     * @param options d joins with a space instead of a comma, s for a shorter delimiter, n to enter "N" for null,
     *                b for displaying a boolean as a printed box (fully filled is true)
     * @return String
     */
    public static String getString(CharSequence options, Object... m) {
        char option;
        boolean conn = false, shrt = false, nulls = false, bools = false;
        for (int i = 0; i < options.length(); i++) {
            option = Character.toLowerCase(options.charAt(i));
            switch (option) {
                case 'd':
                    conn = true;
                    break;
                case 's':
                    shrt = true;
                    break;
                case 'n':
                    nulls = true;
                    break;
                case 'b':
                    bools = true;
                    break;
            }
        }
        try {
            StringBuilder s = new StringBuilder();
            // delim stays empty for the first element and is set once after it, so nothing
            // precedes the first value. For example, three values give "a , b , c" with no d or s
            // letter, "a,b,c" with s, "a b c" with d, and "abc" with both.
            String delim = "";

            if (m == null) {
                return (nulls) ? "N" : "null";
            } else {
                if (m.length == 0) {
                    // An empty varargs call gives "Empty Array: Object[]".
                    return "Empty Array: " + m.getClass().getSimpleName();
                } else {
                    for (int i = 0; i < m.length; i++) {
                        if (m[i] == null) {
                            s.append(delim);
                            s.append((nulls) ? "N" : "null");
                        } else {
                            if (bools && m[i] instanceof Boolean) {
                                s.append(delim);
                                s.append((Boolean) m[i] ? "\u25A0" : "\u25A1");
                            } else if (m[i] instanceof Throwable) {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                ((Throwable) m[i]).printStackTrace(pw);

                                s.append(delim);
                                s.append("Type: &l");
                                s.append(m[i].getClass().getSimpleName());
                                s.append("&r\n\n");
                                s.append(sw.toString());

                                pw.close();
                                sw.close();
                            } else if (m[i].getClass().isArray()) {
                                // Object arrays recurse with the same letters and are wrapped in
                                // brackets. Primitive arrays cannot be cast to Object[], so they
                                // are boxed first. An empty primitive array makes toWrapperArray
                                // throw, which the catch below turns into "ERROR" for the whole
                                // call.
                                if (m[i] instanceof Object[]) {
                                    s.append(delim);
                                    s.append("[");
                                    s.append(getString(options, (Object[]) m[i]));
                                    s.append("]");
                                } else {
                                    s.append(delim);
                                    s.append(Arrays.deepToString((toWrapperArray(m[i]))));
                                }
                            } else {
                                s.append(delim);
                                s.append(String.valueOf(m[i]));
                            }
                        }

                        if (i == 0) {
                            delim = (conn) ? ((shrt) ? "" : " ") : ((shrt) ? "," : " , ");
                        }
                    }
                    // Removes the delimiter between adjacent boxes so a boolean run prints as one
                    // bar. String.replace does not reuse overlapping matches, so the four patterns
                    // run twice: with s, "■,■,■" becomes "■■,■" after the first round and "■■■"
                    // after the second.
                    String r = s.toString()
                            .replace("\u25A1" + delim + "\u25A1", "\u25A1\u25A1")
                            .replace("\u25A0" + delim + "\u25A1", "\u25A0\u25A1")
                            .replace("\u25A1" + delim + "\u25A0", "\u25A1\u25A0")
                            .replace("\u25A0" + delim + "\u25A0", "\u25A0\u25A0")
                            .replace("\u25A1" + delim + "\u25A1", "\u25A1\u25A1")
                            .replace("\u25A0" + delim + "\u25A1", "\u25A0\u25A1")
                            .replace("\u25A1" + delim + "\u25A0", "\u25A1\u25A0")
                            .replace("\u25A0" + delim + "\u25A0", "\u25A0\u25A0");

                    return r;
                }
            }
        } catch (Exception e) {
            // Any exception while formatting is printed, and the method falls back to "ERROR".
            e.printStackTrace();
        }
        return "ERROR";
    }

    // Boxes each element of a non-empty primitive array into an array of its wrapper type, so
    // int[]{1, 2} becomes Integer[]{1, 2}. Array.get already returns boxed values, so the element
    // class of the new array is taken from the first element, and the length check guarantees that
    // element exists. Null, non-array, object-array and empty inputs throw.
    @SuppressWarnings("unchecked")
    private static <T> T[] toWrapperArray(Object primitiveArray) {
        if (primitiveArray == null)
            throw new NullPointerException("Null values are not supported");

        Class<?> cls = primitiveArray.getClass();
        if (!(cls.isArray() && cls.getComponentType().isPrimitive()))
            throw new IllegalArgumentException("Only primitive arrays are supported");

        int length = Array.getLength(primitiveArray);
        if (length == 0)
            throw new IllegalArgumentException("Only non-empty primitive arrays are supported");

        T[] arr = null;
        for (int i = 0; i < length; i++) {
            Object wrapped = Array.get(primitiveArray, i);

            if (arr == null)
                arr = (T[]) Array.newInstance(wrapped.getClass(), length);
            arr[i] = (T) wrapped;
        }
        return arr;
    }
}
