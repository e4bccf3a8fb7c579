package com.sm3.MDNew.ygn;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not part of the suite): does the host's part of starting the app, as Android would.
 *   mvn -q test -Dtest=LaunchApp [-Dactivity=<class>] [-Dextras="key=value;int:key=value"] [-Dtap="text;text"]
 *       [-Dlocation=latitude,longitude]
 * Grants the permissions the manifest asks for, starts the launcher activity by its launcher Intent (or the
 * given activity by an explicit Intent with extras: strings, or int/bool with that prefix, as am start's --es,
 * --ei and --ez; an int @type/name is that resource's id), on a device with Google Play services, online, at the
 * location when given, runs the main looper through ten seconds of the app's timers, drawing a frame every 100 ms,
 * and follows every activity the app starts; prints each screen's class and visible texts (toasts too) and writes a
 * screenshot of the last one to target/launch/screen.png. -Dtap="text;text": once a screen has settled, the row
 * or view showing the next text (scrolled to in the screen's list; or with the id @name; pulled down: ↓@name;
 * or the picture of @drawable/name) is tapped, in turn, following the screens the taps open; @name=text types the
 * text into the field shown with that id, ◀ presses the back key (back on the screen below that is still there, with
 * the result the one left gave; Intents and results are handed on through a Parcel, as Android does). The app's own
 * background threads (syncs, downloads) run in real time meanwhile, as long as the timers' (they time with the wall
 * clock). The stand-in map's markers in sight are printed by their titles, else their places. An extra strings:key=a,b,c is a string array (am start's --esa), as a list row is passed;
 * bii:name=a,b,c sets that row (setName) of the BusinessIntentExtraInfo the directory screens are given. A tap
 * am:<class> starts that screen too, with the extras given, as am start does while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GooglePlayDevice.class)
public class LaunchApp {
    /**
     * FRAMES × FRAME_MS = 100 × 100 ms = 10 s of timers per screen. REAL_MS keeps the wall clock
     * in step, so background threads get the same time.
     */
    private static final int MAX_SCREENS = 12, FRAMES = 100, FRAME_MS = 100, REAL_MS = FRAME_MS;
    /**
     * Static because getShownToasts keeps every toast of the app; each one is printed once, across
     * screens.
     */
    private static int toasts; // those printed

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest asks for none.
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);

        // An absent property splits to one empty item, so no location is set. Anything but two
        // parts is ignored; a part that is not a number throws.
        String[] location = System.getProperty("location", "").split(",");
        if (location.length == 2) { // where the device is, as its location providers report it
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(Double.parseDouble(location[0]));
            here.setLongitude(Double.parseDouble(location[1]));
            // Stamped now, so the app does not treat the last known location as old.
            here.setTime(System.currentTimeMillis());
            ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            // Both providers are enabled with the same fix, whichever one the app asks.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                locations.setProviderEnabled(provider, true);
                locations.setLastKnownLocation(provider, here);
            }
        }
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance(); // Robolectric's network has no internet
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            // Null when the manifest declares no launcher activity.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) throw new AssertionError("the manifest has no launcher activity: give -Dactivity=<class>");
        } else {
            // The name must be the activity's full class name.
            intent = new Intent().setComponent(new ComponentName(app, name));
            for (String pair : System.getProperty("extras", "").split(";")) {
                // Skips items with no '=' (-1) or an empty key (0), and so the empty item an
                // absent property gives.
                int eq = pair.indexOf('=');
                if (eq < 1) continue;
                String key = pair.substring(0, eq), value = pair.substring(eq + 1);
                // "@type/name" is resolved to its id; an unknown name gives 0. Other values must
                // parse as int.
                if (key.startsWith("int:")) intent.putExtra(key.substring(4), value.startsWith("@") // a resource id
                        ? app.getResources().getIdentifier(value.substring(1), null, app.getPackageName()) : Integer.parseInt(value));
                else if (key.startsWith("bool:")) intent.putExtra(key.substring(5), Boolean.parseBoolean(value));
                else if (key.startsWith("strings:")) intent.putExtra(key.substring(8), value.split(",", -1));
                else if (key.startsWith("bii:")) { // bii:headers=a,b: the directory screens' parcel with that row set
                    String extra = app.getString(R.string.IntentExtra_BusinessIntentInfo);
                    // Repeated bii: entries fill the same parcel.
                    com.sm3.MDNew.Category.BusinessIntentExtraInfo parcel = intent.hasExtra(extra) ? intent.getParcelableExtra(extra)
                            : new com.sm3.MDNew.Category.BusinessIntentExtraInfo();
                    // "bii:headers" calls setHeaders(String[]); a key with no such setter throws.
                    // The (Object) cast passes the array as the one argument, not as varargs.
                    parcel.getClass().getMethod("set" + Character.toUpperCase(key.charAt(4)) + key.substring(5), String[].class)
                            .invoke(parcel, (Object) value.split(",", -1));
                    intent.putExtra(extra, parcel);
                }
                else intent.putExtra(key, value);
            }
        }
        // Kept so am: taps start their screens with the extras given.
        Intent first = intent;
        Deque<String> taps = new ArrayDeque<>();
        // Empty items are dropped, so "" or ";;" means no taps.
        for (String t : System.getProperty("tap", "").split(";")) if (!t.isEmpty()) taps.add(t);
        Activity screen = null;
        ActivityController<? extends Activity> controller = null;
        Deque<Object[]> back = new ArrayDeque<>(); // the screens below: {controller, the Intent it started}
        // At most MAX_SCREENS screens are built. The loop ends when a screen starts nothing once
        // the taps are used up.
        for (int n = 0; n < MAX_SCREENS && intent != null; n++) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The screen below is paused and kept with the Intent it started, to match the result
            // on back.
            if (controller != null) back.push(new Object[]{controller.pause(), intent});
            controller = Robolectric.buildActivity(cls, parcelled(intent)).setup();
            screen = controller.get();
            while (true) {
                // Null unless the screen started another activity of this app while settling.
                intent = settle(app, screen);
                System.out.println("Screen " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
                print(screen.getWindow().getDecorView());
                for (List<Toast> shown = shadowOf(app).getShownToasts(); toasts < shown.size(); toasts++) {
                    // A toast's view need not be a TextView; then the latest toast's text is
                    // printed.
                    View toast = shown.get(toasts).getView(); // in a window of its own
                    System.out.println("  toast: " + (toast instanceof TextView ? ((TextView) toast).getText() : ShadowToast.getTextOfLatestToast()));
                }
                // A screen that starts another is followed at once; the taps left wait for the new
                // screen.
                if (intent != null || taps.isEmpty()) break;
                String tap = taps.remove();
                // Only word characters form the id in "@name=text".
                Matcher typing = Pattern.compile("@(\\w+)=(.*)").matcher(tap);
                if (tap.equals("◀")) { // the back key
                    // Down then up, as one press of the back key.
                    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    // Only a finish pops the stack: a screen that handles back itself stays in
                    // front.
                    if (screen.isFinishing() && !back.isEmpty()) {
                        Object[] below = back.pop();
                        controller = (ActivityController<? extends Activity>) below[0];
                        // A result is delivered only to a screen still alive; its Intent goes
                        // through a Parcel too (null stays null).
                        if (!controller.get().isFinishing()) shadowOf(controller.get()).receiveResult((Intent) below[1],
                                shadowOf(screen).getResultCode(), parcelled(shadowOf(screen).getResultIntent()));
                        // Screens that finished while they were below are skipped.
                        while (controller.get().isFinishing() && !back.isEmpty()) { // gone: back to the one below it
                            controller = (ActivityController<? extends Activity>) back.pop()[0];
                        }
                        screen = controller.resume().get();
                    }
                } else if (tap.startsWith("am:")) { // another screen started from outside, while the app runs
                    // Copies the first Intent's extras. NEW_TASK is set because the start comes
                    // from the application, not an activity.
                    app.startActivity(new Intent(first).setComponent(new ComponentName(app, tap.substring(3)))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (typing.matches()) {
                    // The id must name a TextView that is shown, else the run fails.
                    if (!(find(front(screen), "@" + typing.group(1)) instanceof TextView field)) {
                        throw new AssertionError("nothing shows @" + typing.group(1));
                    }
                    field.setText(typing.group(2));
                } else if (!tap(front(screen), tap) && !scrollToTap(front(screen), tap)) {
                    throw new AssertionError("nothing shows " + tap);
                }
                System.out.println("Tapped " + tap);
            }
        }
        // Relative to the working directory the command runs in.
        File png = new File("target/launch/screen.png");
        capture(screen, png);
        System.out.println("Screenshot " + png.getAbsolutePath());
    }

    /** What the user sees in front: the dialog the screen shows, else the screen. */
    private static View front(Activity screen) {
        // The latest dialog may have been dismissed; only a showing one is in front.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
    }

    /** Ten seconds of the app's timers, drawn as frames, or less when the screen starts another: that one's Intent. */
    private static Intent settle(Application app, Activity screen) throws InterruptedException {
        Intent intent = null;
        // Up to FRAMES frames, stopping at the first started Intent.
        for (int f = 0; f < FRAMES && intent == null; f++) {
            // Real sleep, so the app's own threads progress alongside the idled looper clock.
            Thread.sleep(REAL_MS);
            shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            draw(screen);
            intent = next(app);
        }
        return intent;
    }

    /** The next activity of this app that was started; Intents for other apps are only printed. */
    private static Intent next(Application app) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            // Drains every started Intent: the first one for this package is returned, the others
            // are printed and dropped.
            if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName())) return i;
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser's
            Intent shown = inner != null ? inner : i;
            // An SMS body is preferred over EXTRA_TEXT.
            String text = shown.getStringExtra("sms_body") != null ? shown.getStringExtra("sms_body")
                    : shown.getStringExtra(Intent.EXTRA_TEXT);
            System.out.println("  started outside the app: " + shown.getAction() + " " + shown.getDataString()
                    + (text == null ? "" : ", text:\n" + text));
        }
        return null;
    }

    /** The Intent as the other screen gets it: through a Parcel, as Android hands it on (a List comes an ArrayList). */
    private static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewound before reading; otherwise reading would start at the end of what was written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy holds no reference to the parcel, so it is recycled here.
        parcel.recycle();
        return copy;
    }

    /**
     * Taps the view that shows the text: it or its nearest clickable parent, else its row by the row's list; or touches
     * the middle of the view with the id given as @name, or pulls it down from its top (↓@name); @drawable/name taps
     * the picture showing that drawable as the text's view.
     */
    private static boolean tap(View root, String text) {
        View v = find(root, text);
        if (v == null) return false;
        // @drawable/ also starts with @, so it is excluded. "@id" and "↓@id" are touched; plain
        // text goes on to be clicked.
        if (!text.startsWith("@drawable/") && text.matches("↓?@.*")) return touch(v, text.startsWith("↓"));
        // Climbs until a clickable view, or a row whose parent is an AdapterView. It stops at the
        // root, whose parent is not a View.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable()) return c.performClick();
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                // A row is clicked by its position in the list, as a touch on it would be.
                int position = list.getPositionForView(c);
                return list.performItemClick(c, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** The view shown (itself and its parents visible) that shows the text, has the id @name, or the @drawable/name. */
    private static View find(View v, String text) {
        // Hidden subtrees are skipped whole, so a hidden view showing the same text is never
        // found.
        if (v.getVisibility() != View.VISIBLE) return null;
        boolean picture = text.startsWith("@drawable/");
        // "↓@RcVTopBannerRefreshLayout" gives the id "RcVTopBannerRefreshLayout". Plain text is
        // left as it is and compared as text below.
        String id = picture ? text : text.replaceFirst("^↓?@", "");
        // Drawables loaded from the same resource share a ConstantState. The resource type comes
        // from the name "drawable/name", hence the null type.
        if (picture ? v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && ((ImageView) v).getDrawable().getConstantState() == v.getContext().getDrawable(v.getResources()
                .getIdentifier(text.substring(1), null, v.getContext().getPackageName())).getConstantState()
                : !id.equals(text) ? v.getId() > 0 && v.getId() == v.getResources()
                .getIdentifier(id, "id", v.getContext().getPackageName())
                : v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // Depth-first, children in order: the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Scrolls the view's first list down a row at a time, as a user would, until a row shows the text; taps it. */
    private static boolean scrollToTap(View v, String text) {
        AbsListView list = list(v);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            // Brings row i into view; idling lets the list lay it out before the tap is tried.
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            if (tap(v, text)) return true;
        }
        return false;
    }

    private static AbsListView list(View v) {
        // Does not descend into a list's own children. The first visible list in depth-first order
        // wins.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof AbsListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            AbsListView list = list(((ViewGroup) v).getChildAt(i));
            if (list != null) return list;
        }
        return v instanceof AbsListView && v.getVisibility() == View.VISIBLE ? (AbsListView) v : null;
    }

    /** A finger's tap at the middle of the view, or its pull from the top down (to refresh a list). */
    private static boolean touch(View v, boolean pull) {
        long t = SystemClock.uptimeMillis();
        // A pull starts at y = 1, right at the top.
        float x = v.getWidth() / 2f, y = pull ? 1 : v.getHeight() / 2f;
        boolean down = v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; pull && i <= 10; i++) {
            // Ten moves 20 ms apart to i/12 of the height: for a height of 1200, y goes 100, 200 …
            // 1000.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, v.getHeight() * i / 12f, 0));
        }
        // The pull ends where the last move left the finger.
        if (pull) y = v.getHeight() * 10 / 12f;
        // Up at t + 250, after the last move at t + 200.
        boolean up = v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y, 0));
        if (v instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) v).isRefreshing()) {
            // the pull has started the refresh; Robolectric never ends the spinner's animation that tells the app
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(v, "mListener").onRefresh();
        }
        // True if either the down or the up was handled.
        return up || down;
    }

    private static void print(View v) {
        // getGlobalVisibleRect is false for views clipped or off screen, so only texts in sight
        // print.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) v).getText());
        }
        // Either map class's view is a class nested in it.
        if (v.getClass().getName().startsWith(GoogleMap.class.getName())
                || v.getClass().getName().startsWith("com.huawei.hms.maps.HuaweiMap")) { // a stand-in map's view
            // this$0 is the enclosing map instance of the nested view class; the map's markers are
            // read through it.
            Object map = ReflectionHelpers.getField(v, "this$0"), projection = ReflectionHelpers.callInstanceMethod(map, "getProjection");
            for (Object m : ReflectionHelpers.<Map<?, ?>>getField(map, "markers").keySet()) {
                Object position = ReflectionHelpers.callInstanceMethod(m, "getPosition");
                Point at = ReflectionHelpers.callInstanceMethod(projection, "toScreenLocation",
                        ReflectionHelpers.ClassParameter.from(position.getClass(), position));
                // Only markers whose screen point falls inside the view are in sight.
                if (new Rect(0, 0, v.getWidth(), v.getHeight()).contains(at.x, at.y)) {
                    Object title = ReflectionHelpers.callInstanceMethod(m, "getTitle"); // else where it is
                    System.out.println("  marker: " + (title != null ? title : position));
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    /** One frame, drawn at the clock's time as the view root does (animations read that drawing time). */
    private static Bitmap draw(Activity a) {
        View decor = a.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        // No attach info means the view is not attached; the drawing time is then left alone.
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        // The decor must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        return bmp;
    }

    private static void capture(Activity a, File png) throws Exception {
        Bitmap bmp = draw(a);
        // Creates target/launch when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
