/*
 * The picker dialog's owning screen, its preview, hex field, value slider and swatch, and the
 * dialog itself are fixed at construction. They are exposed as public final fields for the
 * colour-change path to update.
 */
package app.dispatch;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import colorpicker.OnColorChangeListener;

import hyper.rex.vultravpn.ui.MainActivity;

/**
 * The views of the accent colour dialog that a colour change updates (ColorWheelView passes them
 * to MainActivity.onThemeColorChanged).
 */
public final class ColorPickerTarget implements OnColorChangeListener {
    public final MainActivity owner;
    public final View preview;
    public final EditText hexInput;
    public final SeekBar valueSlider;
    public final View swatch;
    public final Dialog dialog;

    /**
     * Each reference is stored as given; none is checked for null here.
     */
    public ColorPickerTarget(MainActivity owner, View preview, EditText hexInput, SeekBar valueSlider, View swatch, Dialog dialog) {
        this.owner = owner;
        this.preview = preview;
        this.hexInput = hexInput;
        this.valueSlider = valueSlider;
        this.swatch = swatch;
        this.dialog = dialog;
    }
}
