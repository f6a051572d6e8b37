/*
 * Robolectric smoke tests that bring screens up through their full lifecycle and check a few of
 * their controls, start every activity declared in the manifest, inflate every layout file in the
 * app's own resource folder, and open the bundled template and image assets. The tests share
 * nothing except the application object from RuntimeEnvironment. Screens that bind to the print
 * service are given a real service binder before they start.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.ListView;

import static org.robolectric.Shadows.shadowOf;

import com.dd.plist.NSDictionary;
import com.gprinter.service.GpPrintService;
import com.dd.plist.PropertyListParser;
import com.handset.normal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import ui.view.deliveryIndexActivity;

/** Each screen in the build sets up with its layout; every layout inflates; the assets the jobs read are there. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs create, start, postCreate, resume and visible, then returns the instance, so any
     * exception thrown in those callbacks fails the calling test.
     */
    private static <T extends Activity> T setup(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    @Test
    public void screensInTheBuildShowTheirControls() {
        Context app = RuntimeEnvironment.getApplication();
        BarTypeActivity barType = setup(BarTypeActivity.class, new Intent(app, BarTypeActivity.class));
        assertNotNull(barType.findViewById(R.id.back));
        // The list adapter must hold exactly 7 rows, so adding or removing a bar type means
        // changing this number.
        assertEquals(7, ((ListView) barType.findViewById(R.id.list)).getAdapter().getCount());

        DeliveryActivity delivery = setup(DeliveryActivity.class, new Intent(app, DeliveryActivity.class));
        // The item count is pinned at 6 after setup; the adapter must already be filled by the end
        // of resume.
        assertEquals(6, ((RecyclerView) delivery.findViewById(R.id.delivery)).getAdapter().getItemCount());

        assertNotNull(setup(ShapeAppActivity.class, new Intent(app, ShapeAppActivity.class)).findViewById(R.id.iv_share_url));
        assertNotNull(setup(ShoppingMallActivity.class, new Intent(app, ShoppingMallActivity.class)).findViewById(R.id.wv_shop));
        // This screen reads an "Index" extra, so the test always supplies one before setup.
        Intent index = new Intent(app, deliveryIndexActivity.class).putExtra("Index", "https://sf.example/");
        assertNotNull(setup(deliveryIndexActivity.class, index).findViewById(R.id.index_web));
    }

    @Test
    public void everyScreenOfTheManifestSetsUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registers the binder of a real GpPrintService for this intent, so a screen that binds to
        // the service during setup receives a connection with a working binder.
        Intent bind = new Intent(app, GpPrintService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, GpPrintService.class), Robolectric.setupService(GpPrintService.class).onBind(bind));
        // GET_ACTIVITIES lists every activity declared in the manifest, and info.name is the fully
        // qualified class name that Class.forName below needs.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.equals("ui.TemplatePreviewActivity") || info.name.equals("ui.ModelActivity")) {
                continue; // started only with a template's extras: the template tests start them
            }
            // Every screen gets the same "Index" extra so that screens reading it find a value;
            // screens that don't read it ignore it.
            Intent intent = new Intent().setClassName(app, info.name).putExtra("Index", "https://sf.example/");
            Activity activity = setup(Class.forName(info.name).asSubclass(Activity.class), intent);
            // info.name is the failure message, so a failing run names the screen; the content
            // root exists once the window's decor has been built.
            assertNotNull(info.name, activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        // AppCompat widgets refuse to inflate without an AppCompat theme, so the inflater is built
        // on a context themed with AppTheme_Compat.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_Compat);
        LayoutInflater inflater = LayoutInflater.from(themed);
        // The path is relative to the working directory, which is the module folder under Gradle;
        // if the folder is missing, list() returns null and the loop throws.
        for (String file : new File("src/main/res/layout").list()) { // the app's own, not the libraries'
            // For example, "activity_main.xml" becomes "activity_main", which must match a static
            // R.layout field; a file with no matching field throws NoSuchFieldException.
            String name = file.replace(".xml", "");
            assertNotNull(name, inflater.inflate(R.layout.class.getField(name).getInt(null), null));
        }
    }

    @Test
    public void assetsTheJobsReadAreShipped() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The root of the template plist must be a dictionary, or the cast fails.
        NSDictionary template = (NSDictionary) PropertyListParser.parse(assets.open("DefaultTem/20mmx10mm默认标签@1.plist"));
        NSDictionary size = (NSDictionary) ((NSDictionary) template.objectForKey("OptionalCommand")).objectForKey("Size");
        // Comparing string forms accepts the values whether the plist stores them as strings or as
        // numbers.
        assertEquals("TSC", template.objectForKey("Type").toString());
        assertEquals("20", size.objectForKey("width").toString());
        assertEquals("10", size.objectForKey("height").toString());
        // decodeStream returns null when the bytes are not a decodable image, which fails the
        // assertion.
        assertNotNull(BitmapFactory.decodeStream(assets.open("DefaultTem/20mmx10mm默认标签@1.png")));
        // Only the first entry of the folder listing is checked; an empty folder throws
        // ArrayIndexOutOfBoundsException here.
        String icon = "Washing/" + assets.list("Washing")[0];
        assertNotNull(icon, BitmapFactory.decodeStream(assets.open(icon)));
    }
}
