/*
 * A LinearLayout that passes touch events to its children only while setFocus(true) is in effect.
 * focused starts false, so touches are ignored until the flag is set.
 */
package ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MLinearLayout extends LinearLayout {

	private boolean focused;
	
	public MLinearLayout(Context context) {
		super(context);
	}

	
	public MLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public MLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// touch events reach the children only while focused
		if (!focused) {
			// Returning false for the down event tells the parent this layout takes none of the
			// rest of the gesture.
			return false;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public void setFocus(boolean b) {
		this.focused = b;
	} 
}
