/*
 * Launches the app under Robolectric and follows it screen by screen. start binds the printer
 * service and builds the launcher activity. It then runs the main looper, and builds whatever
 * activity that one started next, and so on. The test draws every activity it reached, plus a
 * dialog if one is showing, into PNG files. The qualifiers fix the screen: 360 dp at xhdpi, which
 * is 2 px per dp, gives 720 px of width on every run.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.gprinter.service.GpPrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would: the launcher activity of the manifest under the app's Application, the
 * print service bound, the main looper running; follows each activity the app starts and draws every screen
 * it reaches to target/screens/. Run only by the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Brings the app up and returns the activities it reached, launcher first. */
    public static Activity[] start(int max) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, GpPrintService.class);
        GpPrintService print = Robolectric.setupService(GpPrintService.class);
        // bindService with this intent is answered with the real service's binder, so the app's
        // connection gets a working print service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(app, GpPrintService.class), print.onBind(service));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Unused slots stay null, and callers stop at the first null.
        Activity[] reached = new Activity[max];
        // Stops after max screens, or when an activity started nothing.
        for (int n = 0; n < max && intent != null; n++) {
            System.out.println("started: " + intent);
            if (intent.getComponent() == null) { // not one of the app's screens (a system picker, a web page...)
                break;
            }
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, resume and makes the window visible, so the views are laid
            // out and can be drawn.
            reached[n] = Robolectric.buildActivity(c, intent).setup().get();
            for (int i = 0; i < 30; i++) { // lets timers, the service binding and background tasks finish
                // 30 rounds of 200 ms advance the looper by 6 seconds of app time. The short real
                // sleeps give background threads time to post back.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(20);
            }
            // getNextStartedActivity takes the intent off the shadow's queue; null ends the walk.
            intent = shadowOf(reached[n]).getNextStartedActivity();
        }
        return reached;
    }

    @Test
    public void startTheApp() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // Follows at most four screens.
        Activity[] reached = start(4);
        for (int n = 0; n < reached.length && reached[n] != null; n++) {
            draw(reached[n].getWindow().getDecorView(), new File(dir, (n + 1) + "-" + reached[n].getClass().getSimpleName() + ".png"));
        }
        Dialog dialog = ShadowDialog.getLatestDialog(); // a dialog is a window of its own
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), new File(dir, "dialog.png"));
        }
    }

    private static void draw(View decor, File png) throws Exception {
        // The decor must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
