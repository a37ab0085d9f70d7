package com.brarotro.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: toasts, progress indicators, parsing of the server's
 * key=value replies, UDP sending, and small file, time and screen utilities.
 */
public class UIUtil {
    private static final String TAG = "UIUtil";

    /** The manifest meta-data key whose value names the brand build. */
    private static final String META_DATA_KEY = "type";

    /** Counter for default speak record names, loaded and saved by NameDlg. */
    public static int speakNameIndex = 1;
    /** Counter for default task names, loaded and saved by NewFilePlayTaskActivityCT. */
    public static int taskNameIndex = 1;

    // The application context, taken from every call that is given a Context, so that showToast
    // needs none.
    private static Context sAppContext = null;
    /**
     * Made lazily under the class lock, so only one handler is created.
     */
    private static Handler sMainHandler = null;

    private static int sScreenWidth = 0;
    private static int sScreenHeight = 0;

    // One progress dialog per activity. The values are weak too, because a dialog holds its
    // activity and would otherwise keep the key alive.
    private static final WeakHashMap<Activity, WeakReference<ProgressDialog>> sProgressDialogs =
            new WeakHashMap<Activity, WeakReference<ProgressDialog>>();
    // The progress panel that showProgress(View, int) last showed.
    private static WeakReference<View> sProgressView = null;

    // One socket serves every datagram.
    private static final Object sUdpLock = new Object();
    private static DatagramSocket sUdpSocket = null;
    private static String sUdpIp = null;
    private static InetAddress sUdpAddress = null;

    private static PowerManager.WakeLock sWakeLock = null;

    private static final String[] WEEKDAY_SHORT = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    private static final String[] WEEKDAY_LONG = {"Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday", "Sunday"};
    private static final String[] MONTH_SHORT = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
            "Aug", "Sep", "Oct", "Nov", "Dec"};
    private static final String[] OCCURRENCE = {"first", "second", "third", "fourth", "last"};

    private static void keepContext(Context context) {
        if (context == null)
            return;
        Context app = context.getApplicationContext();
        // The application context is kept so that a stored activity is not held after it closes;
        // the context itself is used when there is none.
        sAppContext = (app != null) ? app : context;
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null)
            sMainHandler = new Handler(Looper.getMainLooper());
        return sMainHandler;
    }

    /**
     * Shows a toast from any thread. The length is a Toast length or a time in ms: LENGTH_LONG or
     * more than 2000 ms shows a long toast, anything else a short one. Nothing is shown before any
     * call has handed UIUtil a Context.
     */
    public static void showToast(final String text, int duration) {
        final Context context = sAppContext;
        if (context == null || text == null)
            return;
        // Toast.LENGTH_LONG is 1 and LENGTH_SHORT 0, so either constant works, and so does a time
        // in ms. Example: 1500 gives short, 3000 long.
        final int length = (duration == Toast.LENGTH_LONG || duration > 2000)
                ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The context was read when showToast was called, not when the toast runs.
                Toast.makeText(context, text, length).show();
            }
        };
        if (isMainThread())
            r.run();
        else
            getMainHandler().post(r);
    }

    public static void showProgress(Activity activity, int res) {
        if (activity == null)
            return;
        String text;
        try {
            text = activity.getResources().getString(res);
        } catch (Resources.NotFoundException e) {
            // A missing string shows an empty dialog instead of throwing.
            text = "";
        }
        showProgress(activity, text);
    }

    /**
     * Shows the activity's modal progress dialog with this text, or changes the text when the
     * dialog is already showing. The back key still reaches the activity's onBackPressed, which is
     * where the screens stop their work and hide the dialog.
     */
    public static void showProgress(final Activity activity, final String text) {
        if (activity == null)
            return;
        keepContext(activity);
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                // A finishing activity may have lost its window, so no dialog is made or shown for
                // it.
                if (activity.isFinishing())
                    return;
                ProgressDialog dialog = getProgressDialog(activity);
                if (dialog == null) {
                    dialog = new ProgressDialog(activity);
                    // Not cancelable, so the dialog would eat the back key; the key listener
                    // passes it on.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    final ProgressDialog dlg = dialog;
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode != KeyEvent.KEYCODE_BACK)
                                return false;
                            // Only a completed press (key up, not cancelled) is passed on, once.
                            // Returning true for both down and up keeps the dialog from acting on
                            // back itself.
                            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                                activity.onBackPressed();
                                // Once back has closed the activity, the dialog goes with it
                                // instead of outliving its window.
                                if (activity.isFinishing())
                                    dismiss(activity, dlg);
                            }
                            return true;
                        }
                    });
                    // The map holds the dialog weakly; dismiss removes the entry.
                    sProgressDialogs.put(activity, new WeakReference<ProgressDialog>(dialog));
                }
                dialog.setMessage(text);
                // A second call on a showing dialog only changes its text.
                if (!dialog.isShowing()) {
                    try {
                        // show() can throw when the window is already gone; that is logged, not
                        // thrown.
                        dialog.show();
                    } catch (Exception e) {
                        Log.w(TAG, "progress dialog not shown", e);
                    }
                }
            }
        });
    }

    public static void hideProgress(final Activity activity) {
        if (activity == null)
            return;
        runOnUi(activity, new Runnable() {
            @Override
            public void run() {
                dismiss(activity, getProgressDialog(activity));
            }
        });
    }

    public static boolean isShowProgress(Activity activity) {
        if (activity == null)
            return false;
        ProgressDialog dialog = getProgressDialog(activity);
        return dialog != null && dialog.isShowing();
    }

    private static ProgressDialog getProgressDialog(Activity activity) {
        WeakReference<ProgressDialog> ref = sProgressDialogs.get(activity);
        return (ref == null) ? null : ref.get();
    }

    private static void dismiss(Activity activity, ProgressDialog dialog) {
        // The entry is removed first, so the next showProgress makes a new dialog even when
        // dismissing fails.
        sProgressDialogs.remove(activity);
        if (dialog == null)
            return;
        try {
            if (dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            Log.w(TAG, "progress dialog not dismissed", e);
        }
    }

    private static void runOnUi(Activity activity, Runnable r) {
        // On the main thread the work runs at once, so calls there take effect before returning;
        // other threads post it.
        if (isMainThread())
            r.run();
        else
            activity.runOnUiThread(r);
    }

    /**
     * Shows the progress panel passed in and puts the text into its first TextView, when it has
     * one.
     */
    public static void showProgress(final View panel, final int res) {
        if (panel == null)
            return;
        keepContext(panel.getContext());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                TextView tv = findTextView(panel);
                if (tv != null) {
                    try {
                        // setText(int) throws for an unknown resource; the panel is still shown.
                        tv.setText(res);
                    } catch (Resources.NotFoundException e) {
                        Log.w(TAG, "no progress text " + res);
                    }
                }
                panel.setVisibility(View.VISIBLE);
                // Only the last panel is remembered; showing another one means the earlier one can
                // no longer be hidden through hideProgress(View).
                sProgressView = new WeakReference<View>(panel);
            }
        };
        if (isMainThread())
            r.run();
        else
            panel.post(r);
    }

    /**
     * Hides the progress panel that showProgress(View, int) showed, when it is the view passed in
     * or lies inside it. Otherwise nothing happens.
     */
    public static void hideProgress(final View view) {
        if (view == null)
            return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                View shown = (sProgressView == null) ? null : sProgressView.get();
                if (shown == null)
                    return;
                // view may be the panel itself or any ancestor of it, such as a screen's root
                // layout.
                if (shown == view || isInside(shown, view)) {
                    shown.setVisibility(View.GONE);
                    sProgressView = null;
                }
            }
        };
        if (isMainThread())
            r.run();
        else
            view.post(r);
    }

    private static boolean isInside(View child, View ancestor) {
        // The walk starts at the parent, so child itself never counts as its own ancestor.
        ViewParent p = child.getParent();
        while (p != null) {
            if (p == ancestor)
                return true;
            p = p.getParent();
        }
        return false;
    }

    /**
     * Depth-first, first match wins. A Button is a TextView, so a button placed before the label
     * gets the text.
     */
    private static TextView findTextView(View v) {
        if (v instanceof TextView)
            return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView tv = findTextView(g.getChildAt(i));
                if (tv != null)
                    return tv;
            }
        }
        return null;
    }

    /**
     * The value of key in a list of key=value fields split by sep, trimmed. Only a whole key
     * matches ("name" is not "sname"); a key may follow other words, as "tid" does in
     * "000 tid=5&state=1". Empty when the key is absent.
     */
    public static String getSubString(String src, String key, String sep) {
        return findValue(src, key, sep, false);
    }

    /**
     * The same as getSubString for the tab-separated fields of a lower-cased reply; the key is
     * matched without regard to case.
     */
    public static String getSubValue(String src, String key) {
        return findValue(src, key, "\t", true);
    }

    private static String findValue(String src, String key, String sep, boolean ignoreCase) {
        if (src == null || key == null || sep == null || sep.length() == 0)
            return "";
        // Pattern.quote makes a separator such as "|" or "." literal instead of a regex.
        String[] fields = src.split(Pattern.quote(sep));
        for (String field : fields) {
            int eq = field.indexOf('=');
            if (eq < 0)
                continue;
            String k = field.substring(0, eq).trim();
            // Only the last word before '=' is the key.
            int sp = Math.max(k.lastIndexOf(' '), k.lastIndexOf('\t'));
            if (sp >= 0)
                k = k.substring(sp + 1);
            if (ignoreCase ? k.equalsIgnoreCase(key) : k.equals(key))
                return field.substring(eq + 1).trim();
        }
        return "";
    }

    /**
     * The text between the last open and the close after it, trimmed: "Main (10.0.0.2)" with "("
     * and ")" gives "10.0.0.2". Empty when either is missing.
     */
    public static String getSubString2(String src, String open, String close) {
        if (src == null || open == null || close == null)
            return "";
        int start = src.lastIndexOf(open);
        if (start < 0)
            return "";
        start += open.length();
        // close is searched only after open, so a close before it is skipped.
        int end = src.indexOf(close, start);
        if (end < 0)
            return "";
        return src.substring(start, end).trim();
    }

    /**
     * The non-empty pieces of src split by sep, trimmed. Empty for a null or empty src.
     */
    public static ArrayList<String> getStringArray(String src, String sep) {
        ArrayList<String> list = new ArrayList<String>();
        if (src == null || sep == null || sep.length() == 0)
            return list;
        for (String piece : src.split(Pattern.quote(sep))) {
            piece = piece.trim();
            if (piece.length() > 0)
                list.add(piece);
        }
        return list;
    }

    /**
     * Escapes '%' and the character c as %XX, so that a text with c in it survives as one field of
     * a c-separated list: urlEncode("A&B", '&') gives "A%26B".
     */
    public static String urlEncode(String src, char c) {
        if (src == null)
            return null;
        // '%' must be escaped first; otherwise the %XX added for c would be escaped again. Example
        // with '&': "50%&x" gives "50%25%26x".
        String out = src.replace("%", "%25");
        // When c is '%', the line above has already done everything.
        if (c != '%')
            out = out.replace(String.valueOf(c), String.format(Locale.US, "%%%02X", (int) c));
        return out;
    }

    /**
     * True for a dotted IPv4 address: four decimal numbers from 0 to 255.
     */
    public static boolean isIpAddress(String ip) {
        if (ip == null)
            return false;
        // -1 keeps trailing empty parts, so "1.2.3." has four parts and fails on the empty one.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4)
            return false;
        for (String part : parts) {
            // At most three digits, so parseInt cannot overflow; leading zeros pass, "010" reads
            // as 10.
            if (part.length() < 1 || part.length() > 3)
                return false;
            for (int i = 0; i < part.length(); i++) {
                char ch = part.charAt(i);
                // Only ASCII digits pass; this keeps out '+', '-' and the other Unicode digits
                // that parseInt would take.
                if (ch < '0' || ch > '9')
                    return false;
            }
            if (Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }

    /**
     * The int as 4 bytes, high byte first.
     */
    public static byte[] toHH(int n) {
        byte[] b = new byte[4];
        // The casts keep the low 8 bits: toHH(0x01020304) gives 1, 2, 3, 4.
        b[0] = (byte) (n >> 24);
        b[1] = (byte) (n >> 16);
        b[2] = (byte) (n >> 8);
        b[3] = (byte) n;
        return b;
    }

    /**
     * Sends the first len bytes of data as one datagram. One socket is kept for all calls; errors
     * are logged, not thrown.
     */
    public static void Udp_sendto(byte[] data, int len, String ip, int port) {
        if (data == null || len <= 0 || ip == null)
            return;
        // One lock serializes all senders, so a slow send or name lookup holds up the others.
        synchronized (sUdpLock) {
            try {
                if (sUdpSocket == null || sUdpSocket.isClosed())
                    sUdpSocket = new DatagramSocket();
                // The address is looked up again only when ip changes.
                if (sUdpAddress == null || !ip.equals(sUdpIp)) {
                    sUdpAddress = InetAddress.getByName(ip);
                    sUdpIp = ip;
                }
                // len is cut to the array's length, so a len too large cannot throw.
                sUdpSocket.send(new DatagramPacket(data, Math.min(len, data.length), sUdpAddress, port));
            } catch (Exception e) {
                Log.w(TAG, "udp send to " + ip + ":" + port + " failed: " + e);
                // The next call starts with a new socket.
                if (sUdpSocket != null)
                    sUdpSocket.close();
                // The address is cleared too, so the next call looks the name up again.
                sUdpSocket = null;
                sUdpAddress = null;
            }
        }
    }

    /**
     * The application's "type" meta-data value, which names the brand build, or null.
     */
    public static String getMetaDate(Context context) {
        if (context == null)
            return null;
        keepContext(context);
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                // Meta-data values come back as Object; a value that looks numeric is stored as a
                // number, hence toString.
                Object value = ai.metaData.get(META_DATA_KEY);
                if (value != null)
                    return value.toString();
            }
        } catch (Exception e) {
            Log.w(TAG, "no meta-data", e);
        }
        return null;
    }

    /**
     * The app's own folder, without a trailing slash.
     */
    public static String getAppDir(Context context) {
        if (context != null)
            keepContext(context);
        // Without a context the one kept from earlier calls is used; before any call there is none
        // and "" is returned.
        Context c = (context != null) ? context : sAppContext;
        if (c == null)
            return "";
        return c.getFilesDir().getAbsolutePath();
    }

    /**
     * Writes the object to the stream by Java serialization and closes the stream. Returns false
     * on failure.
     */
    public static boolean object2File(Object obj, OutputStream os) {
        if (os == null)
            return false;
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(os);
            oos.writeObject(obj);
            oos.flush();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "object not written", e);
            return false;
        } finally {
            try {
                // Closing the ObjectOutputStream also closes os; when it was never made, os is
                // closed directly. The stream is closed in every case.
                if (oos != null)
                    oos.close();
                else
                    os.close();
            } catch (Exception e) {
                Log.w(TAG, "stream not closed", e);
            }
        }
    }

    /**
     * Reads one object from the stream by Java serialization and closes the stream. Returns null
     * on failure.
     */
    public static Object file2Object(InputStream is) {
        if (is == null)
            return null;
        ObjectInputStream ois = null;
        try {
            // The constructor reads the stream header, so an empty or foreign stream fails here
            // and null is returned.
            ois = new ObjectInputStream(is);
            // A stored null also returns null, the same as a failure.
            return ois.readObject();
        } catch (Exception e) {
            Log.w(TAG, "object not read", e);
            return null;
        } finally {
            try {
                if (ois != null)
                    ois.close();
                else
                    is.close();
            } catch (Exception e) {
                Log.w(TAG, "stream not closed", e);
            }
        }
    }

    /**
     * Hides the soft keyboard from the window of view (or of the activity when view is null).
     * Returns true if the keyboard was showing.
     */
    public static boolean HideSoftInput(Activity activity, View view) {
        if (activity == null)
            return false;
        keepContext(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return false;
        View target = (view != null) ? view : activity.getCurrentFocus();
        IBinder token = (target != null) ? target.getWindowToken() : null;
        // Without a focused or given view, the window's decor view supplies the token.
        if (token == null && activity.getWindow() != null)
            token = activity.getWindow().getDecorView().getWindowToken();
        if (token == null)
            return false;
        return imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * A readable description of a course task's schedule. The job data is read as
     * SelTypeTimeSetCourseTaskActivityCT writes it: type 1 every jobdata days; type 2 the weekday
     * bits (Monday is bit 0) with the interval in weeks above bit 16; type 3 the month bits
     * (January is bit 16) with, when mask has 0x10, the week-of-month in byte 1 (occurrence in the
     * high nibble, weekday in the low one), otherwise the day of month in byte 0; type 4 once. Mask
     * bit 0x4 adds the duration, given in seconds.
     */
    public static String getTimeAttr(String start, String end, int type, int mask, int jobdata, int duration) {
        StringBuilder sb = new StringBuilder();
        boolean hasStart = start != null && start.trim().length() > 0;
        boolean hasEnd = end != null && end.trim().length() > 0;
        switch (type) {
            case 1: {
                int days = (jobdata <= 0) ? 1 : jobdata;
                sb.append(days == 1 ? "Every day" : "Every " + days + " days");
                break;
            }
            case 2: {
                // Example: jobdata 0x00020005 is every 2 weeks on Mon, Wed (bits 0 and 2).
                int weeks = jobdata >> 16;
                if (weeks <= 0)
                    weeks = 1;
                sb.append(weeks == 1 ? "Every week" : "Every " + weeks + " weeks");
                // 0x7f keeps the seven weekday bits only.
                String days = bitNames(jobdata & 0x7f, WEEKDAY_SHORT);
                if (days.length() > 0)
                    sb.append(" on ").append(days);
                break;
            }
            case 3: {
                int months = (jobdata >> 16) & 0xfff;
                // No month bits and all twelve both read as every month. Example: bits 0x011 give
                // "Monthly in Jan, May".
                if (months == 0 || months == 0xfff)
                    sb.append("Every month");
                else
                    sb.append("Monthly in ").append(bitNames(months, MONTH_SHORT));
                if (0x10 == (mask & 0x10)) {
                    // Example: byte 1 = 0x42 gives occurrence 4 and weekday 2, "on the last
                    // Wednesday".
                    int value = (jobdata >> 8) & 0xff;
                    int occurrence = value >> 4;
                    int weekday = value & 0x0f;
                    // Values out of range fall back to "first" and "Monday" rather than throwing.
                    if (occurrence < 0 || occurrence > 4)
                        occurrence = 0;
                    if (weekday < 0 || weekday > 6)
                        weekday = 0;
                    sb.append(" on the ").append(OCCURRENCE[occurrence]).append(' ')
                            .append(WEEKDAY_LONG[weekday]);
                } else {
                    int day = jobdata & 0xff;
                    // Day 0 is shown as day 1.
                    if (day <= 0)
                        day = 1;
                    sb.append(" on day ").append(day);
                }
                break;
            }
            case 4:
                sb.append("Once");
                break;
            default:
                break;
        }

        // A one-off task shows its start only; the end is not shown.
        if (type == 4) {
            if (hasStart)
                sb.append(" at ").append(start.trim());
        } else {
            if (hasStart)
                sb.append(sb.length() > 0 ? "; from " : "From ").append(start.trim());
            if (hasEnd)
                sb.append(hasStart ? " to " : (sb.length() > 0 ? "; until " : "Until ")).append(end.trim());
        }

        // The duration is shown only when the mask bit is set and the value is above 0. Example:
        // 3723 gives 01:02:03.
        if (0x4 == (mask & 0x4) && duration > 0) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append("duration ").append(String.format(Locale.US, "%02d:%02d:%02d",
                    duration / 3600, (duration % 3600) / 60, duration % 60));
        }
        return sb.toString();
    }

    private static String bitNames(int bits, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // Bit i names names[i]; bits beyond the array's length are ignored.
            if ((bits & (1 << i)) != 0) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }

    /** The current date as yyyy-MM-dd. */
    public static String getCurTime1() {
        // Locale.US keeps the digits ASCII on any device, so the result can be parsed back.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The current date and time as yyyy-MM-dd HH:mm:ss. */
    public static String getCurTime2() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The current date and time for display, as yyyy-MM-dd HH:mm. */
    public static String getCurTime3() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    /** The part of the path after its last '/', or "" for null. */
    public static String getNameByFileFullPath(String path) {
        if (path == null)
            return "";
        // Without a '/' the whole path is returned, since lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The part of the path before its last '/', or "" when there is none. */
    public static String getDirByFileFullPath(String path) {
        if (path == null)
            return "";
        int idx = path.lastIndexOf('/');
        if (idx < 0)
            return "";
        return path.substring(0, idx);
    }

    /** The external storage folder, or "" when it is not mounted. */
    public static String getSDCardPath() {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return Environment.getExternalStorageDirectory().getPath();
            }
        } catch (Exception e) {
            Log.w(TAG, "no external storage", e);
        }
        return "";
    }

    /**
     * Keeps the CPU running (the screen may turn off) until releaseWakeLock, so streaming goes on.
     */
    public static void acquireWakeLock(Context context) {
        if (context == null)
            return;
        keepContext(context);
        try {
            if (sWakeLock == null) {
                // The application context kept above is used, so the lock does not hold an
                // activity.
                PowerManager pm = (PowerManager) sAppContext.getSystemService(Context.POWER_SERVICE);
                if (pm == null)
                    return;
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ipaircontrol:UIUtil");
                // Not reference counted: any number of acquire calls are undone by one release,
                // and isHeld stops a second acquire.
                sWakeLock.setReferenceCounted(false);
            }
            if (!sWakeLock.isHeld())
                sWakeLock.acquire();
        } catch (Exception e) {
            Log.w(TAG, "wake lock not acquired", e);
        }
    }

    public static void releaseWakeLock() {
        try {
            if (sWakeLock != null && sWakeLock.isHeld())
                sWakeLock.release();
        } catch (Exception e) {
            Log.w(TAG, "wake lock not released", e);
        }
        // Cleared so the next acquireWakeLock makes a new lock.
        sWakeLock = null;
    }

    public static void setScreenWidthAndHeight(int width, int height) {
        sScreenWidth = width;
        sScreenHeight = height;
    }

    /** The width set by setScreenWidthAndHeight, or else the display's. */
    public static int getScreenWidth() {
        // 0 or less means not set. Without any context kept, the unset value itself is returned.
        if (sScreenWidth <= 0) {
            DisplayMetrics dm = getDisplayMetrics();
            if (dm != null)
                return dm.widthPixels;
        }
        return sScreenWidth;
    }

    /** The height set by setScreenWidthAndHeight, or else the display's. */
    public static int getScreenHeight() {
        if (sScreenHeight <= 0) {
            DisplayMetrics dm = getDisplayMetrics();
            if (dm != null)
                return dm.heightPixels;
        }
        return sScreenHeight;
    }

    private static DisplayMetrics getDisplayMetrics() {
        Context c = sAppContext;
        return (c == null) ? null : c.getResources().getDisplayMetrics();
    }
}
