package stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import android.widget.Toast;
import androidx.test.platform.app.InstrumentationRegistry;
import com.flextv.livestore.helper.PreferenceHelper;
import com.flextv.livestore.models.LoginModel;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device the app runs on: an Android TV box (960x540 dp, landscape, television
 * UI mode, remote control) or, with --phone, a portrait phone. It runs the app under Robolectric
 * as the system would: launches the launcher activity, then every activity the app starts (with
 * its intent and flags), goes back to the one below when an activity finishes, delivers the
 * remote's keys and touches to the focused window, gives player views a surface, grants or
 * denies coarse location (last fix: Mexico City) and answers permission requests, and has H.264
 * and AAC decoders. Commands come on stdin, one a line; answers on stdout, each command ending
 * with "> ok" or "> error: ..."; logs go to stderr. See {@link #run} for the commands.
 * Started by stubs/start through {@link #main}; tests reuse {@link #boot}, {@link #run},
 * {@link #top}, {@link #texts} and {@link #end} (with {@code @Config(shadows = {Device.Task.class, Device.Remote.class})}
 * so that finishAffinity and finishAndRemoveTask close the whole task and a TV's first focus holds).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {Device.Task.class, Device.Remote.class})
public class Device {
    public static final String TV = "w960dp-h540dp-large-land-television-mdpi-notouch-nokeys-dpad";
    public static final String PHONE = "w360dp-h640dp-normal-port-xxhdpi-finger";
    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    /** One activity of the task, bottom first, with the lifecycle state the device gave it. */
    static final class Screen { final ActivityController<? extends Activity> c; boolean started, resumed; Screen(ActivityController<? extends Activity> c) { this.c = c; } Activity a() { return c.get(); } }
    static final List<Screen> stack = new ArrayList<>();
    static Provider provider; static boolean tv; static Intent taskIntent; // the intent that started the task
    static Application device; // the application of the last boot
    static final Map<SurfaceView, Holder> surfaces = new WeakHashMap<>();
    static final Set<Object> textureListeners = Collections.newSetFromMap(new WeakHashMap<>());
    static final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    static Toast toast; static long toastAt;

    /** stubs/start [--phone] [--signed-in] [--no-location]: one JUnit request in this JVM, so stdin and stdout stay the terminal's. */
    public static void main(String[] args) {
        List<String> options = Arrays.asList(args);
        for (String o : args) if (!o.matches("--(phone|signed-in|no-location)")) { System.err.println("uso: stubs/start [--phone] [--signed-in] [--no-location]"); System.exit(2); }
        System.setProperty("device.signedIn", String.valueOf(options.contains("--signed-in")));
        System.setProperty("device.location", String.valueOf(!options.contains("--no-location")));
        org.junit.runner.Result result = new JUnitCore().run(Request.method(Device.class, options.contains("--phone") ? "phone" : "tv"));
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test @Config(qualifiers = TV) public void tv() throws Exception { session(); }
    @Test @Config(qualifiers = PHONE) public void phone() throws Exception { session(); }

    static void session() throws Exception {
        // Log lines of info and up reach stderr, with their stack traces; debug chatter does not, nor the player's
        // frame-rate hint, which this device's surfaces (no native buffer queue) cannot take.
        ShadowLog.stream = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8) {
            boolean skip;
            @Override public void println(String line) { skip = line == null || line.startsWith("D/") || line.startsWith("V/") || line.startsWith("E/VideoFrameReleaseHelper: Failed to call Surface.setFrameRate"); if (!skip) super.println(line); }
            @Override public void println(Object o) { if (!skip) super.println(o); }
            @Override public void println() { if (!skip) super.println(); }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "boot";
        try {
            answer(() -> { boot(Boolean.getBoolean("device.signedIn"), Boolean.parseBoolean(System.getProperty("device.location", "true"))); return ""; });
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                final String command = line;
                answer(() -> run(command));
            }
            if (line != null) out.println("> ok");
        } finally { end(); }
    }

    interface Answer { String get() throws Exception; }
    static void answer(Answer a) {
        try { String text = a.get(); if (!text.isEmpty()) out.println(text); out.println("> ok"); }
        catch (Throwable e) { e.printStackTrace(); out.println("> error: " + (e.getMessage() != null ? e.getMessage() : e.toString()).replace('\n', ' ')); }
    }

    // ---- For tests -------------------------------------------------------------------------

    /** Starts the device with location on: provider, outside hosts, decoders, the launcher activity. */
    public static Activity boot(boolean signedIn) throws Exception { return boot(signedIn, true); }

    /** Starts the device; signedIn lays the provider's account into the host's preferences first, as on a device activated earlier. */
    public static Activity boot(boolean signedIn, boolean location) throws Exception {
        end();
        // Each boot is a fresh process: the skin registers its callbacks with this boot's application and the host loads its catalog again.
        for (String[] flag : new String[][] {{"com.garlafen.ibo.RokuSkin", "installed"}, {"com.flextv.livestore.helper.RealmController", "loaded"}}) {
            Field field = Class.forName(flag[0]).getDeclaredField(flag[1]); field.setAccessible(true); field.set(null, false);
        }
        Application app = RuntimeEnvironment.getApplication();
        // A new application is a new device: the host's realm (catalog with watch times, episode positions, recent series) starts empty.
        if (app != device) {
            device = app;
            Class<?> realm = Class.forName("com.flextv.livestore.helper.RealmController");
            for (String name : new String[] {"recentSeries", "episodePositions"}) { Field f = realm.getDeclaredField(name); f.setAccessible(true); ((Map<?, ?>) f.get(null)).clear(); }
            Field catalog = realm.getDeclaredField("catalog"); catalog.setAccessible(true);
            java.lang.reflect.Constructor<?> empty = catalog.getType().getDeclaredConstructor(); empty.setAccessible(true); catalog.set(null, empty.newInstance());
        }
        tv = (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        // A remote control leaves the windows out of touch mode, so the first focusable view takes focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(!tv);
        // The framework's clock starts at the device's wall time (Robolectric's begins in 1970); from here it moves with `wait`.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        provider = Provider.start();
        OutsideHosts.install();
        decoders();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location);
        if (location) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(19.4326); fix.setLongitude(-99.1332); fix.setAccuracy(1500f);
            fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        } else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (signedIn) signIn(app);
        PackageManager pm = app.getPackageManager();
        Intent launch = tv ? pm.getLeanbackLaunchIntentForPackage(app.getPackageName()) : null;
        if (launch == null) launch = pm.getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
        shadowOf(app).clearNextStartedActivities();
        open(launch);
        settle();
        return top();
    }

    /** Runs one command (see the class comment) and returns its answer text; a failed command throws. */
    public static String run(String command) throws Exception {
        String[] part = command.trim().split("\\s+", 2);
        String arg = part.length > 1 ? part[1] : "";
        settle();
        switch (part[0]) {
            case "key": key(arg); break;
            case "tap": touch(arg, false); break;
            case "long": touch(arg, true); break;
            case "type": type(arg); break;
            case "wait": pass(Long.parseLong(arg)); break;
            case "text": return String.join("\n", texts());
            case "focus": return focused();
            case "shot": shot(arg); break;
            case "boot": boot(); break;
            case "background": background(arg.isEmpty() ? 0 : Long.parseLong(arg)); break;
            default: throw new IllegalArgumentException("unknown command: " + part[0] + " (key, tap, long, type, wait, text, focus, shot, boot, background, quit)");
        }
        settle();
        return "";
    }

    /** The activity in front, or null once the task is gone. */
    public static Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).a(); }

    public static Provider provider() { return provider; }

    /** Visible texts of the top activity's windows in screen order; a further window starts with "[dialog]", a showing toast is "[toast] text". */
    public static List<String> texts() {
        List<String> lines = new ArrayList<>();
        List<View> roots = windows();
        for (int w = 0; w < roots.size(); w++) {
            if (w > 0) lines.add("[dialog]");
            for (Shown s : scan(roots.get(w))) if (s.label) lines.add(s.text);
        }
        if (toastShowing()) lines.add("[toast] " + ShadowToast.getTextOfLatestToast());
        return lines;
    }

    /** What the focused view shows (its texts, else its description or class), one line; empty when nothing has focus. */
    public static String focused() {
        View f = windows().isEmpty() ? null : focusWindow().findFocus();
        if (f == null) return "";
        List<String> parts = new ArrayList<>();
        for (Shown s : scan(f)) if (s.label) parts.add(s.text);
        return !parts.isEmpty() ? String.join(" | ", parts) : f.getContentDescription() != null ? f.getContentDescription().toString() : f.getClass().getSimpleName();
    }

    /** Closes every activity and stops the provider. */
    public static void end() {
        while (!stack.isEmpty()) { Screen s = stack.remove(stack.size() - 1); try { leave(s); s.c.destroy(); } catch (RuntimeException e) { e.printStackTrace(); } }
        if (provider != null) { provider.stop(); provider = null; }
        surfaces.clear(); textureListeners.clear(); answered.clear(); toast = null; taskIntent = null;
    }

    // ---- Start ------------------------------------------------------------------------------

    static void signIn(Context app) throws Exception {
        String api = provider.url() + "/player_api.php?username=" + URLEncoder.encode(provider.username(), "UTF-8") + "&password=" + URLEncoder.encode(provider.password(), "UTF-8");
        String body;
        try (InputStream s = new URL(api).openStream()) { body = new String(s.readAllBytes(), StandardCharsets.UTF_8); }
        Map<String, Object> info = Json.obj(Json.obj(Json.parse(body)).get("user_info"));
        if (Json.num(info, "auth") != 1) throw new IllegalStateException("the provider refused the account: " + body);
        PreferenceHelper helper = new PreferenceHelper(app);
        helper.setSharedPreferenceServerUrl(provider.url());
        helper.setSharedPreferenceUsername(provider.username());
        helper.setSharedPreferencePassword(provider.password());
        LoginModel login = new LoginModel();
        login.setUsername(provider.username()); login.setPassword(provider.password());
        login.setStatus(Json.str(info, "status")); login.setExp_date(Json.str(info, "exp_date"));
        login.setActive_cons(Json.str(info, "active_cons")); login.setMax_connections(Json.str(info, "max_connections"));
        helper.setSharedPreferenceLoginModel(login);
    }

    /** H.264 and AAC decoders; each copies its input to its output, which is all the player needs of them here. */
    static void decoders() {
        String[][] codecs = {{"video/avc", "device.avc.decoder"}, {"audio/mp4a-latm", "device.aac.decoder"}};
        for (String[] codec : codecs) {
            MediaFormat format = new MediaFormat(); format.setString(MediaFormat.KEY_MIME, codec[0]);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false);
            if (codec[0].startsWith("video/")) {
                caps.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
                caps.setProfileLevels(new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileBaseline), level(CodecProfileLevel.AVCProfileConstrainedBaseline), level(CodecProfileLevel.AVCProfileMain), level(CodecProfileLevel.AVCProfileHigh)});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec[1]).setIsEncoder(false).setIsHardwareAccelerated(true).setCapabilities(caps.build()).build());
            ShadowMediaCodec.addDecoder(codec[1], new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, codec[0].startsWith("video/") ? (in, out) -> out.put(in) : new Silence()));
        }
    }

    /** The AAC decoder's output: each AAC-LC frame is 1024 samples a channel of 16-bit PCM, here silent, so the audio clock keeps time. */
    static final class Silence implements ShadowMediaCodec.CodecConfig.Codec {
        int channels = 2;
        @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) { if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); }
        @Override public void process(ByteBuffer in, ByteBuffer out) { if (!in.hasRemaining()) return; in.position(in.limit()); out.put(new byte[1024 * channels * 2]); }
    }

    static CodecProfileLevel level(int profile) { CodecProfileLevel l = new CodecProfileLevel(); l.profile = profile; l.level = CodecProfileLevel.AVCLevel51; return l; }

    // ---- The task ---------------------------------------------------------------------------

    /** Runs what is due on the main thread, then does what the system would: starts, finishes, surfaces, rotation, permission answers. */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) { if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) open(next); continue; } // the permission dialog is answered below
            if (reap() || rotate() || permissions()) continue;
            break;
        }
        if (stack.isEmpty()) taskIntent = null;
        surfaces();
        Toast latest = ShadowToast.getLatestToast();
        if (latest != null && latest != toast) { toast = latest; toastAt = SystemClock.uptimeMillis(); }
    }

    /** An activity start, with the flags the app uses: NEW_TASK|CLEAR_TASK, CLEAR_TOP (with or without SINGLE_TOP), SINGLE_TOP. */
    static void open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
            if (found == null) { System.err.println("Device: no activity for " + intent); return; }
            component = new ComponentName(found.activityInfo.packageName, found.activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        Class<? extends Activity> type;
        try { type = Class.forName(component.getClassName()).asSubclass(Activity.class); }
        catch (ClassNotFoundException e) { throw new IllegalStateException("activity class not found: " + component.getClassName(), e); }
        int flags = intent.getFlags();
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen s : stack) s.a().finish();
            taskIntent = intent;
        } else if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && !stack.isEmpty() && intent.filterEquals(taskIntent)) {
            return; // the task this intent started is brought to the front: it already is
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).a().getClass() != type) continue;
                for (int j = i + 1; j < stack.size(); j++) stack.get(j).a().finish();
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) { renew(stack.get(i), intent); return; }
                stack.get(i).a().finish();
                break;
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top != null && top.a().getClass() == type && !top.a().isFinishing()) {
            renew(top, intent); return;
        }
        launch(type, intent);
    }

    /** The existing instance gets the intent through onNewIntent, after the ones above it are gone. */
    static void renew(Screen s, Intent intent) {
        List<Screen> above = new ArrayList<>(stack.subList(stack.indexOf(s) + 1, stack.size()));
        for (Screen gone : above) { if (gone.resumed) pause(gone); }
        if (s.resumed) pause(s);
        s.c.newIntent(intent);
        front(s);
        for (Screen gone : above) { stack.remove(gone); leave(gone); gone.c.destroy(); }
    }

    static void launch(Class<? extends Activity> type, Intent intent) {
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below == null && taskIntent == null) taskIntent = intent;
        if (below != null && below.resumed) pause(below);
        Screen s = new Screen(Robolectric.buildActivity(type, intent));
        stack.add(s);
        try { s.c.create(); }
        catch (RuntimeException | Error e) { stack.remove(s); if (below != null) front(below); throw e; } // the start failed: the one below stays in front
        if (s.a().isFinishing()) { stack.remove(s); s.c.destroy(); if (below != null) front(below); return; }
        s.c.start().postCreate(null); s.started = true;
        s.c.resume().visible().topActivityResumed(true).windowFocusChanged(true); s.resumed = true;
        if (below != null) leave(below);
    }

    /** The activity below comes back to the front, as when the one above it finishes. */
    static void front(Screen s) {
        if (!s.started) { s.a().getWindow().getDecorView().setVisibility(View.VISIBLE); s.c.restart(); s.started = true; }
        if (!s.resumed) { s.c.resume().topActivityResumed(true).windowFocusChanged(true); s.resumed = true; }
    }

    static void pause(Screen s) { s.c.topActivityResumed(false).windowFocusChanged(false).pause(); s.resumed = false; }

    /** Paused and stopped; a stopped activity's window is hidden, as the system does. */
    static void leave(Screen s) {
        if (s.resumed) pause(s);
        if (s.started) { s.c.stop(); s.started = false; s.a().getWindow().getDecorView().setVisibility(View.INVISIBLE); }
    }

    /** Finished activities leave the task; when the top one goes, the one below comes back. */
    static boolean reap() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (!s.a().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop && s.resumed) pause(s);
            if (wasTop && !stack.isEmpty()) front(stack.get(stack.size() - 1));
            leave(s); s.c.destroy();
            if (stack.isEmpty()) System.err.println("Device: the app's task is closed");
            return true;
        }
        return false;
    }

    /** A phone turns to the orientation the top activity asks for; a TV stays landscape. */
    static boolean rotate() {
        Activity a = top();
        if (tv || a == null) return false;
        int asked = a.getRequestedOrientation();
        boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        boolean now = RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (land == now) return false;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        Screen turned = stack.get(stack.size() - 1);
        turned.c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        if (turned.a() != a) turned.c.visible().topActivityResumed(true).windowFocusChanged(true); // recreated: its new window shows, as the system does
        for (Screen s : stack) for (View root : roots(s.a())) if (root.getViewRootImpl() != null) ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callDispatchResized(); // every window takes the turned display's size
        return true;
    }

    /** The permission dialog's answer: what the device grants (coarse location unless --no-location), the rest denied. */
    static boolean permissions() {
        Screen s = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ShadowActivity.PermissionsRequest asked = s == null ? null : shadowOf(s.a()).getLastRequestedPermission();
        if (asked == null || !answered.add(asked)) return false;
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = s.a().checkSelfPermission(asked.requestedPermissions[i]);
        if (s.resumed) pause(s);
        s.a().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        front(s);
        return true;
    }

    /** Finishing with finishAffinity or finishAndRemoveTask closes the task's activities below too, and the current focus is the window's, as on a device. */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        @RealObject Activity self;
        @Implementation protected void finishAffinity() { super.finishAffinity(); for (Screen s : new ArrayList<>(stack)) { if (s.a() == self) break; s.a().finish(); } }
        @Implementation protected void finishAndRemoveTask() { super.finishAndRemoveTask(); for (Screen s : new ArrayList<>(stack)) s.a().finish(); }
        /** The view that has the focus in the activity's window, as on a device (Robolectric's ShadowActivity answers only what a test set). */
        @Implementation protected View getCurrentFocus() { return self.getWindow() == null ? null : self.getWindow().getCurrentFocus(); }
    }

    /** The device's default touch mode, which a view not yet shown reads: off on a TV (Robolectric's framework resources say on), so a screen's first focus holds. */
    @Implements(android.content.res.Resources.class)
    public static class Remote extends ShadowResources {
        @RealObject android.content.res.Resources self;
        @Implementation protected boolean getBoolean(int id) {
            return tv && id == android.content.res.Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android") ? false : reflector(Direct.class, self).getBoolean(id);
        }
        @ForType(android.content.res.Resources.class) interface Direct { @org.robolectric.util.reflector.Direct boolean getBoolean(int id); }
    }

    // ---- Surfaces ---------------------------------------------------------------------------

    /** A SurfaceView's surface as the system hands it to the view's callbacks: a real Surface the player can render to. */
    static final class Holder implements SurfaceHolder {
        final SurfaceHolder fake; final Surface surface = new Surface(new SurfaceTexture(false)); final Set<Callback> told = Collections.newSetFromMap(new IdentityHashMap<>()); int width, height;
        Holder(SurfaceHolder fake) { this.fake = fake; }
        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback c) { fake.addCallback(c); }
        @Override public void removeCallback(Callback c) { fake.removeCallback(c); }
        @Override public void setType(int type) { fake.setType(type); }
        @Override public void setFixedSize(int w, int h) { fake.setFixedSize(w, h); }
        @Override public void setSizeFromLayout() { fake.setSizeFromLayout(); }
        @Override public void setFormat(int format) { fake.setFormat(format); }
        @Override public void setKeepScreenOn(boolean on) { fake.setKeepScreenOn(on); }
        @Override public Canvas lockCanvas() { return surface.lockCanvas(null); }
        @Override public Canvas lockCanvas(Rect dirty) { return surface.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { surface.unlockCanvasAndPost(canvas); }
    }

    /** Shown SurfaceViews of started activities have a surface (created, resized, destroyed as they show and hide); TextureViews get theirs once. */
    static void surfaces() {
        Set<SurfaceView> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Screen s : stack) if (s.started) for (View root : roots(s.a())) collect(root, shown);
        for (SurfaceView v : new ArrayList<>(surfaces.keySet())) {
            if (shown.contains(v)) continue;
            Holder h = surfaces.remove(v);
            for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) if (h.told.contains(c)) c.surfaceDestroyed(h);
        }
        for (SurfaceView v : shown) {
            Holder h = surfaces.get(v);
            if (h == null) surfaces.put(v, h = new Holder(shadowOf(v).getFakeSurfaceHolder()));
            boolean resized = h.width != v.getWidth() || h.height != v.getHeight();
            h.width = v.getWidth(); h.height = v.getHeight();
            for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
                boolean created = h.told.add(c);
                if (created) c.surfaceCreated(h);
                if (created || resized) c.surfaceChanged(h, PixelFormat.RGBA_8888, h.width, h.height);
            }
        }
    }

    static void collect(View v, Set<SurfaceView> shown) {
        if (v instanceof SurfaceView && v.isShown() && v.isAttachedToWindow()) shown.add((SurfaceView) v);
        if (v instanceof TextureView && v.isShown() && ((TextureView) v).getSurfaceTextureListener() != null && textureListeners.add(((TextureView) v).getSurfaceTextureListener()))
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), v.getWidth(), v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), shown);
    }

    // ---- Windows and what they show ----------------------------------------------------------

    /** The window roots of an activity in z-order: its own window, then its dialogs and popups. */
    static List<View> roots(Activity a) {
        List<View> found = new ArrayList<>();
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            List<?> views = (List<?>) field(global, "mViews"), params = (List<?>) field(global, "mParams");
            Set<IBinder> tokens = new HashSet<>();
            View decor = a.getWindow().peekDecorView();
            if (decor == null) return found;
            tokens.add(a.getWindow().getAttributes().token);
            for (int i = 0; i < views.size(); i++) {
                View v = (View) views.get(i); WindowManager.LayoutParams p = (WindowManager.LayoutParams) params.get(i);
                if (v != decor && (p.token == null || !tokens.contains(p.token))) continue;
                found.add(v);
                if (v.getWindowToken() != null) tokens.add(v.getWindowToken());
            }
            if (!found.contains(decor)) found.add(0, decor);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        return found;
    }

    static Object field(Object o, String name) throws ReflectiveOperationException { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o); }

    /** The top activity's windows that show. */
    static List<View> windows() {
        List<View> shown = new ArrayList<>();
        if (top() != null) for (View v : roots(top())) if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow() && v.getWidth() > 0) shown.add(v);
        return shown;
    }

    /** The window that takes keys: the top focusable one. */
    static View focusWindow() {
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) if ((((WindowManager.LayoutParams) w.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return w.get(i);
        throw new IllegalStateException("no window in front (the app is closed)");
    }

    static final class Shown { final View view; final String text; final Rect rect; final boolean label; Shown(View v, String t, Rect r, boolean l) { view = v; text = t; rect = r; label = l; } }

    /** What a window shows, in screen order: texts (label) and content descriptions, leaving out what a later opaque view covers. */
    static List<Shown> scan(View root) {
        List<Object> drawn = new ArrayList<>();
        walk(root, 1f, drawn);
        List<Shown> shown = new ArrayList<>();
        for (int i = 0; i < drawn.size(); i++) {
            if (!(drawn.get(i) instanceof Shown)) continue;
            Shown s = (Shown) drawn.get(i); boolean covered = false;
            for (int j = i + 1; j < drawn.size() && !covered; j++) covered = drawn.get(j) instanceof Rect && ((Rect) drawn.get(j)).contains(s.rect);
            if (!covered) shown.add(s);
        }
        // Screen order: rows top to bottom (a view whose middle lies within the row's first view joins that row), each row left to right.
        shown.sort(Comparator.comparingInt((Shown s) -> s.rect.top).thenComparingInt(s -> s.rect.left));
        List<Shown> ordered = new ArrayList<>();
        for (int start = 0, end; start < shown.size(); start = end) {
            Rect first = shown.get(start).rect;
            for (end = start + 1; end < shown.size() && shown.get(end).rect.centerY() <= first.bottom; end++) {}
            List<Shown> row = new ArrayList<>(shown.subList(start, end));
            row.sort(Comparator.comparingInt(s -> s.rect.left));
            ordered.addAll(row);
        }
        return ordered;
    }

    static void walk(View v, float alpha, List<Object> drawn) {
        alpha *= v.getAlpha();
        Rect r = new Rect();
        if (v.getVisibility() != View.VISIBLE || alpha <= 0f || !v.getGlobalVisibleRect(r)) return;
        Drawable bg = v.getBackground();
        if (alpha >= 1f && bg != null && bg.getOpacity() == PixelFormat.OPAQUE) drawn.add(r);
        if (v instanceof TextView) {
            TextView t = (TextView) v; CharSequence text = t.getText();
            if (text.length() == 0 && t.getHint() != null) text = t.getHint();
            TransformationMethod m = t.getTransformationMethod();
            if (m != null && text.length() > 0) text = m.getTransformation(text, t);
            String line = text.toString().replaceAll("\\s*\\n\\s*", " ").trim();
            if (!line.isEmpty()) drawn.add(new Shown(v, line, r, true));
        }
        if (v.getContentDescription() != null && v.getContentDescription().length() > 0) drawn.add(new Shown(v, v.getContentDescription().toString().trim(), r, false));
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v; List<View> children = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) children.add(g.getChildAt(i));
        children.sort(Comparator.comparingDouble(View::getZ)); // drawn in z order, then in child order
        for (View c : children) walk(c, alpha, drawn);
    }

    static boolean toastShowing() {
        return toast != null && SystemClock.uptimeMillis() - toastAt < (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
    }

    // ---- Commands ---------------------------------------------------------------------------

    /** A remote key, down then up, to the focused window; unhandled arrows move the focus as the system's view root does. */
    static void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim().toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key: " + name);
        int source = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER ? InputDevice.SOURCE_DPAD : InputDevice.SOURCE_KEYBOARD;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            View root = focusWindow();
            KeyEvent event = new KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, source);
            if (!root.dispatchKeyEvent(event) && action == KeyEvent.ACTION_DOWN) navigate(root, code, event);
            settle();
        }
    }

    static void navigate(View root, int code, KeyEvent event) {
        int direction;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            case KeyEvent.KEYCODE_TAB: direction = event.isShiftPressed() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD; break;
            default: return;
        }
        View focused = root.findFocus();
        if (focused == null) { root.restoreDefaultFocus(); return; }
        View next = focused.focusSearch(direction);
        if (next != null && next != focused) {
            Rect r = new Rect(); focused.getFocusedRect(r);
            if (root instanceof ViewGroup) { ((ViewGroup) root).offsetDescendantRectToMyCoords(focused, r); ((ViewGroup) root).offsetRectIntoDescendantCoords(next, r); }
            if (next.requestFocus(direction, r)) return;
        }
        root.dispatchUnhandledMove(focused, direction);
    }

    /** A finger on the first visible view showing the text (exact, else containing it), at the middle of what shows of it. */
    static void touch(String text, boolean hold) throws InterruptedException {
        if (text.isEmpty()) throw new IllegalArgumentException("tap what?");
        List<View> w = windows();
        for (int pass = 0; pass < 2; pass++) for (int i = w.size() - 1; i >= 0; i--) for (Shown s : scan(w.get(i))) {
            boolean match = pass == 0 ? s.text.equals(text) : s.text.toLowerCase().contains(text.toLowerCase());
            if (!match) continue;
            View root = w.get(i); float x = s.rect.exactCenterX(), y = s.rect.exactCenterY(); long down = SystemClock.uptimeMillis();
            MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0); e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            root.dispatchTouchEvent(e); e.recycle();
            if (hold) pass(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100); else settle();
            if (root.isAttachedToWindow()) { e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0); e.setSource(InputDevice.SOURCE_TOUCHSCREEN); root.dispatchTouchEvent(e); e.recycle(); }
            return;
        }
        throw new IllegalStateException("nothing visible shows \"" + text + "\"");
    }

    /** Text into the focused field, committed through its input connection as a keyboard would. */
    static void type(String text) {
        View f = focusWindow().findFocus();
        if (!(f instanceof TextView) || !f.onCheckIsTextEditor()) throw new IllegalStateException("no text field has the focus");
        InputConnection ic = f.onCreateInputConnection(new EditorInfo());
        if (ic != null) ic.commitText(text, 1); else ((TextView) f).append(text);
    }

    /** Time passes: the main thread runs in small steps while real time lets the app's threads and HTTP work. */
    static void pass(long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            long step = Math.min(10, end - SystemClock.uptimeMillis());
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
    }

    /** The top window with its dialogs and a showing toast, drawn as the screen shows them. */
    static void shot(String file) throws Exception {
        if (file.isEmpty()) throw new IllegalArgumentException("shot FILE.png");
        List<View> w = windows();
        if (w.isEmpty()) throw new IllegalStateException("no window in front");
        View base = w.get(0); int width = base.getWidth(), height = base.getHeight();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b); c.drawColor(Color.BLACK);
        for (View v : w) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            Rect at = new Rect(0, 0, v.getWidth(), v.getHeight());
            if (v != base) {
                if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (p.dimAmount * 255), 0, 0, 0));
                Gravity.apply(p.gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, width, height), p.x, p.y, at);
            }
            c.save(); c.translate(at.left, at.top); v.draw(c); c.restore();
        }
        if (toastShowing()) {
            float d = base.getResources().getDisplayMetrics().density;
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG); text.setColor(Color.WHITE); text.setTextSize(14 * d);
            String t = ShadowToast.getTextOfLatestToast(); float tw = text.measureText(t);
            RectF pill = new RectF((width - tw) / 2 - 16 * d, height - 96 * d, (width + tw) / 2 + 16 * d, height - 60 * d);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(0xE6303030);
            c.drawRoundRect(pill, 18 * d, 18 * d, bg); c.drawText(t, (width - tw) / 2, pill.centerY() - (text.ascent() + text.descent()) / 2, text);
        }
        try (OutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    /** BOOT_COMPLETED to the app's receivers for it, as the system sends it after a start. */
    static void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) { app.sendBroadcast(intent); return; }
        for (ResolveInfo r : receivers) ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, new Intent(intent).setComponent(new ComponentName(app, r.activityInfo.name)));
    }

    /** Home and back again: the top activity is left (user leaving, pause, stop), MS pass, then it restarts and resumes. */
    static void background(long ms) throws InterruptedException {
        if (stack.isEmpty()) throw new IllegalStateException("the app is closed");
        Screen s = stack.get(stack.size() - 1);
        if (s.resumed) s.c.userLeaving();
        leave(s); settle();
        if (ms > 0) pass(ms);
        front(s);
    }
}
