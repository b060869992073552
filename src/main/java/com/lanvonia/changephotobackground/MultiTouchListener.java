package com.lanvonia.changephotobackground;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the view it is set on: one finger drags it, two fingers scale it (never below the minimum
 * scale) and, when rotation is enabled, rotate it. Touches are read in the parent's coordinates,
 * so the view's own movement does not feed back into the gesture.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private boolean rotationEnabled;
    private float minScale;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;

    public MultiTouchListener enableRotation(boolean enabled) {
        rotationEnabled = enabled;
        return this;
    }

    public MultiTouchListener setMinScale(float scale) {
        minScale = scale;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        MotionEvent parentEvent = MotionEvent.obtain(event);
        parentEvent.transform(view.getMatrix());
        // A lifted pointer is still counted in its ACTION_POINTER_UP event, so leave it out.
        int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float[] points = new float[4];
        int n = 0;
        for (int i = 0; i < parentEvent.getPointerCount() && n < 2; i++) {
            if (i != lifted) {
                points[n * 2] = parentEvent.getX(i);
                points[n * 2 + 1] = parentEvent.getY(i);
                n++;
            }
        }
        parentEvent.recycle();
        float dx = points[2] - points[0];
        float dy = points[3] - points[1];
        float span = (float) Math.hypot(dx, dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (n > 1) {
                float scale = Math.max(minScale, view.getScaleX() * span / lastSpan);
                view.setScaleX(scale);
                view.setScaleY(scale);
                if (rotationEnabled) {
                    view.setRotation(view.getRotation() + angle - lastAngle);
                }
            } else {
                view.setTranslationX(view.getTranslationX() + points[0] - lastX);
                view.setTranslationY(view.getTranslationY() + points[1] - lastY);
            }
        }
        lastX = points[0];
        lastY = points[1];
        lastSpan = span;
        lastAngle = angle;
        return true;
    }
}
