/*
 * Draws one black shape — a horizontal line, a rectangle outline or an oval outline — sized from
 * constructor arguments, and lets the user drag it within an AbsoluteLayout. onMeasure sizes the
 * view from the same values plus a 10 px margin on each side. onDraw picks the shape: a positive
 * lineLength wins, and otherwise shapeType 101 gives a rectangle and 102 an oval. A touch down
 * highlights the view and clears every sibling's background. A 200 ms long press arms dragging,
 * and a release before then counts as a click.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.handset.normal.R;

public class DrawView extends View{

    private static class LongPressTask implements Runnable {
        boolean pressed = false;
        boolean scheduled = false;

        @Override
        public void run() {
            pressed = true;
        }
    }

    /**
     * A value of -1 means not set; lineLength, width and height take part only when positive.
     */
    private int lineLength = -1;

    private int width = -1;

    private int height = -1;

    private int strokeWidth = 2;

    private int shapeType;
  	// \u957F\u6309

    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    private Handler handler = new Handler();
    private final LongPressTask longPressTask = new LongPressTask();

    private int touchState;
    private int lastTouchState;

    /**
     * Line form: width and height stay -1, so only the line branch can draw.
     */
    public DrawView(Context context, int length, int strokeWidth) {
        super(context);

        lineLength = length;
        this.strokeWidth = strokeWidth;
    }

    /**
     * Shape form: lineWidth becomes the stroke width.
     */
    public DrawView(Context context, int shapeType, int height, int width,
                    int lineWidth) {
        super(context);

        this.shapeType = shapeType;
        this.height = height;
        this.width = width;
        strokeWidth = lineWidth;
    }

    private void clearBackgrounds() {
        ViewGroup parent = (ViewGroup) getParent();
        int n = parent.getChildCount();
        for (int i = 0; i < n; ++i) {
            View child = parent.getChildAt(i);
            child.setBackgroundResource(0);
        }
    }

    private void startLongPress() {
        if (!longPressTask.scheduled) {
            longPressTask.pressed = false;
            handler.postDelayed(longPressTask, 200); //\u957F\u6309\u68C0\u6D4B\u65F6\u95F4\u95F4\u9694
            longPressTask.scheduled = true;
        }
    }

    public void cancelLongPress() {
        if (longPressTask.scheduled) {
            handler.removeCallbacks(longPressTask);
            longPressTask.scheduled = false;
        }

        longPressTask.pressed = false;
    }

    /**
     * Leaves all sizes at -1, so the view measures 0 by 0 and draws nothing.
     */
    public DrawView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        if (strokeWidth != 0) {
            paint.setStrokeWidth(strokeWidth);
        }
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        if (lineLength > 0) {
            // The line lies at y=20 and starts at x=10: a length of 100 runs from x=10 to x=110
            // inside a 120 by 40 view.
            canvas.drawLine(10, 20, 10 + lineLength, 20, paint);
        } else if (height > 0 && width > 0 && shapeType == 101) {
            paint.setStyle(Style.STROKE);
            // Inset 10 px: width 50 and height 30 give the rectangle (10,10) to (60,40) inside a
            // 70 by 50 view.
            canvas.drawRect(10, 10, 10 + width, height + 10, paint);
        } else if (height > 0 && width > 0 && shapeType == 102) {
            paint.setStyle(Style.STROKE);
            // The oval fills the same inset box that the rectangle branch uses.
            RectF r = new RectF(10, 10, 10 + width, height + 10);
            canvas.drawOval(r, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The measure specs are ignored, so the size comes only from the constructor values.
        int desiredWidth = 0;
        int desiredHeight = 0;
        if (lineLength > 0) {
            desiredWidth = 20 + lineLength;
            desiredHeight = 40;
        } else if (height > 0 && width > 0) {
            desiredWidth = 20 + width;
            desiredHeight = 20 + height;
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears every sibling's background unconditionally, then highlights this view.
                clearBackgrounds();
                setBackgroundResource(R.drawable.view_background);
                downPoint.set(event.getRawX(), event.getRawY());
                // Stops ancestors from taking over the gesture so the drag can follow the finger.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                startLongPress();
                touchState = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                lastTouchState = touchState;
                float x = event.getRawX();
                float y = event.getRawY();

                movePoint.set(x, y);
                if (longPressTask.pressed && touchState == 1) {
                    // \u79FB\u52A8\u5750\u6807\u6279\u91CF\u53D8\u5316\u503C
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

                    downPoint.set(movePoint);

                }

                break;
            case MotionEvent.ACTION_UP:
                // A fired timer means a drag, so ancestors get interception back. Otherwise the
                // tap runs performClick.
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

}
