/*
 * Plays an android.graphics.Movie as an animated Drawable. Each draw() first advances the movie
 * time by the wall-clock time since the previous draw, wrapped by the movie duration. It then
 * renders the frame into an offscreen bitmap and paints that bitmap center-cropped into the
 * bounds. While start() has set running and the movie has a positive duration, each draw posts an
 * invalidateSelf 44 ms later, so the drawable keeps redrawing until stop() is called.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

public class MovieDrawable extends Drawable implements Animatable {
    private final Bitmap frameBitmap;
    private final Canvas frameCanvas;
    private boolean running;
    private final Movie movie;
    private Rect bounds;
    private final int duration;
    private int playTime;
    private long lastFrameTime;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
        // Every frame is rendered into this fixed-size RGB_565 bitmap, which has no alpha channel,
        // before it is scaled onto the target canvas.
        frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
        frameCanvas = new Canvas(frameBitmap);
        duration = movie.duration();
        bounds = getBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        // animation
        long now = SystemClock.elapsedRealtime();
        // On the first draw lastFrameTime is still 0, so the current frame is shown without
        // advancing. Timing starts from that draw.
        if (duration > 0 && lastFrameTime > 0) {
            // 取模保证播放时间不超过动画时长
            int newPlayTime = (int) (playTime + (now - lastFrameTime));
            // For example, with a duration of 1000, a playTime of 900 and 200 ms elapsed, the sum
            // is 1100, which wraps to 100.
            playTime = newPlayTime % duration;
            movie.setTime(playTime);
        }
        movie.draw(frameCanvas, 0, 0);
        canvas.save();

        // scaleCenterCrop
        int availableWidth = bounds.width();
        int availableHeight = bounds.height();

        // 按比例计算拉伸倍数，这里会选择宽、高中较大的一个拉伸倍数，这样才能保证填充整个可用区域
        float scaleX = (float) availableWidth / movie.width();
        float scaleY = (float) availableHeight / movie.height();
        // Example: a 100x50 movie in 200x200 bounds gives scaleX 2 and scaleY 4. The scale is 4,
        // so the frame becomes 400x200 and the canvas moves by (-100, 0), which crops the sides
        // equally.
        float scale = Math.max(scaleX, scaleY);

        // 计算拉伸后的实际宽、高，实际宽、高一定会大于（等于）可用宽、高
        int scaledWidth = (int) (movie.width() * scale);
        int scaledHeight = (int) (movie.height() * scale);

        // 先让 canvas 居中
        canvas.translate((availableWidth - scaledWidth) / 2, (availableHeight - scaledHeight) / 2);
        // 拉伸
        canvas.scale(scale, scale);
        canvas.drawBitmap(frameBitmap, 0, 0, null);

        canvas.restore();

        // Recorded after drawing, so the next draw advances by the real interval between draws,
        // not by the fixed 44 ms delay.
        lastFrameTime = now;
        if (isRunning()) {
            // The redraw is scheduled only from draw() itself. Once stop() clears running, the
            // next draw posts nothing and the animation halts.
            FlipboardManager.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, 44L);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        // A movie whose duration is 0 never counts as running, so start() on it produces one draw
        // and no repeated posts.
        return movie.duration() > 0 && running;
    }
}
