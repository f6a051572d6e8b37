/*
 * Tests the guide overlay that GuideBuilder creates. Showing a guide on an activity adds one mask
 * view to the window's decor view. The back key then either removes the mask or is swallowed,
 * depending on setCancelable. Both tests build the guide through guideOn, whose callback writes
 * into events, so the order and number of onShown and onDismiss calls can be checked as one
 * string.
 */
package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.handset.normal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ui.helper.FirstRunState;
import ui.helper.ImageGuideView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
public class GuideTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty log.
     * A second dismissal would show up as a repeated "dismissed".
     */
    private final StringBuilder events = new StringBuilder();

    /**
     * Builds the guide for target but does not show it. The callback is the only way the tests
     * observe show and dismiss, and it reports them through events.
     */
    private Guide guideOn(Activity activity, View target) {
        return new GuideBuilder().setTargetView(target).setAlpha(200).setCorner(20)
                .setCallback(new GuideBuilder.GuideCallback() {
                    @Override
                    public void onShown() {
                        events.append("shown ");
                    }

                    @Override
                    public void onDismiss() {
                        events.append("dismissed");
                    }
                })
                .addComponent(new ImageGuideView()).createGuide();
    }

    @Test
    public void overlayCoversTheActivityUntilBackDismissesIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View target = new View(activity);
        activity.setContentView(new FrameLayout(activity));
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(target, new FrameLayout.LayoutParams(100, 50, Gravity.END));
        FirstRunState.guideText = "Please tap here"; // the first step's text, on a button at the top right
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Counting the decor's children before showing lets the test find the mask as the one new
        // child, at index before, and later check that it is gone.
        int before = decor.getChildCount();

        Guide guide = guideOn(activity, target);
        // Drains the main looper so the target is laid out and has its position before the guide
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        guide.show(activity);
        assertEquals(before + 1, decor.getChildCount());
        View mask = decor.getChildAt(before);
        // A second drain lays out the mask and its text; without it the text width would still be
        // zero and the check below would fail.
        shadowOf(Looper.getMainLooper()).idle();
        View text = mask.findViewById(R.id.first_title);
        // The text's right edge in mask coordinates is its parent's left plus its own right. With
        // the parent at 300 and the text's right at 250, right is 550 and must not exceed the mask
        // width.
        int right = ((View) text.getParent()).getLeft() + text.getRight();
        assertTrue(right + " > " + mask.getWidth(), text.getWidth() > 0 && right <= mask.getWidth());
        // Only ACTION_UP is sent. For a cancelable guide that alone dismisses, removing the mask
        // and firing onDismiss.
        mask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(before, decor.getChildCount());
        assertEquals("shown dismissed", events.toString());
    }

    @Test
    public void notCancelableGuideSwallowsBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View target = new View(activity);
        activity.setContentView(target);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        Guide guide = guideOn(activity, target);
        guide.setCancelable(false);
        guide.show(activity);
        View mask = decor.getChildAt(decor.getChildCount() - 1);
        // dispatchKeyEvent returns true, so the not-cancelable guide consumes back, yet it fires
        // no onDismiss.
        assertTrue(mask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(events.toString().contains("dismissed"));
        // Two calls check that a repeated dismiss fires onDismiss only once: the log must hold a
        // single "dismissed".
        guide.dismiss();
        guide.dismiss();
        assertEquals("shown dismissed", events.toString());
    }
}
