package app.widget;

import android.graphics.drawable.GradientDrawable;

/**
 * The accent text cursor of the themed fields: a solid bar whose colour and size the theming sets.
 */
public class CursorDrawable extends GradientDrawable {
}
