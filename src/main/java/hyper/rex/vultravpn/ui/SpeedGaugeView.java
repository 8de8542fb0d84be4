package hyper.rex.vultravpn.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zuri.vpn.R;

import f0.ColorResolver;

/**
 * Circular gauge with a 240° arc whose progress is animated toward speeds mapped onto a
 * piecewise-linear Mbps scale.
 */
public class SpeedGaugeView extends View {

    // Scale ticks in Mbps (index 0..7 → segment index 0..6)
    public static final double[] TICKS = {0, 5, 10, 25, 50, 100, 250, 500};

    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arcPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint knobFillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint knobStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF arcRect = new RectF();

    // Current progress 0..1, updated smoothly
    public float progress = 0f;
    public ValueAnimator animator;

    // Gauge geometry: 240° sweep starting at 150° (lower-left)
    private static final float START = 150f;
    private static final float SWEEP = 240f;

    public SpeedGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(14 * density);
        trackPaint.setColor(ColorResolver.resolve(context, R.color.surface_stroke_strong));

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(14 * density);
        arcPaint.setColor(ColorResolver.resolve(context, R.color.brand_primary));

        knobFillPaint.setStyle(Paint.Style.FILL);
        knobFillPaint.setColor(Color.WHITE);

        knobStrokePaint.setStyle(Paint.Style.STROKE);
        knobStrokePaint.setStrokeWidth(3 * density);

        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        labelPaint.setColor(ColorResolver.resolve(context, R.color.text_tertiary));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Gauge is a wide arc, not a full circle
        int height = (int) (width * 0.86f);
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = trackPaint.getStrokeWidth();
        // Tick numbers sit inside the arc; reserve space so they are not clipped.
        float labelInset = 26 * density;

        // Inscribe the arc circle fully within the view bounds (both axes) so
        // nothing is clipped. The circle’s vertical center lines up just above the
        // gauge baseline, which leaves the open gap at the bottom.
        float aspect = 0.86f;
        // If the layout shrinks the height, the circle is sized from the height instead, so the
        // arc still fits.
        float diameter = Math.min(getWidth(), getHeight() / aspect);
        // Inset by half the stroke, because the stroke is centered on the path, plus 2dp so the
        // round caps are not clipped.
        float radius = diameter / 2f - stroke / 2f - (2 * density);
        float cx = getWidth() / 2f;
        float cy = diameter / 2f;

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Full track
        canvas.drawArc(arcRect, START, SWEEP, false, trackPaint);

        // Progress arc (colored by current phase)
        if (progress > 0.002f) {
            canvas.drawArc(arcRect, START, SWEEP * progress, false, arcPaint);
        }

        // Knob at the tip of the progress arc
        double needleAngle = Math.toRadians(START + SWEEP * progress);
        float kx = (float) (cx + radius * Math.cos(needleAngle));
        float ky = (float) (cy + radius * Math.sin(needleAngle));
        knobStrokePaint.setColor(arcPaint.getColor());
        canvas.drawCircle(kx, ky, stroke * 0.62f, knobFillPaint);
        canvas.drawCircle(kx, ky, stroke * 0.62f, knobStrokePaint);

        // Scale labels along the arc (keep inside the stroke band)
        float labelRadius = radius - labelInset;
        int n = TICKS.length;
        for (int i = 0; i < n; i++) {
            // Label angles run from 150° to 390° (= 30°). For example, i = 4 lands at 150 +
            // 240·4/7 ≈ 287°.
            double a = Math.toRadians(START + SWEEP * i / (n - 1));
            float lx = (float) (cx + labelRadius * Math.cos(a));
            float ly = (float) (cy + labelRadius * Math.sin(a));
            // Shifting by half of (ascent + descent) centers the glyphs vertically on ly, rather
            // than sitting them on it.
            float baseline = ly - (labelPaint.ascent() + labelPaint.descent()) / 2f;
            String label = (i == n - 1) ? "500+" : String.valueOf((int) TICKS[i]);
            canvas.drawText(label, lx, baseline, labelPaint);
        }
    }

    /** Tint the progress arc + knob for the current phase. */
    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    /** Animate the needle to the position for the given speed (Mbps). */
    public void setSpeed(double mbps) {
        float target = speedToProgress(mbps);
        // Cancelling first keeps two animators from writing progress at once. The new one starts
        // from wherever the needle currently is.
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(350);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    private float speedToProgress(double mbps) {
        // Zero or negative speeds pin to 0, and 500 or more pins to 1.
        if (mbps <= 0) return 0f;
        int n = TICKS.length;
        if (mbps >= TICKS[n - 1]) return 1f;
        int segments = n - 1;
        for (int seg = 1; seg < n; seg++) {
            if (mbps <= TICKS[seg]) {
                double segStart = TICKS[seg - 1];
                // Example: 30 Mbps falls in segment 4 (25..50), so fraction = 0.2 and progress =
                // (3 + 0.2)/7 ≈ 0.457.
                double fraction = (mbps - segStart) / (TICKS[seg] - segStart);
                return (float) ((seg - 1 + fraction) / segments);
            }
        }
        return 1f;
    }
}
