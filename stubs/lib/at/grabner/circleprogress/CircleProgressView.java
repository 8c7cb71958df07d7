/*
 * Stand-in for the circle progress view library (at.grabner.circleprogress), which no package
 * registry serves. It draws the value (0..100) as an arc in the bar colours with the percent or
 * its text in the middle, spins an arc while indeterminate, and tells its listeners the state.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private int[] barColors = {Color.BLUE};
    private float value;
    private boolean spinning;
    private boolean showTextWhileSpinning;
    private boolean unitVisible = true;
    private String text = "";
    private TextMode textMode = TextMode.PERCENT;
    private OnProgressChangedListener progressListener;
    private AnimationStateChangedListener stateListener;

    /**
     * Only the base View reads the attributes here; the library's view also takes its own styling
     * attributes from them.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(12 * density);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * density);
    }

    public void setBarColor(int... colors) {
        barColors = colors;
        updateBar();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        float inset = rimPaint.getStrokeWidth();
        circle.set(inset, inset, width - inset, height - inset);
        updateBar();
    }

    /** The bar's colours depend on the circle's centre, so they change only with it or the colours. */
    private void updateBar() {
        barPaint.setShader(barColors.length > 1
                ? new SweepGradient(circle.centerX(), circle.centerY(), barColors, null) : null);
        barPaint.setColor(barColors[0]);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    public void setOnAnimationStateChangedListener(AnimationStateChangedListener listener) {
        stateListener = listener;
    }

    public void setShowTextWhileSpinning(boolean show) {
        showTextWhileSpinning = show;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextMode(TextMode mode) {
        textMode = mode;
        invalidate();
    }

    public void setUnitVisible(boolean visible) {
        unitVisible = visible;
        invalidate();
    }

    /** Shows the value and ends a spin. */
    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(100f, value));
        stopSpinning();
        if (progressListener != null) {
            progressListener.onProgressChanged(this.value);
        }
        invalidate();
    }

    public void spin() {
        spinning = true;
        setState(AnimationState.SPINNING);
    }

    public void stopSpinning() {
        if (spinning) {
            spinning = false;
            setState(AnimationState.IDLE);
        }
    }

    /**
     * Only SPINNING and IDLE ever reach the listener in this stub, while the library also reports
     * its animating states.
     */
    private void setState(AnimationState state) {
        if (stateListener != null) {
            stateListener.onAnimationStateChanged(state);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawOval(circle, rimPaint);
        if (spinning) {
            float start = (SystemClock.uptimeMillis() % 1000L) * 0.36f;
            canvas.drawArc(circle, start, 90f, false, barPaint);
            postInvalidateDelayed(16L);
        } else {
            canvas.drawArc(circle, -90f, value * 3.6f, false, barPaint);
        }
        if (!spinning || showTextWhileSpinning) {
            String shown = textMode == TextMode.TEXT ? text
                    : Math.round(value) + (unitVisible ? "%" : "");
            float y = circle.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(shown, circle.centerX(), y, textPaint);
        }
    }
}
