/*
 * Animates itself by acting as its own Runnable. start posts the first frame through scheduleSelf,
 * and each run moves the lit dot on and posts the next frame while running stays true. stop
 * removes the pending frame and redraws. A dot is drawn at full alpha only while running, so after
 * stop all three are dim.
 */
package ru.galbeto.messages.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Three dots lit one after another while the other side types.
 */
public class TypingDrawable extends Drawable implements Animatable, Runnable {

    private static final long FRAME_MS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running = false;
    private int litDot = 0;

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
     * colour fails at construction.
     */
    public TypingDrawable(String colorHex) {
        paint.setColor(Color.parseColor(colorHex));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // At the intrinsic 48×16 size, step is 16 and radius 4, so the dots are centred 8, 24 and
        // 40 from the left edge.
        float step = bounds.width() / 3f;
        float radius = Math.min(step, bounds.height()) / 4f;
        for (int i = 0; i < 3; i++) {
            paint.setAlpha(running && i == litDot ? 255 : 100);
            canvas.drawCircle(bounds.left + step * i + step / 2, bounds.exactCenterY(), radius, paint);
        }
    }

    @Override
    public void start() {
        // The guard keeps a second start from posting a second chain of frames.
        if (!running) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        litDot = (litDot + 1) % 3;
        invalidateSelf();
        // Without this check the chain would never end, since stop only removes the frame pending
        // at that moment.
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return 48;
    }

    @Override
    public int getIntrinsicHeight() {
        return 16;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
