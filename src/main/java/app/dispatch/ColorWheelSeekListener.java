/*
 * Turns a seek bar's 0–100 progress into the value channel of a color wheel when the user drags
 * it.
 */
package app.dispatch;

import android.widget.SeekBar;

import hyper.rex.vultravpn.ui.theme.ColorWheelView;

public final class ColorWheelSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final ColorWheelView colorWheel;

    public ColorWheelSeekListener(ColorWheelView colorWheel) {
        this.colorWheel = colorWheel;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code are skipped, so setting the bar's progress to match the wheel does
        // not write back to it.
        if (fromUser) {
            // progress is a percentage; the value never drops below 0.08
            float value = Math.max(0.08F, progress / 100.0F);
            // Example: progress 5 gives 0.05, raised to 0.08; progress 50 gives 0.5.
            colorWheel.setValue(value);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
