/*
 * Collects the settings for a Guide in package-private fields that Guide reads directly, through
 * fluent setters that return this. createGuide passes the builder itself, not a copy, so setter
 * calls made after createGuide still change how the guide shows, draws and handles touches.
 */
package tool;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up a Guide: the target view to highlight, the mask, and the views shown beside it.
 */
public class GuideBuilder {

    public interface GuideCallback {
        void onShown();

        void onDismiss();
    }

    View targetView;
    /**
     * The mask opacity defaults to 150 of 255; it is applied once, when the mask view is built.
     */
    int alpha = 150;
    int corner;
    boolean overlayTarget;
    boolean outsideTouchable;
    boolean autoDismiss;
    GuideCallback callback;
    /**
     * Components keep insertion order, which is also the mask's child order; the first one's
     * padding sizes the drawn hole and the area where touches pass through.
     */
    final List<GuideLayout> components = new ArrayList<>();

    public GuideBuilder setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    /** Opacity of the mask, 0 (clear) to 255 (black). */
    public GuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    /** Corner radius in pixels of the highlight around the target. */
    public GuideBuilder setCorner(int corner) {
        this.corner = corner;
        return this;
    }

    /** True covers the target with the mask too; false leaves a clear hole over it. */
    public GuideBuilder setOverlayTarget(boolean overlayTarget) {
        this.overlayTarget = overlayTarget;
        return this;
    }

    /** True lets touches on the mask reach the views under it. */
    public GuideBuilder setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    /** True dismisses the guide at the first touch. */
    public GuideBuilder setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public GuideBuilder setCallback(GuideCallback callback) {
        this.callback = callback;
        return this;
    }

    public GuideBuilder addComponent(GuideLayout component) {
        components.add(component);
        return this;
    }

    /**
     * targetView has to be set before show is called, because show reads its size and position.
     */
    public Guide createGuide() {
        return new Guide(this);
    }
}
