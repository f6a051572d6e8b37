/*
 * Draws a dimmed overlay with a clear cut-out over one view and lays helper views around that
 * cut-out. show records the target's window position once, builds a MaskView, adds one child per
 * builder component and attaches the mask to the activity's decor view; dismiss detaches it. The
 * mask reads the builder's fields on every layout, draw and touch, and shares the target rectangle
 * with the outer class, so the highlight stays where the target was when show ran, even if the
 * target moves later.
 */
package tool;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A first-run overlay: a mask over the activity with a highlight on the target view, and the
 * builder's components placed beside it. Made by GuideBuilder.createGuide().
 */
public class Guide {

    /**
     * Gravity codes returned by GuideLayout.getGravity; in onLayout any other value leaves the
     * view at the highlight's top-left corner.
     */
    public static final int LEFT = 1, ABOVE = 2, RIGHT = 3, BELOW = 4;

    private final GuideBuilder builder;
    /**
     * Target bounds in window coordinates, set in show and read by MaskView, which converts them
     * to its own coordinates.
     */
    private final RectF target = new RectF();
    private boolean cancelable = true;
    private boolean checkLocation;
    /**
     * Non-null only while the guide is shown; dismiss uses it to tell whether there is anything to
     * remove.
     */
    private MaskView mask;

    Guide(GuideBuilder builder) {
        this.builder = builder;
    }

    /** True lets the back key dismiss the guide; false makes the back key do nothing. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** True waits until the target has been laid out before showing, so the highlight is where it is. */
    public void setCheckLocation(boolean checkLocation) {
        this.checkLocation = checkLocation;
    }

    public void show(final Activity activity) {
        final View view = builder.targetView;
        // A view that has not been laid out reports width 0, so the show is posted to the view's
        // queue and retried until the view has a size; each retry reads the position again.
        if (checkLocation && view.getWidth() == 0) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    show(activity);
                }
            });
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        target.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        mask = new MaskView(activity);
        // Each child is tagged with its component so onLayout can find that view's gravity,
        // offsets and padding.
        for (GuideLayout component : builder.components) {
            View child = component.createView(LayoutInflater.from(activity));
            child.setTag(component);
            mask.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        decor.addView(mask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Taking focus lets the mask receive the back key in dispatchKeyEvent.
        mask.requestFocus();
        if (builder.callback != null) {
            builder.callback.onShown();
        }
    }

    /** Removes the overlay and tells the callback; does nothing when not shown. */
    public void dismiss() {
        if (mask == null) {
            return;
        }
        ((ViewGroup) mask.getParent()).removeView(mask);
        // Clearing the field makes a second dismiss return early, so onDismiss fires once per
        // show.
        mask = null;
        if (builder.callback != null) {
            builder.callback.onDismiss();
        }
    }

    private class MaskView extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF hole = new RectF();
        private final int[] origin = new int[2];

        MaskView(Activity activity) {
            super(activity);
            // FrameLayout skips onDraw by default, so drawing has to be turned on for the mask to
            // appear.
            setWillNotDraw(false);
            setFocusable(true);
            setFocusableInTouchMode(true);
            paint.setColor(Color.argb(builder.alpha, 0, 0, 0));
        }

        /** The target rectangle in this view's coordinates, widened by the padding. */
        private RectF hole(int padding) {
            // Subtracting the mask's own window position turns the stored window rectangle into
            // local coordinates, and a negative inset grows it by padding on every side. The
            // method reuses one RectF, so each call overwrites the previous result.
            getLocationInWindow(origin);
            hole.set(target);
            hole.offset(-origin[0], -origin[1]);
            hole.inset(-padding, -padding);
            return hole;
        }

        /** The highlight is widened by the first component's padding. */
        private int padding() {
            return builder.components.isEmpty() ? 0 : builder.components.get(0).getPadding();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                GuideLayout component = (GuideLayout) child.getTag();
                RectF area = hole(component.getPadding());
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                // e.g. target (100,200)-(300,260), mask origin 0,0 and padding 10 give area
                // (90,190)-(310,270); a 150x40 child with BELOW is placed at x 90, y 270, and with
                // LEFT its right edge sits at x 90 instead.
                float x = area.left, y = area.top;
                switch (component.getGravity()) {
                    case LEFT: x = area.left - w; break;
                    case ABOVE: y = area.top - h; break;
                    case RIGHT: x = area.right; break;
                    case BELOW: y = area.bottom; break;
                }
                // Offsets are added after the gravity position, and the float coordinates are
                // truncated to int.
                int left = (int) x + component.getXOffset(), top = (int) y + component.getYOffset();
                child.layout(left, top, left + w, top + h);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // With EVEN_ODD the rounded rectangle inside the full-size rectangle is covered twice
            // and so stays clear; with overlayTarget the whole mask, target included, is painted.
            if (!builder.overlayTarget) {
                path.addRoundRect(hole(padding()), builder.corner, builder.corner, Path.Direction.CW);
                path.setFillType(Path.FillType.EVEN_ODD);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The dismissal is posted so the mask is not removed from its parent while this touch
            // is still being dispatched to it.
            if (builder.autoDismiss && event.getAction() == MotionEvent.ACTION_DOWN) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }
            // Touches on the target always reach it; on the mask only when outside-touchable.
            boolean onTarget = hole(padding()).contains(event.getX(), event.getY());
            // Returning true stops the touch at the mask, and false lets the decor view offer it
            // to the views underneath.
            return !onTarget && !builder.outsideTouchable;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (cancelable && event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                }
                // The back key is consumed on both down and up, so the activity never receives it
                // while the guide is shown, even when the guide is not cancelable.
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
