package colorpicker;

/**
 * What ColorWheelView holds as its listener; the colour picker's ColorPickerTarget is the one
 * implementation, and the wheel hands its fields to MainActivity.onThemeColorChanged.
 */
public interface OnColorChangeListener {
}
