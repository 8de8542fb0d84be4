/*
 * Ties the activity's log subscription to the pager position. On page 1 it registers the activity
 * as a DebugLog listener and posts a log-scroll refresh; on any other page it unregisters it.
 */
package app.dispatch;

import androidx.viewpager2.widget.ViewPager2;

import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.util.DebugLog;

import java.util.concurrent.CopyOnWriteArrayList;

public final class PageChangeListener extends ViewPager2.OnPageChangeCallback {
    public final ViewPager2 pager;
    public final MainActivity activity;

    public PageChangeListener(MainActivity activity, ViewPager2 pager) {
        this.pager = pager;
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(int position) {
        MainActivity mainActivity = activity;
        if (position == 1) {
            CopyOnWriteArrayList listeners = DebugLog.listeners;
        // The contains check stops the activity being added twice when page 1 is selected again,
        // since CopyOnWriteArrayList accepts duplicates.
        if (!listeners.contains(mainActivity)) {
            listeners.add(mainActivity);
        }
            pager.post(new MainActivityTask(mainActivity, 23));
        } else {
        DebugLog.listeners.remove(mainActivity);
        }
    }
}
