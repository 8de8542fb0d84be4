package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The card of the main tab that frames the admin notice; AdminNoticeManager shows and hides it.
 */
public class NoticeCard extends FrameLayout {
    public NoticeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
