/*
 * A TextView that the user can highlight, drag within an AbsoluteLayout, double-tap and resize,
 * and that draws its text rotated. A down highlights this view, clearing sibling highlights unless
 * MainActivity.isBusy is set, and starts a 200 ms timer whose firing arms dragging for later
 * moves. Releases less than 300 ms apart report a double click, and a release before the timer
 * fires counts as a click. Font type, style and rotation are only stored through setters, and of
 * these only rotation is used here, in onDraw.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.handset.normal.R;

import ui.MainActivity;

public class DragTextView extends TextView {

    /**
     * Flag holder for long press. scheduled is true while the runnable is posted, and pressed
     * turns true when it runs 200 ms after the down.
     */
    private static class LongPressTask implements Runnable {
        boolean pressed = false;
        boolean scheduled = false;

        @Override
        public void run() {
            pressed = true;
        }
    }

    /**
     * 最大字体
     */
    private final int maxTextSize = 272;

    /**
     * 最小字体
     */
    private final int minTextSize = 17;

    private boolean backgroundSet;
    private Paint paint;

    // 长按
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    private Handler handler = new Handler();
    private final LongPressTask longPressTask = new LongPressTask();

    // 点击
    private long lastClickTime;
    private long clickTime;

    // 双击
    private DoubleClickListener doubleClickListener;

    public interface DoubleClickListener {
        public void onDoubleClick(View v);
    }

    private int touchState;
    private int lastTouchState;

    private String fontType;
    private float rotate;
    private int fontStyle;

    public DragTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public DragTextView(Context context) {
        super(context);
        initPaint();
    }

    public DragTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    /**
     * Sets background 0 on every child of the parent, this view included. The parent must be a
     * ViewGroup.
     */
    private void clearBackgrounds() {
        ViewGroup parent = (ViewGroup) getParent();
        int n = parent.getChildCount();
        for (int i = 0; i < n; ++i) {
            View child = parent.getChildAt(i);
            child.setBackgroundResource(0);
        }
    }

    private void startLongPress() {
        // Posts only if nothing is pending, resetting pressed so a stale flag cannot start a drag.
        if (!longPressTask.scheduled) {
            longPressTask.pressed = false;
            handler.postDelayed(longPressTask, 200); //长按检测时间间隔
            longPressTask.scheduled = true;
        }
    }

    public void cancelLongPress() {
        // Removes a pending task and clears pressed, so the next gesture starts unarmed.
        if (longPressTask.scheduled) {
            handler.removeCallbacks(longPressTask);
            longPressTask.scheduled = false;
        }
        longPressTask.pressed = false;
    }

    public boolean isBackgroundSet() {
        return backgroundSet;
    }

    public void increaseTextSize() {
        // Truncates before adding, so 20.7 px becomes 23. The size changes only while the result
        // stays below 272: 268 becomes 271, but 269 and above stay put.
        int newSize = (int) this.getTextSize() + 3;
        if (newSize < maxTextSize) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }
    }

    public void decreaseTextSize() {
        // Truncates after subtracting. 21 px becomes 18, the smallest result this step applies,
        // while 20 px gives 17, which is not above 17, so the size stays at 20.
        int newSize = (int) (this.getTextSize() - 3);
        if (newSize > minTextSize) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        }

        Log.i("DragTextView", this.getTextSize() + "----");
    }


    public int getFontStyle() {
        return fontStyle;
    }

    public String getFontType() {
        return fontType;
    }

    public float getRotate() {
        return rotate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates the canvas by rotate degrees about the view's top-left corner before TextView
        // draws, so the text appears turned by that angle.
        canvas.rotate(rotate);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!MainActivity.isBusy) {
                    clearBackgrounds();
                }
                backgroundSet = true;
                setBackgroundResource(R.drawable.view_background);
                downPoint.set(event.getRawX(), event.getRawY());
                // Stops ancestors from taking over the gesture, so the drag can follow the finger.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                startLongPress();
                touchState = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                lastTouchState = touchState;
                // Raw screen coordinates stay fixed while the view moves, unlike view-relative
                // ones.
                float x = event.getRawX();
                float y = event.getRawY();

                movePoint.set(x, y);
                if (longPressTask.pressed && touchState == 1) {
                    // 移动坐标批量变化值
                    int dx = (int) (movePoint.x - downPoint.x);
                    int dy = (int) (movePoint.y - downPoint.y);
                    int l = getLeft() + dx;
                    int r = getRight() + dx;
                    int t = getTop() + dy;
                    int b = getBottom() + dy;
                    layout(l, t, r, b);

                    // The params keep the new position for the next AbsoluteLayout pass. The
                    // parent must be an AbsoluteLayout, or the cast fails.
                    AbsoluteLayout.LayoutParams cparams = (AbsoluteLayout.LayoutParams) getLayoutParams();
                    cparams.x = l; //android:layout_x
                    cparams.y = t; //android:layout_y

                    // Later deltas are measured from here, so the moves add up step by step.
                    downPoint.set(movePoint);

                }

                break;
            case MotionEvent.ACTION_UP:
                clickTime = System.currentTimeMillis();
                // Releases at 1000 ms and 1250 ms are 250 ms apart and fire the listener, while a
                // 350 ms gap does not.
                if (clickTime - lastClickTime < 300 && doubleClickListener != null) {
                    doubleClickListener.onDoubleClick(this);
                }
                lastClickTime = clickTime;
                // A fired timer means a drag, so ancestors get interception back. Otherwise the
                // tap runs the click listeners through performClick.
                if (longPressTask.pressed) {
                    cancelLongPress();
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    cancelLongPress(); // a tap leaves no long press pending for the next touch
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        // Returning true keeps the rest of the gesture coming here.
        return true;

    }

    @Override
    public void setBackgroundResource(int resid) {
        // Any nonzero resource counts as highlighted, and 0 clears the flag, which is how
        // clearBackgrounds resets sibling views.
        if (resid != 0) {
            backgroundSet = true;
        } else {
            backgroundSet = false;
        }
        super.setBackgroundResource(resid);
    }

    public void setDoubleClickListener(DoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setFontType(String fontType) {
        this.fontType = fontType;
    }

    public void setRotate(float rotate) {
        // Only stores the angle, and onDraw applies it on the next redraw.
        this.rotate = rotate;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Requests a redraw so the new text is drawn with the current rotation.
        this.invalidate();
    }


}
