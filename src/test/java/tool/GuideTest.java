package tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuideTest {

    private final StringBuilder events = new StringBuilder();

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
                .addComponent(new GuideLayout() {
                    public View createView(LayoutInflater inflater) {
                        return new TextView(inflater.getContext());
                    }
                    public int getGravity() { return Guide.BELOW; }
                    public int getXOffset() { return 0; }
                    public int getYOffset() { return 0; }
                    public int getPadding() { return 0; }
                }).createGuide();
    }

    @Test
    public void overlayCoversTheActivityUntilBackDismissesIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View target = new View(activity);
        activity.setContentView(new FrameLayout(activity));
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(target, 100, 50);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int before = decor.getChildCount();

        Guide guide = guideOn(activity, target);
        guide.show(activity);
        assertEquals(before + 1, decor.getChildCount());
        View mask = decor.getChildAt(before);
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
        assertTrue(mask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(events.toString().contains("dismissed"));
        guide.dismiss();
        guide.dismiss();
        assertEquals("shown dismissed", events.toString());
    }
}
