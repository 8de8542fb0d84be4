/*
 * Draws an HSV color picker as a hue ring around a saturation disc, with a center swatch showing
 * the chosen color. The view is measured as a square, and the geometry is set from its size in
 * onSizeChanged. updateShaders rebuilds the gradients from that geometry and the current hue and
 * value, and onDraw paints from those shaders. Touches become hue and saturation in applyTouch,
 * while setColor and setValue set the fields directly. Each of those three then rebuilds, redraws
 * and reports the new color through MainActivity.onThemeColorChanged, using the fields of the
 * listener cast to ColorPickerTarget.
 */
package hyper.rex.vultravpn.ui.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zuri.vpn.R;

import hyper.rex.vultravpn.ui.MainActivity;

import app.dispatch.ColorPickerTarget;

import colorpicker.OnColorChangeListener;

// The HSV wheel view. A single seamless ring: a smooth hue gradient
// around the edge, and inside it a radial saturation gradient (pure
// hue at the rim → white at the center). Dragging the outer ring picks
// hue; dragging inside picks saturation. Brightness (V) is set through
// setValue and never drops below 0.08, so the wheel can't reach pure
// black.

public class ColorWheelView extends View {

    /**
     * The sweep shader drawn as a stroked ring; onDraw sets its style and stroke width on every
     * frame.
     */
    public final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint radialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint currentColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public float centerX;
    public float centerY;
    /**
     * Radii in pixels, set in onSizeChanged; before the first layout they are zero, and
     * updateShaders and onDraw do nothing.
     */
    public float outerRadius;
    public float innerRadius;

    /**
     * Hue is in degrees, with 0 at the positive x axis, increasing clockwise on screen because y
     * points down.
     */
    public float hue = 210f;        // 0..360
    public float saturation = 0.85f; // 0..1
    public float value = 0.95f;      // 0..1

    /**
     * Chosen once on ACTION_DOWN and kept for the whole gesture, so a drag that strays out of its
     * area keeps editing the same component.
     */
    public boolean draggingHue;
    public boolean draggingSaturation;

    /**
     * Must be a ColorPickerTarget whenever it is non-null, because every change casts it to that
     * type.
     */
    public OnColorChangeListener listener;

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(dpToPx(2.5f));
        selectorPaint.setColor(0xFFFFFFFF);
        selectorPaint.setShadowLayer(dpToPx(3f), 0, dpToPx(1f), 0x66000000);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // shadow layer needs software

        currentColorPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is the theme_wheel_size dimension, and the result is capped at
        // theme_wheel_max.
        int wheelSize = getResources().getDimensionPixelSize(R.dimen.theme_wheel_size);
        int wheelMax = getResources().getDimensionPixelSize(R.dimen.theme_wheel_max);
        int size = Math.min(
                resolveSize(wheelSize, widthMeasureSpec),
                resolveSize(wheelSize, heightMeasureSpec));

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            // Because resolveSize already caps at AT_MOST and EXACTLY sizes, these checks change
            // nothing when the dimension is larger.
            size = Math.min(size, MeasureSpec.getSize(widthMeasureSpec));
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }

        // The 140dp floor is applied last, so it can exceed the space the parent offered; for
        // example, a 200px AT_MOST limit at density 2 still yields 280px.
        size = Math.max(Math.min(size, wheelMax), (int) dpToPx(140f));
        setMeasuredDimension(size, size);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        centerX = width / 2f;
        centerY = height / 2f;
        // A 6dp margin leaves room for the selector strokes and shadow; for example, width 400 at
        // density 2 gives an outerRadius of 188 and an innerRadius of about 127.8.
        outerRadius = Math.min(width, height) / 2f - dpToPx(6f);
        innerRadius = outerRadius * 0.68f;

        bounds.set(centerX - outerRadius, centerY - outerRadius,
                centerX + outerRadius, centerY + outerRadius);
        updateShaders();
    }

    public final void updateShaders() {
        if (outerRadius <= 0f) {
            return;
        }

        // One fully saturated color per degree of hue.
        int[] hueColors = new int[361];
        for (int degree = 0; degree <= 360; degree++) {
            hueColors[degree] = Color.HSVToColor(new float[]{degree, 1f, 1f});
        }

        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, hueColors, null);
        huePaint.setShader(sweepGradient);

        // Inner area: saturation ramp from white (center) to the pure
        // hue (rim), both at the current value.
        int hueColorFull = Color.HSVToColor(new float[]{hue, 1f, value});
        int hueColorWhite = Color.HSVToColor(new float[]{hue, 0f, value});
        // The ramp spans the radius that picking maps to saturation (10dp inside innerRadius), so
        // the color under the finger is the chosen one; CLAMP holds the pure hue outward from it.
        RadialGradient radialGradient = new RadialGradient(
                centerX, centerY,
                Math.max(1f, innerRadius - dpToPx(10f)),
                hueColorWhite, hueColorFull,
                Shader.TileMode.CLAMP);
        radialPaint.setShader(radialGradient);

        currentColorPaint.setColor(getColor());
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (outerRadius <= 0f) {
            return;
        }

        // One seamless ring: stroked band from innerRadius to outerRadius.
        huePaint.setStyle(Paint.Style.STROKE);
        // A stroke is centered on its path, so a circle at the mid radius with this width covers
        // exactly innerRadius to outerRadius.
        huePaint.setStrokeWidth(outerRadius - innerRadius);
        float ringRadius = (outerRadius + innerRadius) / 2f;
        canvas.drawCircle(centerX, centerY, ringRadius, huePaint);

        // Saturation field inside the ring.
        radialPaint.setStyle(Paint.Style.FILL);
        // The field stops 2dp short of the ring and leaves a thin gap between them.
        canvas.drawCircle(centerX, centerY, innerRadius - dpToPx(2f), radialPaint);

        // Center shows the actual chosen color, including the current value.
        float swatchRadius = innerRadius * 0.28f;
        currentColorPaint.setColor(getColor());
        canvas.drawCircle(centerX, centerY, swatchRadius, currentColorPaint);
        canvas.drawCircle(centerX, centerY, swatchRadius, selectorPaint);

        // Hue selector on the ring.
        double hueRadians = Math.toRadians(hue);
        float hueSelectorX = centerX + (float) Math.cos(hueRadians) * ringRadius;
        float hueSelectorY = centerY + (float) Math.sin(hueRadians) * ringRadius;
        canvas.drawCircle(hueSelectorX, hueSelectorY, dpToPx(8f), selectorPaint);

        // Saturation selector in the field.
        float satRadius = (innerRadius - dpToPx(10f)) * saturation;
        float satSelectorX = centerX + (float) Math.cos(hueRadians) * satRadius;
        float satSelectorY = centerY + (float) Math.sin(hueRadians) * satRadius;
        canvas.drawCircle(satSelectorX, satSelectorY, dpToPx(7f), selectorPaint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float dx = x - centerX;
        float dy = y - centerY;
        float distance = (float) Math.hypot(dx, dy);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hue hit area reaches 12dp beyond the outer edge.
                draggingHue = distance >= innerRadius
                        && distance <= outerRadius + dpToPx(12f);
                draggingSaturation = distance < innerRadius;
                if (draggingHue || draggingSaturation) {
                    // Stops a scrolling parent from taking over the drag once it has started on
                    // the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    applyTouch(dx, dy, distance);
                    return true;
                }
                // Returning false for a down touch outside the wheel means the rest of that
                // gesture is not delivered to this view.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (draggingHue || draggingSaturation) {
                    applyTouch(dx, dy, distance);
                    return true;
                }
                return super.onTouchEvent(event);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingHue = false;
                draggingSaturation = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public final void applyTouch(float dx, float dy, float distance) {
        // Angle in the view's y-down coordinate system (matches drawing).
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360f;
        }

        if (draggingHue) {
            hue = angle;
        } else if (draggingSaturation) {
            hue = angle;
            float field = Math.max(1f, innerRadius - dpToPx(10f));
            // Distance is measured against the 10dp-shortened field radius and clamped; the outer
            // 10dp band inside the ring gives full saturation.
            saturation = Math.max(0f, Math.min(1f, distance / field));
        }

        updateShaders();
        invalidate();

        if (listener != null) {
            int color = getColor();
            ColorPickerTarget target = (ColorPickerTarget) listener;
            // The touch path passes true here.
            MainActivity.onThemeColorChanged(target.owner, target.preview, target.hexInput,
                    target.valueSlider, target.swatch, target.dialog, color, true);
        }
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }

    public float getValue() {
        return value;
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        // Forcing alpha to opaque means translucent input is treated as its opaque equivalent.
        Color.colorToHSV(color | 0xFF000000, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        // Value is clamped to at least 0.08 so the wheel never goes fully black.
        value = Math.max(0.08f, Math.min(1f, hsv[2]));
        updateShaders();
        invalidate();
        if (listener != null) {
            int newColor = getColor();
            ColorPickerTarget target = (ColorPickerTarget) listener;
            MainActivity.onThemeColorChanged(target.owner, target.preview, target.hexInput,
                    target.valueSlider, target.swatch, target.dialog, newColor, false);
        }
    }

    public void setValue(float newValue) {
        // Clamped to the range 0.08 to 1, so 0.02 becomes 0.08 and 1.5 becomes 1.
        value = Math.max(0.08f, Math.min(1f, newValue));
        updateShaders();
        invalidate();
        if (listener != null) {
            int color = getColor();
            ColorPickerTarget target = (ColorPickerTarget) listener;
            MainActivity.onThemeColorChanged(target.owner, target.preview, target.hexInput,
                    target.valueSlider, target.swatch, target.dialog, color, true);
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
