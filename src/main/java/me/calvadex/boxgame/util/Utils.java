/*
 * Holds static helpers for the game, with the Application subclass itself kept as a static
 * reference that onCreate sets. The helpers parse numbers with fallbacks, report errors in a
 * dialog on the main thread, and find the resumed Main activity. They also render level previews
 * as 320x180 bitmaps, turn "&"-coded strings into styled Spannables, and answer network, date and
 * screen-size queries. online and the Toast fallback in show read that reference, so they need
 * onCreate to have run. Both toBit overloads share the mutable static scratch objects rect and
 * bitbound, so calls from several threads at once would share them.
 */
package me.calvadex.boxgame.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.Compresser;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.data.Options;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.debug.Debug;
import me.calvadex.boxgame.views.Draw;

/**
 * Extends Application so that the system-created instance can be captured in onCreate and reached
 * statically through getContext.
 */
public class Utils extends Application {

    /**
     * Null until onCreate runs; getContext and online return or use it directly.
     */
    private static Utils instance;

    /**
     * At most two fraction digits, with no trailing zeros; used only by round2.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Scratch rectangle reused by both toBit overloads for the source and destination areas of the
     * upscaling drawBitmap call.
     */
    private static final Bound.rectf rect = new Bound.rectf();
    private static final Bound bitbound = new Bound();
    public static Point size = new Point();

    static {
        // Forces '.' as the decimal separator. Under a locale such as German, 1.5 would format as
        // "1,5" and Float.valueOf in round2 would throw NumberFormatException.
        decimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    public static Utils getContext() {
        return instance;
    }

    /**
     * Tries two sources in order. First it reflects over ActivityThread's activity records and
     * returns the first one whose paused flag is false. If that throws or finds nothing, it
     * returns the Main held by the first live TickThread. If neither works it throws
     * IllegalStateException. Other failures are passed to show and rethrown as
     * IllegalStateException.
     */
    public static Main getMain() {

        try {
            try {
                // Look up the currently resumed activity through the hidden ActivityThread
                @SuppressLint("PrivateApi") Class activityThreadClass = Class.forName("android.app.ActivityThread");
                Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
                activitiesField.setAccessible(true);

                Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
                if (activities != null) {
                    for (Object activityRecord : activities.values()) {
                        Class activityRecordClass = activityRecord.getClass();
                        Field pausedField = activityRecordClass.getDeclaredField("paused");
                        pausedField.setAccessible(true);
                        if (!pausedField.getBoolean(activityRecord)) {
                            Field activityField = activityRecordClass.getDeclaredField("activity");
                            activityField.setAccessible(true);
                            // If the resumed activity is not a Main, this cast throws
                            // ClassCastException. The inner catch logs it and the tick-thread
                            // fallback runs.
                            return (Main) activityField.get(activityRecord);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Fall back to the activity held by a running tick thread
            for (Thread thread : java.lang.Thread.getAllStackTraces().keySet()) {
                if (thread instanceof TickThread){
                    return ((TickThread) thread).m;
                }
            }
            throw new IllegalStateException("Error finding Actitivy");
        }catch(IllegalStateException e){
            e.printStackTrace();
            throw e;
        }catch(Exception e){
            show(e);
            throw new IllegalStateException("Error");
        }
    }

    public static float parseFloat(String s) {
        // NaN as the default lets callers detect a failed parse with Float.isNaN, since NaN
        // compares unequal even to itself.
        return parseFloat(s, Float.NaN);
    }

    public static float parseFloat(String s, float def){
        // Catching every exception means null input also yields def, because
        // Float.parseFloat(null) throws NullPointerException.
        try{ return Float.parseFloat(s); }catch(Exception e){ return def; }
    }

    public static int parseInt(String s, int def){
        try{ return Integer.parseInt(s); }catch(Exception e){ return def; }
    }

    public static int parseHex(String s, int def){
        // Parsing as long first accepts eight-digit values above 0x7FFFFFFF. For example,
        // "FF00FF00" parses to 4278255360, and the cast keeps the low 32 bits, giving the negative
        // int an ARGB colour needs.
        try{ return (int) Long.parseLong(s, 16); }catch(Exception e){ return def; }
    }

    public static long parseLong(String s)  {
        // With 0 as the default, a failed parse cannot be told apart from the text "0".
        return parseLong(s, 0);
    }

    public static long parseLong(String s, long def) {
        try{ return Long.parseLong(s); }catch(Exception e){ return def; }
    }

    /**
     * Each Exception argument is printed first; after that, display is deferred to the main
     * thread. If posting fails, a Toast lists the objects. If the Toast fails too, typically
     * because the thread has no Looper, it prepares one and tries again.
     */
    public static void show(final Object... objects) {
        try {
            for (Object o : objects) {
                if (o instanceof Exception) {
                    ((Exception) o).printStackTrace();
                    // Crash reports go out only when the app is not running in debug mode.
                    if (!Options.runasDebug) FirebaseCrash.report((Exception) o);
                }
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    TextView tv = new TextView(getMain());
                    // The text passes through format, so "&" style codes inside messages are
                    // rendered as colours and styles.
                    tv.setText(Utils.format(Debug.getString("", objects)));
                    LinearLayout layout = new LinearLayout(getMain());
                    ScrollView scrollView = new ScrollView(getMain());
                    tv.setTextColor(0xFFFF0000);
                    scrollView.addView(tv);
                    layout.addView(scrollView);
                    new AlertDialog.Builder(getMain()).setView(layout).setTitle(LanguageRegistry.get("error.title")).show();
                }
            };
            // The runnable runs later on the main thread, so exceptions thrown while building the
            // dialog are not caught by the surrounding try.
            run(run);
        }catch (Exception e) {
            try {
                e.printStackTrace();
                Toast.makeText(getContext(), "Error displaying Exception\n" + Arrays.asList(objects), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                e2.printStackTrace();
                Looper.prepare();
                Toast.makeText(getContext(), "Error displaying Exception\nNo Looper\n" + Arrays.asList(objects), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void run(Runnable run) {
        // Posting always enqueues, so the runnable runs after the caller returns, even when the
        // caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(run);
    }

    public static float round2(float d) {
        // Rounds by formatting and reparsing: 3.14159f formats as "3.14" and returns 3.14f, while
        // 2.0f formats as "2" and returns 2.0f.
        return Float.valueOf(decimalFormat.format(d));
    }

    public static boolean online(){
        // Throws NullPointerException if called before onCreate has set instance. It returns false
        // when there is no active network.
        ConnectivityManager connectivityManager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Scales the level's 32x18 drawing tenfold to 320x180 and outlines the start bound in green.
     * Only the 32x18 source area is copied, so a larger drawing would be cropped.
     */
    public static Bitmap toBit(Level l) {
        Paint p = new Paint();
        p.setColor(0xFF00FF00);

        Bitmap b = l.onDraw();
        Bitmap big = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(big);
        c.drawBitmap(b, rect.s(0, 0, 32, 18), rect.s(0f, 0f, 320f, 180f), Draw.dark);
        // The start bound is multiplied by 10 to match the upscale, so a start at tile 3 lands at
        // pixel 30.
        c.drawRect(bitbound.set(l.start).multiply(10f).getRectF(), p);
        return big;
    }


    /**
     * Expects the decompressed data to have at least 19 lines: 18 rows of 32 block characters,
     * then a start line. Each character becomes its registered block's colour. A character with no
     * registered block makes colors.get return null, and unboxing it throws NullPointerException.
     */
    public static Bitmap toBit(String rawleveldata) {
        Paint p = new Paint();
        p.setColor(0xFF00FF00);

        String[] lines = Compresser.decompress(rawleveldata).split("\n");
        int i = 0;
        int[] pixels = new int[32*18];
        HashMap<Character, Integer> colors = new HashMap<>();
        for (Block b : BReg.getBlocks())
            colors.put(b.chr, b.getColor(-1, -1));

        for (int y = 0; y < 18; y++)
            for (int x = 0; x < 32; x++)
                pixels[i++] = colors.get(lines[y].charAt(x));

        Bound b = null;
        // The token count decides the start bound. With 2 or 3 tokens, the first two are the
        // position and the size defaults to 0.8 by 0.8, so "4 7" becomes "4 7 0.8 0.8". With 4 or
        // 5 tokens, the first four are used. Any other count leaves b null and draws no marker.
        String[] s = lines[18].split(" ");
        if (s.length == 2)
            b = Bound.parse(s[0] + " " + s[1] + " 0.8 0.8");

        if (s.length == 3)
            b = Bound.parse(s[0] + " " + s[1] + " 0.8 0.8");

        if (s.length == 4)
            b = Bound.parse(s[0] + " " + s[1] + " " + s[2] + " " + s[3]);

        if (s.length == 5)
            b = Bound.parse(s[0] + " " + s[1] + " " + s[2] + " " + s[3]);

        Bitmap bit = Bitmap.createBitmap(pixels, 32, 18, Bitmap.Config.ARGB_8888);
        Bitmap big = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(big);
        c.drawBitmap(bit, rect.s(0, 0, 32, 18), rect.s(0f, 0f, 320f, 180f), Draw.dark);
        if (b != null)
            c.drawRect(b.multiply(10f).getRectF(), p);
        return big;
    }

    /**
     * The literal two-character "\n" becomes a real newline first. Each "&" plus a known code is
     * deleted and its style applied from there to the next "&r" or the end. An unknown code such
     * as "&z" stays as text.
     */
    public static Spannable format(String in){
        if(in == null) return new SpannableStringBuilder("null");
        SpannableStringBuilder span = new SpannableStringBuilder(in.replace("\\n", "\n"));
        if(!in.contains("&")) return span;

        String codes = "0123456789abcdeflmnor+-x";

        // Stops one character short so that a trailing lone '&' has no code to read and remains in
        // the text.
        for(int i = 0; i < span.length()-1; i++){
            if(span.charAt(i) == '&'){
                char code = span.charAt(i+1);
                if(codes.contains(String.valueOf(code))){
                    span.delete(i, i+2);

                    if(code != 'r') {
                        // The style lasts until the next "&r" or the end of the text
                        int index = span.toString().substring(i).indexOf("&r");

                        // indexOf worked on the substring, so i is added back to get an absolute
                        // end. For example, "&cHi&r!" becomes "Hi&r!" after the delete, and the
                        // red span covers 0 to 2.
                        index = index == -1 ? span.length() : i + index;
                        switch (code) {
                            case 'a':                   span.setSpan(new ForegroundColorSpan(0xFF00FF00), i, index, 0);     break;
                            case 'b':                   span.setSpan(new ForegroundColorSpan(0xFF00FFFF), i, index, 0);     break;
                            case 'c':                   span.setSpan(new ForegroundColorSpan(0xFFFF0000), i, index, 0);     break;
                            case 'd':                   span.setSpan(new ForegroundColorSpan(0xFFFF00FF), i, index, 0);     break;
                            case 'e':                   span.setSpan(new ForegroundColorSpan(0xFFFFFF00), i, index, 0);     break;
                            case 'f':                   span.setSpan(new ForegroundColorSpan(0xFFFFFFFF), i, index, 0);     break;
                            case '0':                   span.setSpan(new ForegroundColorSpan(0xFF000000), i, index, 0);     break;
                            case '1':                   span.setSpan(new ForegroundColorSpan(0xFF0000AA), i, index, 0);     break;
                            case '2':                   span.setSpan(new ForegroundColorSpan(0xFF00AA00), i, index, 0);     break;
                            case '3':                   span.setSpan(new ForegroundColorSpan(0xFF00AEB4), i, index, 0);     break;
                            case '4':                   span.setSpan(new ForegroundColorSpan(0xFFAA0000), i, index, 0);     break;
                            case '5':                   span.setSpan(new ForegroundColorSpan(0xFFAA00AA), i, index, 0);     break;
                            case '6':                   span.setSpan(new ForegroundColorSpan(0xFFFFAA00), i, index, 0);     break;
                            case '7':                   span.setSpan(new ForegroundColorSpan(0xFFAAAAAA), i, index, 0);     break;
                            case '8':                   span.setSpan(new ForegroundColorSpan(0xFF555555), i, index, 0);     break;
                            case '9':                   span.setSpan(new ForegroundColorSpan(0xFF0000FF), i, index, 0);     break;

                            case 'l':                   span.setSpan(new StyleSpan(Typeface.BOLD), i, index, 0);            break;
                            case 'o':                   span.setSpan(new StyleSpan(Typeface.ITALIC), i, index, 0);          break;
                            case 'n':                   span.setSpan(new UnderlineSpan(), i, index, 0);            break;
                            case 'm':                   span.setSpan(new StrikethroughSpan(), i, index, 0);         break;
                            case '+':                   span.setSpan(new RelativeSizeSpan(1.25f), i, index, 0);             break;
                            case '-':                   span.setSpan(new RelativeSizeSpan(0.8f), i, index, 0);             break;
                            case 'x':                   span.setSpan(new TypefaceSpan("monospace"), i, index, 0);           break;
                        }
                    }
                    // Steps back because the delete shifted the next character into position i, so
                    // adjacent codes like "&l&c" are both handled. Later deletions of "&r" shrink
                    // the earlier spans to match.
                    i--;
                }
            }
        }
        return span;
    }

    /**
     * Returns the first non-loopback address whose text has no ':', meaning an IPv4 address. It
     * returns null when there is none, or after show reports an error.
     */
    public static String getIP() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (Exception e) {
            show(e);
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static Point size(Point p) {
        Rect view = getMain().getWindow().getWindowManager().getCurrentWindowMetrics().getBounds();
        p.x = Math.max(view.width(), view.height());
        p.y = Math.min(view.width(), view.height());
        return p;
    }

    @SuppressLint("WrongConstant")
    public static String date(long time, boolean withTime){
        // When withTime is true, the result includes the time down to milliseconds; otherwise it is the
        // long date form alone.
        if(withTime){
            // The "k" pattern counts hours from 1 to 24, so midnight shows as 24:00.
            return new SimpleDateFormat("d. MMMM y   k:mm.ss.SSS" , Locale.getDefault()).format(time);
        }
        // time is treated as epoch milliseconds, because DateFormat formats a Number by its long
        // value.
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(time);
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so the static helpers can reach the Application as early as
        // possible.
        instance = this;
        super.onCreate();
    }

    public static String toString(Object o) {
        // Unlike String.valueOf, which returns the text "null", this passes null through.
        return o == null ? null : o.toString();
    }
}
