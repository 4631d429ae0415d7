/*
 * Animates a view's height linearly over 300 ms by rewriting its layout height on each frame. The
 * start height is read once, in the constructor, so the view should already be laid out when the
 * animation is built.
 */
package gr.raltaren.ixsavel;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's height from its present height to the target height.
 */
public class POIAnim extends Animation {
    private final View view;
    private final int startHeight, targetHeight;

    public POIAnim(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        startHeight = view.getHeight();
        setDuration(300);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: start 100, target 400, interpolatedTime 0.5 gives 100 + 300 × 0.5 = 250.
        view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
