/*
 * Draws one bitmap inside an AbsoluteLayout as an element the user can drag and resize, with a
 * selection box and two handles. Image changes and zooming go through refreshImage, which sizes
 * the view from the bitmap times imageScaleX/Y plus handle sizes and padding, lets updateBounds
 * recompute content size and handle centres, and then applyLayout places the view around the
 * shared center point. Touches pick a mode on ACTION_DOWN through hitTest and then move center or
 * change the scales on ACTION_MOVE.
 */
package ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.handset.normal.R;

import ui.MainActivity;
import ui.helper.FirstRunState;

import utils.DensityUtils;

public class ScalableImageView extends View {
    /**
     * Static, so init in any instance overwrites it for every instance with 14sp in pixels; deltaY
     * reads it for type 1.
     */
    private static int textSize = 24;
    /**
     * Gates dragging: ACTION_DOWN posts it with a 100 ms delay, and moving only takes effect after
     * run has set timedOut. posted stops a second post while one is pending and stays true after
     * the run until cancelLongPress clears it.
     */
    private static class LongPressTask implements Runnable {
        boolean timedOut = false;
        boolean posted = false;
        @Override
        public void run() {
            timedOut = true;
        }
    }

    private AbsoluteLayout layout;
    private Bitmap imageBitmap;
    private Point topLeft, topRight, bottomRight, bottomLeft;
    private int contentWidth, contentHeight;
    private int left, top, right, bottom;
    private Drawable rightHandle, bottomHandle;
    private int rightHandleWidth, rightHandleHeight;
    private int bottomHandleWidth, bottomHandleHeight;
    private boolean firstLayout = true;
    private String barcodeType, barcodeNumber;
    private int imageType = 0;
    /**
     * Middle of the content area in parent coordinates; moving shifts it, scaling measures from
     * it, and applyLayout places the view around it.
     */
    private PointF center = new PointF();
    private float degree = 0;
    private boolean showContent=true;
    private float imageScaleX = 1f;
    private float imageScaleY = 1f;
    private Matrix imageMatrix = new Matrix();
    private Point rightHandleCenter = new Point();
    private Point bottomHandleCenter = new Point();
    private Point anchorPoint = new Point();
    private Rect clipRect;
    private Path clipPath = new Path();
    private int dragMode = 0; // 1: moving, 2: scaling x, 3: scaling y
    private int padding = 8;
    private int paintColor = 0xffffffff;
    private int strokeWidth = 2;
    private boolean enabled = true;
    private PointF touchDown = new PointF();
    private PointF touchMove = new PointF();
    private Paint bitmapPaint, selectionPaint, textPaint;
    private int counter = 0;
    /**
     * Lets onMeasure take center from the layout params only once, so later measure passes don't
     * undo a drag.
     */
    private boolean centerPending = true;
    private boolean moved = false;
    /**
     * The selected flag: set by setBackgroundResource with a non-zero id and by every ACTION_DOWN;
     * onDraw draws the box and handles only while it is true.
     */
    private boolean backgroundResourceSet;

    private final LongPressTask longPressTask = new LongPressTask();
    private Handler handler = new Handler();
    /**
     * Element kind from the constructor: 1 makes deltaY subtract textSize, 2 keeps both scales
     * equal while resizing.
     */
    private int type;
    public ScalableImageView(Context context, int type, String barcodeNumber, AbsoluteLayout layout) {
        super(context);
        this.type=type;
        this.barcodeNumber=barcodeNumber;
        this.layout = layout;
        init();
    }

    public ScalableImageView(Context context, AbsoluteLayout layout) {
        this(context, 0,"",  layout);
    }


    /**
     * Clamps to 0.1..4 and rounds to two decimals: 5.3 gives 4.0, 0.05 gives 0.1, and 1.234 gives
     * 1.23 because Math.round(123.4) is 123.
     */
    private float clampScale(float value) {
        final float min = 0.1f;
        final float max = 4f;
        if (value <= min) {
            value = min;
        } else if (value >= max) {
            value = max;
        }
        return Math.round(value * 100f) / 100f;
    }

    private float distance(PointF p1, PointF p2) {
        float x = p2.x - p1.x;
        float y = p2.y - p1.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns 2 when the touch is within the right handle's smaller half-size plus 10 px of its
     * centre, else 3 for the same test on the bottom handle, else 1; a 48x48 handle gives a 34 px
     * radius, and the right handle wins where both areas overlap.
     */
    private int hitTest(float x, float y) {
        PointF p = new PointF(x, y);
        PointF rp = new PointF(rightHandleCenter);
        PointF bp = new PointF(bottomHandleCenter);
        float r1 = distance(p, rp), r2 = distance(p, bp);

        return (r1 < Math.min(rightHandleWidth / 2, rightHandleHeight / 2)
                + 10) ? 2 : (r2 < Math.min(bottomHandleWidth / 2,
                bottomHandleHeight / 2) + 10 ? 3 : 1);
    }

    /**
     * Returns a BitmapDrawable's own bitmap, or renders any other drawable into a new ARGB_8888
     * bitmap, using 50 px for a side it reports as zero or negative; null input or running out of
     * memory yields null.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap result = null;

        if (drawable != null) {
            try {
                if (drawable instanceof BitmapDrawable) {
                    result = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    int width = drawable.getIntrinsicWidth();
                    int height = drawable.getIntrinsicHeight();

                    if (width <= 0)
                        width = 50;
                    if (height <= 0)
                        height = 50;

                    Bitmap bitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(),
                            canvas.getHeight());
                    drawable.draw(canvas);
                    result = bitmap;
                }
            } catch (OutOfMemoryError e) {
                // out of memory, return null
            }
        }

        return result;
    }

    /**
     * Creates AbsoluteLayout params at 0,0 if the view has none, then derives content size and
     * handle centres: a 256x156 box with 48x48 handles gives contentWidth 256 - 16 - 20 = 220,
     * contentHeight 156 - 16 = 140, right handle centre (232, 78) and bottom handle centre (104,
     * 132).
     */
    private void updateBounds(int left, int top, int right, int bottom,
                              float degree) {
        AbsoluteLayout.LayoutParams lpThis = (AbsoluteLayout.LayoutParams) getLayoutParams();
        if (lpThis == null) {
            lpThis = new AbsoluteLayout.LayoutParams(right - left,
                    bottom - top, 0, 0);
            this.setLayoutParams(lpThis);
            lpThis = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        }

        topLeft=new Point(left, top);
        topRight=new Point(right, top);
        bottomRight=new Point(right, bottom);
        bottomLeft=new Point(left, bottom);

        contentWidth = (bottomRight.x - topLeft.x)-(rightHandleWidth/3)-20;
        contentHeight = (bottomRight.y - topLeft.y)-(bottomHandleHeight/3);
        rightHandleCenter = new Point(topRight.x - (rightHandleWidth / 2),
                (bottomRight.y - topRight.y) / 2);
        bottomHandleCenter = new Point((bottomRight.x - (rightHandleWidth)) / 2,
                bottomRight.y - (bottomHandleHeight / 2));
    }

    private float deltaX(PointF p1, PointF p2) {
        return p2.x - p1.x;
    }

    /**
     * For type 1 the text size is subtracted, so the same finger position yields a smaller Y
     * scale: center.y 100, finger y 260 and textSize 42 give 118 instead of 160.
     */
    private float deltaY(PointF p1, PointF p2) {
        return type == 1 ? (p2.y - p1.y - textSize) : (p2.y - p1.y);
    }

    private void init() {
        setDrawingCacheEnabled(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(paintColor);
        bitmapPaint.setStrokeWidth(strokeWidth);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setTextAlign(Paint.Align.CENTER);

        selectionPaint = new Paint();
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 2.0F));
        selectionPaint.setStyle(Paint.Style.STROKE);
        textSize = DensityUtils.spToPx(getContext(), 14.0F);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (rightHandle == null) {
            rightHandle = this.getContext().getResources().getDrawable(
                    R.mipmap.edit_right);
        }
        if (bottomHandle == null) {
            bottomHandle = this.getContext().getResources().getDrawable(
                    R.mipmap.edit_bottom);
        }

        rightHandleWidth = rightHandle.getIntrinsicWidth();
        rightHandleHeight = rightHandle.getIntrinsicHeight();
        bottomHandleWidth = bottomHandle.getIntrinsicWidth();
        bottomHandleHeight = bottomHandle.getIntrinsicHeight();

        clipRect = new Rect();

        refreshImage();
    }

    /**
     * Centres the content box on center and positions the view with layout(), also writing x and y
     * into the layout params that AbsoluteLayout reads when laying out its children; center (300,
     * 200) with a 220x140 box gives left 190, top 130, right 410, bottom 270.
     */
    private void applyLayout() {
        int width = contentWidth;
        int height = contentHeight;
        int left = (int) (center.x - width / 2);
        int top = (int) (center.y - height / 2);
        if (this.left != left || this.top != top) {
            this.left = left;
            this.top = top;


        }
        right=left+width;
        bottom =top +height;

        AbsoluteLayout.LayoutParams lpThis = (AbsoluteLayout.LayoutParams) getLayoutParams();

        if (firstLayout) {
            lpThis.x = 0;
            lpThis.y = 0;
            firstLayout = false;
        }else {
            lpThis.x = left;
            lpThis.y = top;
        }
        // While first_click_barcode is still checked and every other step listed in either group
        // is not, the flag is cleared so this runs once, and the params are placed at 0,120
        // instead.
        if (!FirstRunState.isChecked("first_click_bluetooth")&&
                !FirstRunState.isChecked("first_in")&&
                !FirstRunState.isChecked("first_con_bluetooth")&&
                !FirstRunState.isChecked("first_bluetooth_connected")&&
                !FirstRunState.isChecked("first_connected_back")&&
                !FirstRunState.isChecked("first_setting")&&
                !FirstRunState.isChecked("first_setting_printType")&&
                !FirstRunState.isChecked("first_setting_receipt_width")&&
                !FirstRunState.isChecked("first_setting_back")&&
                !FirstRunState.isChecked("first_click_text")&&
                !FirstRunState.isChecked("first_text")&&
                !FirstRunState.isChecked("first_click_code")&&
                FirstRunState.isChecked("first_click_barcode")
                ||
                !FirstRunState.isChecked("first_setting_label_width")&&
                        !FirstRunState.isChecked("first_setting_label_height")&&
                        !FirstRunState.isChecked("first_setting_label_size")&&
                        !FirstRunState.isChecked("first_setting_label_gap")&&
                        !FirstRunState.isChecked("first_setting_back")&&
                        !FirstRunState.isChecked("first_click_text")&&
                        !FirstRunState.isChecked("first_text")&&
                        !FirstRunState.isChecked("first_click_code")&&
                        FirstRunState.isChecked("first_click_barcode")
                ){
            FirstRunState.clearCheck("first_click_barcode");
            lpThis.x =0;
            lpThis.y= 120;
        }

        layout(left,top, right,bottom);
    }

    /**
     * Does nothing until a bitmap is set. A 200x100 bitmap at scale 1 with 48 px handles and
     * padding 8 gives a 256x156 view, and the matrix shifts the scaled bitmap 8 px in from the
     * top-left corner.
     */
    private void refreshImage() {
        if (imageBitmap != null) {
            int imageWidth = (int) (imageBitmap.getWidth() * this.imageScaleX);
            int imageHeight = (int) (imageBitmap.getHeight() * this.imageScaleY);

            // updateBounds has to run before the params are read below, because it creates them
            // when the view has none.
            this.updateBounds(0, 0, imageWidth + rightHandleWidth + padding,
                    imageHeight + bottomHandleHeight + padding, degree);

            imageMatrix.setScale(this.imageScaleX, this.imageScaleY);
            imageMatrix.postTranslate(padding, padding);

            ViewGroup.LayoutParams lpThis = getLayoutParams();
            lpThis.width = imageWidth + rightHandleWidth + padding;
            lpThis.height = imageHeight + bottomHandleHeight + padding;

            applyLayout();
        }
    }

    /**
     * Calls setBackgroundResource(0) on every child of the parent, this view included; for
     * instances of this class that only clears the selected flag, so just the touched element
     * shows its box afterwards.
     */
    private void clearSiblingBackgrounds() {
        ViewGroup parent=(ViewGroup) this.getParent();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            parent.getChildAt(i).setBackgroundResource(0);
        }
    }

    private void scheduleLongPress() {
        if (!longPressTask.posted) {
            longPressTask.timedOut = false;
            handler.postDelayed(longPressTask,
                    100);
            longPressTask.posted = true;
        }
    }

    /**
     * Removes a pending task and resets both flags, so the next touch starts a fresh 100 ms wait.
     */
    public void cancelLongPress() {
        if (longPressTask.posted) {
            handler.removeCallbacks(longPressTask);
            longPressTask.posted = false;
        }
        longPressTask.timedOut = false;
    }

    public void rotate() {
        degree += 90;
        degree %= 360;
    }

    public void setImage(Bitmap bitmap,int type) {
        this.imageType=type;
        this.setImageBitmap(bitmap);
    }

    /**
     * getScaleX and getScaleY return the image scales, so each call multiplies the current value:
     * 1.0 becomes 1.2 then 1.44, capped at 4.
     */
    public void zoomIn() {
        imageScaleX = clampScale(this.getScaleX() * 1.2f);
        imageScaleY = clampScale(this.getScaleY() * 1.2f);

        refreshImage();
    }

    public void zoomOut() {
        imageScaleX = clampScale(this.getScaleX() * 0.8f);
        imageScaleY = clampScale(this.getScaleY() * 0.8f);

        refreshImage();
    }

    public boolean isShowContent() {
        return showContent;
    }

    public String getBarcodeNumber() {
        return barcodeNumber;
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public float getDegree() {
        return degree;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public boolean isBackgroundResourceSet() {
        return this.backgroundResourceSet;
    }

    public int getBottomEdge() {
        return bottom;
    }

    public int getRightEdge() {
        return right;
    }

    @Override
    public float getScaleX() {
        return imageScaleX;
    }

    @Override
    public float getScaleY() {
        return imageScaleY;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public int getType() {
        return type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (imageBitmap == null)
            return;

        canvas.drawBitmap(imageBitmap, imageMatrix, bitmapPaint);
        // getClipBounds fills clipRect and is true when it is non-empty. Handles are drawn at two
        // thirds of their intrinsic size, the right one shifted 40 px left and up from its centre,
        // the bottom one 10 px right and 20 px up.
        if (canvas.getClipBounds(clipRect) && this.backgroundResourceSet) {
            selectionPaint.setColor(this.getResources().getColor(
                    R.color.colorPrimary));
            canvas.drawRect(clipRect, selectionPaint);
            rightHandle.setBounds(
                    rightHandleCenter.x - (rightHandleWidth / 3)-40,
                    rightHandleCenter.y - rightHandleHeight / 3-40,
                    rightHandleCenter.x + rightHandleWidth / 3-40,
                    rightHandleCenter.y + rightHandleHeight / 3-40);
            rightHandle.draw(canvas);

            bottomHandle.setBounds(bottomHandleCenter.x
                            - (bottomHandleWidth / 3)+10,
                    (bottomHandleCenter.y) - bottomHandleWidth / 3-20,
                    bottomHandleCenter.x + (bottomHandleWidth / 3)+10,
                    (bottomHandleCenter.y) + bottomHandleWidth / 3-20);
            bottomHandle.draw(canvas);

        } else {
            selectionPaint.setColor(Color.TRANSPARENT);
            canvas.drawRect(clipRect, selectionPaint);
        }
        applyLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without layout params the center is the parent's middle; otherwise, on the first measure
        // only, it is the params' position plus half their size, so x 40 and width 256 give
        // center.x 168.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();

            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
            if (lp == null) {

                center.set(parentWidth / 2, parentHeight / 2);
            } else {
                if (centerPending) {
                    center.set(lp.x + lp.width / 2, lp.y + lp.height / 2);
                    centerPending = false;
                }
            }
        }
    }

    private float startX,startY;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When MainActivity.isBusy is false, all siblings are deselected and the parent
                // may not intercept the gesture; otherwise the parent may intercept. Either way
                // this view ends up selected.
                if (!MainActivity.isBusy) {
                    clearSiblingBackgrounds();
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    this.setBackgroundResource(R.drawable.view_background);
                }
                backgroundResourceSet = true;
                float x = ev.getX();
                float y = ev.getY();
                // Touch points are kept in parent coordinates, because the view itself moves
                // during a drag and local coordinates would shift with it.
                touchDown.set(left + x, top + y);
                scheduleLongPress();
                dragMode = hitTest(x, y);
                break;

            case MotionEvent.ACTION_MOVE:

                moved = true;
                startX = ev.getX();
                startY= ev.getY();
                touchMove.set(startX+left,startY+top);

                // Moving only starts once the 100 ms task has run, so a quick tap doesn't nudge
                // the element; center shifts by the step since the previous event.
                if (longPressTask.timedOut) {
                    if(dragMode==1){
                        center.x += (touchMove.x - touchDown.x);
                        center.y += (touchMove.y - touchDown.y);
                        applyLayout();}
                }
                // Scaling applies at once: the X scale is the horizontal distance from center to
                // the finger over half the bitmap width, so 120 px with a 200 px bitmap gives 1.2.
                // Type 2 copies it to keep the aspect ratio.
                if (dragMode == 2) {
                    int width = imageBitmap.getWidth() / 2;
                    imageScaleX = clampScale(deltaX(center, touchMove) / width);
                    if(type==2){
                        imageScaleY=imageScaleX;
                    }
                    refreshImage();
                } else if (dragMode == 3) {
                    int height = imageBitmap.getHeight() / 2;
                    imageScaleY = clampScale(deltaY(center, touchMove) / height);
                    if(type==2){
                        imageScaleX=imageScaleY;
                    }
                    refreshImage();

                }


                // The next move measures from here, so moves add up step by step instead of from
                // the first touch.
                touchDown.set(touchMove);
                break;

            case MotionEvent.ACTION_UP:

                clickTime = System.currentTimeMillis();

                // Two ACTION_UP events less than 300 ms apart count as a double click; the time is
                // stored on every release, drags included.
                if (clickTime - previousClickTime < 300) {
                    if (doubleClickListener != null) {
                        doubleClickListener.onDoubleClick(this);
                    }
                }
                previousClickTime = clickTime;
                dragMode = 0;
                // After a long press the gesture ends and the parent may intercept again; a
                // shorter touch counts as a click through performClick.
                if (longPressTask.timedOut) {

                    cancelLongPress();
                    getParent().requestDisallowInterceptTouchEvent(false);
                }else {
                    cancelLongPress(); // a tap leaves no long press pending for the next touch
                    this.performClick();
                }
                break;

            default:
                cancelLongPress();
                getParent().requestDisallowInterceptTouchEvent(false);
        }


        return true;
    }

    private long clickTime,previousClickTime;
    /**
     * Does not call the superclass, so no background drawable is applied; the id only switches the
     * selected flag and redraws.
     */
    @Override
    public void setBackgroundResource(int resid) {

        if (resid != 0) {
            backgroundResourceSet = true;
        } else {
            backgroundResourceSet = false;
        }
        invalidate();
    }

    public void setBarcodeNumber(String barcodeNumber) {
        this.barcodeNumber = barcodeNumber;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    private DoubleClickListener doubleClickListener;

    public void setDoubleClickListener(DoubleClickListener listener) {
        doubleClickListener = listener;
    }

    /**
     * Recycles the previous bitmap before swapping in the new one, so a bitmap obtained from
     * getImageBitmap must not be used after it has been replaced.
     */
    public void setImageBitmap(Bitmap image) {
        if (this.imageBitmap != null)
            this.imageBitmap.recycle();
        this.imageBitmap = image;
        refreshImage();
    }

    public void setImageDrawable(Drawable drawable) {
        this.imageBitmap = toBitmap(drawable);
        refreshImage();
    }

    public void setImageResource(int id) {
        Drawable drawable = this.getContext().getResources().getDrawable(id);
        setImageDrawable(drawable);
    }

    public void setLayout(AbsoluteLayout layout) {
        this.layout = layout;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    /**
     * Stores the scale and redraws only; the view's size and the matrix wait for the next
     * refreshImage.
     */
    @Override
    public void setScaleX(float scaleX) {
        this.imageScaleX = scaleX;
        invalidate();
    }

    @Override
    public void setScaleY(float scaleY) {

        this.imageScaleY = scaleY;
        invalidate();
    }


    public void setShowContent(boolean showContent) {
        this.showContent = showContent;
    }

    public static interface DoubleClickListener {
        void onDoubleClick(View v);
    }

}
