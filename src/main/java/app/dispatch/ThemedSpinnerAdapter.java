/*
 * String ArrayAdapter for spinners whose mode picks one of two color themes for the closed view
 * and the drop-down rows. Mode 0 assumes a MainActivity, uses the app's primary text color and
 * prefixes the first item with a heart symbol. Any other mode assumes a TestActivity and uses
 * white text, plus a dark gray row background in the drop-down only. Rows come from
 * simple_spinner_item and are only recolored.
 */
package app.dispatch;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zuri.vpn.R;

import androidx.appcompat.app.AppCompatActivity;

import f0.ColorResolver;

import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.ui.TestActivity;

import java.util.ArrayList;

public final class ThemedSpinnerAdapter extends ArrayAdapter<String> {
    public final AppCompatActivity activity;
    public final int mode;

    public ThemedSpinnerAdapter(AppCompatActivity activity,
                         AppCompatActivity context,
                         ArrayList<String> list,
                         int mode) {
        // The context argument, not activity, feeds the base adapter's inflation; activity is used
        // only for color lookups and must match the mode's cast.
        super(context, android.R.layout.simple_spinner_item, list);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0: {
                View view = super.getDropDownView(position, convertView, parent);
                boolean isTextView = view instanceof TextView;
                if (isTextView) {
                    TextView textView = (TextView) view;
                    // Color is reapplied on every call because convertView may be a recycled row
                    // carrying another position's styling.
                    int textColor = ColorResolver.getColor((MainActivity) activity, R.color.text_primary);
                    textView.setTextColor(textColor);
                    boolean isFirst = position == 0;
                    if (isFirst) {
                        String value = (String) getItem(position);
                        // Only the displayed text changes, so getItem still returns the plain
                        // string: an item "Auto" shows as "❤ Auto", while the spinner's selected
                        // item stays "Auto".
                        textView.setText("\u2764 " + value);
                    }
                }
                return view;
            }
            default: {
                View view = super.getDropDownView(position, convertView, parent);
                TestActivity activity = (TestActivity) this.activity;
                int bgColor = ColorResolver.getColor(activity, android.R.color.darker_gray);
                // The background is set before the TextView check, so a non-text row still gets
                // the gray background but keeps its text color.
                view.setBackgroundColor(bgColor);
                boolean isTextView = view instanceof TextView;
                if (!isTextView) return view;
                TextView textView = (TextView) view;
                int textColor = ColorResolver.getColor(activity, android.R.color.white);
                textView.setTextColor(textColor);
                return view;
            }
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0: {
                View view = super.getView(position, convertView, parent);
                boolean isTextView = view instanceof TextView;
                if (isTextView) {
                    TextView textView = (TextView) view;
                    int textColor = ColorResolver.getColor((MainActivity) activity, R.color.text_primary);
                    textView.setTextColor(textColor);
                    boolean isFirst = position == 0;
                    if (isFirst) {
                        String value = (String) getItem(position);
                        textView.setText("\u2764 " + value);
                    }
                }
                return view;
            }
            default: {
                View view = super.getView(position, convertView, parent);
                boolean isTextView = view instanceof TextView;
                if (isTextView) {
                    TextView textView = (TextView) view;
                    int textColor = ColorResolver.getColor((TestActivity) activity, android.R.color.white);
                    textView.setTextColor(textColor);
                }
                return view;
            }
        }
    }
}
