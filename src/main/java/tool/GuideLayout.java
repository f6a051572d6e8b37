/*
 * An implementation supplies one helper view and its placement; Guide calls createView once per
 * show, then reads gravity, offsets and padding on every layout pass.
 */
package tool;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A view shown beside the highlighted target of a Guide.
 */
public interface GuideLayout {

    View createView(LayoutInflater inflater);

    /**
     * Where the view goes: Guide.LEFT, ABOVE, RIGHT or BELOW the target; any other value puts it
     * over the target.
     */
    int getGravity();

    /** Pixels added to the view's x position. */
    int getXOffset();

    /** Pixels added to the view's y position. */
    int getYOffset();

    /** Pixels of space added around the target in the highlight (negative shrinks it). */
    int getPadding();
}
