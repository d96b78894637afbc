package run;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.host.HostRunner;

/**
 * The start runner: with the host's part done by HostRunner (the stand-in backend, the key
 * store), it launches the
 * manifest's launcher activity under Robolectric as the launcher would, runs the main looper,
 * follows the activities the app starts, prints each screen it reaches (activity class and visible
 * texts) and writes a PNG of the last one to target/last-screen.png.
 * With -Dstart.code=XXXXXXXX it types that access code on the access-code screen and verifies it.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity current = follow(launcherIntent());
        String code = System.getProperty("start.code", "");
        if (!code.isEmpty() && current != null) {
            if (current.findViewById(current.getResources().getIdentifier("tokens", "id", current.getPackageName())) == null) {
                current = tapOnlyButton(current);
            }
            current = typeAccessCode(current, code);
        }
        if (current != null) {
            writePng(current, "target/last-screen.png");
        }
    }

    /** The intent the launcher sends: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        String name = found.get(0).activityInfo.name;
        return launch.setClassName(RuntimeEnvironment.getApplication(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Taps the screen's one visible button (e.g. the intro's "Get started") and follows on. */
    public static Activity tapOnlyButton(Activity screen) throws Exception {
        List<View> buttons = new ArrayList<>();
        buttons(screen.getWindow().getDecorView(), buttons);
        if (buttons.size() != 1) return screen;
        buttons.get(0).performClick();
        Intent next = settle(screen);
        return next == null ? screen : follow(next);
    }

    static void buttons(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.Button) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) buttons(group.getChildAt(i), found);
        }
    }

    /** Starts the intent's activity and every activity it leads to, printing each screen. */
    public static Activity follow(Intent intent) throws Exception {
        Activity last = null;
        for (int steps = 0; intent != null && steps < 12; steps++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            last = controller.get();
            intent = settle(last);
        }
        return last;
    }

    /** Runs the main looper a while and returns the next activity the app started, if any. */
    public static Intent settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
            if (next == null) next = Shadows.shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                print(activity);
                return next;
            }
            Thread.sleep(20);
        }
        print(activity);
        return null;
    }

    public static Activity typeAccessCode(Activity screen, String code) throws Exception {
        ViewGroup tokens = screen.findViewById(screen.getResources().getIdentifier("tokens", "id", screen.getPackageName()));
        for (int i = 0; i < tokens.getChildCount() && i < code.length(); i++) {
            ((TextView) tokens.getChildAt(i)).setText(String.valueOf(code.charAt(i)));
        }
        screen.getClass().getMethod("onVerifyAccessCode", View.class).invoke(screen, tokens);
        Intent next = settle(screen);
        return next == null ? screen : follow(next);
    }

    static void print(Activity activity) {
        System.out.println("SCREEN " + activity.getClass().getName() + " " + texts(activity));
    }

    /** The visible texts of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public static void writePng(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG " + path + " " + w + "x" + h);
    }
}
