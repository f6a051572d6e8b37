/*
 * A table that the user can highlight, drag inside an AbsoluteLayout and double-tap, and that
 * resizes the text of a shared list of TextViews. A touch down highlights it, clearing sibling
 * highlights unless MainActivity.isBusy is set, and starts a 200 ms timer. Once that timer fires,
 * later moves shift the table by the finger's travel. On release, two releases less than 200 ms
 * apart report a double click, and a release before the timer fires counts as a click.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.handset.normal.R;

import java.util.ArrayList;
import java.util.List;

import ui.MainActivity;

public class DragTable extends TableLayout {

	/**
	 * Flag holder for long press. scheduled is true while the runnable is posted, and pressed
	 * becomes true when the handler runs it 200 ms after the touch down.
	 */
	private static class LongPressTask implements Runnable {
        boolean pressed = false;
        boolean scheduled = false;

        @Override
        public void run() {
            pressed = true;
        }
    }

    private Paint paint;
 
    private boolean backgroundSet;
    private Context context;
    // 长按
    private long startTime = 0;
    private boolean intercepting = true;  //\u662F\u5426\u62E6\u622A\u4E8B\u4EF6
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();
    private Handler handler = new Handler();
    private final LongPressTask longPressTask = new LongPressTask();

    // \u70B9\u51FB
    private long lastClickTime;
    private long clickTime;

    //\u65CB\u8F6C
    private float rotation;

    private int touchState;
    private int lastTouchState;

    // \u53CC\u51FB
    private DoubleClickListener doubleClickListener;
    public interface DoubleClickListener {  
        public void onDoubleClick(View v);  
    }

    /**
     * Static, so every DragTable shares one list, and setTextClick on any instance replaces it for
     * all of them.
     */
    private static List<TextView> textViews = new ArrayList<TextView>();

    public DragTable(Context context) {
		super(context);
		this.context = context;
		initPaint();
	}

	public DragTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
 		paint.setStyle(Paint.Style.FILL);
 		paint.setAntiAlias(true);
	}

	/**
	 * Sets background 0 on every child of the parent, this table included. The parent must be a
	 * ViewGroup for the cast to succeed.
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
        // Posts only if nothing is pending. pressed is reset first so that a flag left from an
        // earlier gesture cannot start a drag.
        if (!longPressTask.scheduled) {
            longPressTask.pressed = false;
            handler.postDelayed(longPressTask, 200); //\u957F\u6309\u68C0\u6D4B\u65F6\u95F4\u95F4\u9694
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
    
    /**
     * Grows every shared TextView by 3 px with no upper bound, so 20 px becomes 23 px.
     */
    public void increaseTextSize(){
    	for(int i = 0; i <textViews.size(); i++){
    		textViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, textViews.get(i).getTextSize()+3);
    	}
    }

    public void decreaseTextSize(){
    	for(int i = 0; i <textViews.size(); i++){
    		textViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, textViews.get(i).getTextSize()-3);
    	}
    }
    
    public boolean isBackgroundSet() {
        return backgroundSet;
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	  
	public int getSize() {
		// Rounds the first shared TextView's pixel size. The list must hold at least one view, or
		// get throws.
		return Math.round(textViews.get(0).getTextSize());
	}

	public List<MainActivity.DataItem> getList() {
		// Builds one DataItem per shared TextView, passing its position in the list and its
		// trimmed text.
		List<MainActivity.DataItem> data = new ArrayList<MainActivity.DataItem>();
		for(int i = 0 ; i < textViews.size() ; i ++){
			data.add(new MainActivity.DataItem(i, textViews.get(i).getText().toString().trim()));
		}
		return data;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Rotates the canvas by rotation degrees about the view's top-left corner before the table
		// draws.
		canvas.rotate(rotation);
		super.onDraw(canvas);
	}


  @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // intercepting starts true and nothing here changes it, so every gesture over the table
        // reaches its own onTouchEvent and none reaches its children.
        return intercepting;
    }
  
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	if(!MainActivity.isBusy){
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
	    	// Raw screen coordinates are used because the view itself moves, which would shift
	    	// view-relative coordinates after each layout call.
	    	float x = event.getRawX();
			float y = event.getRawY();
			movePoint.set(x, y);
			if (longPressTask.pressed && touchState == 1) {
				// \u79FB\u52A8\u5750\u6807\u6279\u91CF\u53D8\u5316\u503C
				int dx = (int) (movePoint.x - downPoint.x);
				int dy = (int) (movePoint.y - downPoint.y);
				// A down at (100,200) and a move to (115,190) give dx=15 and dy=-10, so a table at
				// left 40, top 60 moves to left 55, top 50.
				int l = getLeft() + dx;
				int r = getRight() + dx;
				int t = getTop() + dy;
				int b = getBottom() + dy;
				layout(l, t, r, b);
				
				// layout moves the table at once. Storing the new position in the params lets a
				// later AbsoluteLayout pass place it there too. The parent must be an
				// AbsoluteLayout, or the cast fails.
				AbsoluteLayout.LayoutParams cparams = (AbsoluteLayout.LayoutParams) getLayoutParams();
				cparams.x = l; //android:layout_x
				cparams.y = t; //android:layout_y
				
				// The next delta is measured from this point, so the moves add up step by step.
				downPoint.set(movePoint);
            }
	    	break;
	    case MotionEvent.ACTION_UP:
	        clickTime=System.currentTimeMillis();  
	        // The gap is measured between consecutive releases: releases at 1000 ms and 1150 ms
	        // fire the listener, while 1000 ms and 1250 ms do not.
	        if (clickTime-lastClickTime<200 && doubleClickListener!=null) {
	            doubleClickListener.onDoubleClick(this);
	        }  
	        lastClickTime=clickTime;
	        // If the timer fired, the touch was a drag, and ancestors get interception back.
	        // Otherwise the touch was a tap, and performClick runs the click listeners.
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
		
		// Returning true for every action keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public void setBackgroundResource(int resid) {
		// Tracks whether a highlight is shown. Any nonzero resource counts as shown and 0 clears
		// it, which is how clearBackgrounds resets this flag on sibling tables.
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

	public void setTextClick(List<TextView> textViews){
		DragTable.textViews = textViews;
	}
}
