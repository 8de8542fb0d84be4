/*
 * Serves two RecyclerView roles, and the constructor used decides which one. Built with an
 * ExcludedAppsActivity, it lists that activity's apps as checkable rows; filterItems rebuilds the
 * shared list from allApps, and each bound row gets a toggle listener for its own entry. Built
 * with a LayoutInflater and a MainActivity, it supplies the two pages of the main screen. Creating
 * each page's holder is where that page's views are handed to the activity and its click handlers
 * and managers are set up. What source and host hold depends on mode, so both fields are cast
 * where they are used.
 */
package app.dispatch;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.zuri.vpn.R;

import app.prefs.ServerEndpoint;
import app.prefs.ServerRepository;
import app.prefs.ThemeColors;
import app.prefs.ThemePrefs;
import app.serverlist.AdminNoticeManager;
import app.serverlist.InviteRetryAction;
import app.serverlist.InviteRewardManager;
import app.serverlist.ServerListManager;
import app.serverlist.SubscriptionManager;
import app.vpn.ui.ThemeCompat;
import app.crypto.AeadCipher;
import widget.NoticeCard;

import hyper.rex.vultravpn.ui.ExcludedAppsActivity;
import hyper.rex.vultravpn.ui.MainActivity;
import hyper.rex.vultravpn.vpn.WrapperVPNService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class AppListAdapter extends RecyclerView.Adapter {
    /**
     * 0 for the excluded-app list and 1 for the main and log pages; set once by the constructor,
     * and it picks the branch in each overridden adapter method.
     */
    public final int mode;
    /**
     * The filtered list of ExcludedAppEntry in mode 0; the LayoutInflater used for the pages in
     * mode 1.
     */
    public final Object source;
    /**
     * The ExcludedAppsActivity in mode 0 and the MainActivity in mode 1. In mode 1 it may be null,
     * and then pages are inflated but not wired.
     */
    public final Object host;

    /**
     * Page mode: the inflater is kept in source for onCreateViewHolder, and the owner receives the
     * inflated views.
     */
    public AppListAdapter(LayoutInflater layoutInflater, MainActivity owner) {
        this.mode = 1;
        this.source = layoutInflater;
        this.host = owner;
    }

    /**
     * Rebuilds the visible list in place from the activity's allApps. It keeps entries whose label
     * or package name contains the trimmed, lower-cased query, and an empty or all-space query
     * keeps every entry. For example, "  Mail " becomes "mail" and keeps an entry whose package
     * name contains mail even if its label does not. Relies on mode 0, where source is the list
     * and host is the ExcludedAppsActivity.
     */
    public void filterItems(String query) {
        ArrayList filtered = (ArrayList) this.source;
        // Clearing first means repeated calls never pile up duplicates; the kept entries stay in
        // allApps order.
        filtered.clear();
        String q = query.trim().toLowerCase(Locale.getDefault());
        ExcludedAppsActivity excludedAppsActivity = (ExcludedAppsActivity) this.host;
        Iterator it = excludedAppsActivity.allApps.iterator();
        while (it.hasNext()) {
            ExcludedAppEntry excludedAppEntry = (ExcludedAppEntry) it.next();
            if (q.isEmpty() || excludedAppEntry.label.toLowerCase(Locale.getDefault()).contains(q) || excludedAppEntry.packageName.toLowerCase(Locale.getDefault()).contains(q)) {
                filtered.add(excludedAppEntry);
            }
        }
        // The list is refreshed before the activity's empty-state update runs, so that update
        // happens after the list has its new contents.
        notifyDataSetChanged();
        excludedAppsActivity.updateEmptyState();
    }

    @Override
    public final int getItemCount() {
        // Mode 0 counts the filtered entries; tab mode has its two pages, main and log.
        switch (this.mode) {
            case 0:
                return ((ArrayList) this.source).size();
            default:
                return 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // In tab mode the position itself selects the layout
        if (this.mode == 1) {
            // Position 0 gets the main page layout and position 1 the log page layout in
            // onCreateViewHolder.
            return position;
        }
        return super.getItemViewType(position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.mode) {
            case 0:
                AppViewHolder appViewHolder = (AppViewHolder) holder;
                ExcludedAppEntry excludedAppEntry = (ExcludedAppEntry) ((ArrayList) this.source).get(position);
                appViewHolder.labelView.setText(excludedAppEntry.label);
                appViewHolder.packageView.setText(excludedAppEntry.packageName);
                appViewHolder.iconView.setImageDrawable(excludedAppEntry.icon);
                MaterialCheckBox materialCheckBox = appViewHolder.checkBox;
                // The old listener is detached before setChecked because a recycled holder still
                // carries the listener of the entry it showed before. Without this step, setting
                // the state would toggle that other entry.
                materialCheckBox.setOnCheckedChangeListener(null);
                materialCheckBox.setChecked(excludedAppEntry.excluded);
                // A fresh listener bound to this entry is attached only after the box shows the
                // stored excluded flag.
                materialCheckBox.setOnCheckedChangeListener(new ExcludedAppToggleListener(this, excludedAppEntry));
                return;
            // Pages have no per-position data to bind; all of their setup happens once, when the
            // holder is created.
            default:
                return;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (this.mode) {
            case 0:
                // Rows are inflated from the parent's context and not from source, which in this
                // mode is the entry list.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_excluded_app, parent, false);
                return new AppViewHolder(itemView);
            default:
                // viewType equals the position: 0 gets the main tab layout and any other value the
                // log tab.
                int layoutId = viewType == 0 ? R.layout.fragment_main_tab : R.layout.fragment_log_tab;
                LayoutInflater layoutInflater = (LayoutInflater) this.source;
                View view = layoutInflater.inflate(layoutId, parent, false);
                MainActivity owner = (MainActivity) this.host;
                // Without an owner, the page is inflated and returned with nothing wired.
                if (owner != null) {
                    MainActivity mainActivity = owner;
                    if (viewType == 0) {
                        // Hands each main-page view to the activity. findViewById yields null for
                        // an id missing from the layout, which is why the buttons are null-checked
                        // before listeners are set.
                        MainActivity.setMainViewRoot(mainActivity, view);
                        MainActivity.setConnectButton(mainActivity, (Button) view.findViewById(R.id.connectButton));
                        MainActivity.setStatusText(mainActivity, (TextView) view.findViewById(R.id.statusText));
                        MainActivity.setStatusProgressBar(mainActivity, (ProgressBar) view.findViewById(R.id.statusProgressBar));
                        MainActivity.setSpeedLiveRow(mainActivity, view.findViewById(R.id.speedLiveRow));
                        MainActivity.setSpeedDownloadText(mainActivity, (TextView) view.findViewById(R.id.speedDownloadText));
                        MainActivity.setSpeedUploadText(mainActivity, (TextView) view.findViewById(R.id.speedUploadText));
                        MainActivity.setFreeSessionRow(mainActivity, view.findViewById(R.id.freeSessionRow));
                        MainActivity.setFreeTimeLeftText(mainActivity, (TextView) view.findViewById(R.id.freeTimeLeftText));
                        MainActivity.setFreeExtendButton(mainActivity, (MaterialButton) view.findViewById(R.id.freeExtendButton));
                        // Listener codes 0 and 2 route to the extend dialog and to the
                        // connect/disconnect toggle in MainClickListener.
                        if (MainActivity.getFreeExtendButton(mainActivity) != null) {
                            MainActivity.getFreeExtendButton(mainActivity).setOnClickListener(new MainClickListener(owner, 0));
                        }
                        if (MainActivity.getConnectButton(mainActivity) != null) {
                            MainActivity.getConnectButton(mainActivity).setOnClickListener(new MainClickListener(owner, 2));
                        }
                        // The server list is set up only after the page's views have been handed
                        // over.
                        MainActivity.runSetupServerList(mainActivity);
                        TextView tickerText = (TextView) view.findViewById(R.id.ticker_text);
                        if (tickerText != null) {
                            // A TextView must be selected for marquee scrolling to run.
                            tickerText.setSelected(true);
                        }
                        ViewGroup webContainer = (ViewGroup) view.findViewById(R.id.adminNoticeWebContainer);
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.adminNoticeProgress);
                        NoticeCard noticeCard = (NoticeCard) view.findViewById(R.id.adminNoticeCard);
                        // The notice manager gets the page's web container, progress bar and card,
                        // and it is started only if a default server is stored.
                        MainActivity.setAdminNoticeManager(mainActivity, new AdminNoticeManager(mainActivity, webContainer, progressBar, noticeCard));
                        ServerEndpoint defaultServer = new ServerRepository(mainActivity).readDefaultServer();
                        if (defaultServer != null) {
                            // Starts the manager with the stored server's decoded key, host, base
                            // port and port count, plus whether the activity was recreated; the
                            // callback is assigned right after.
                            MainActivity.getAdminNoticeManager(mainActivity).start(MainActivity.hexToBytes((String) defaultServer.wrapperKeyHex), (String) defaultServer.host, defaultServer.port, defaultServer.portCount, MainActivity.isRecreated(mainActivity));
                            MainActivity.getAdminNoticeManager(mainActivity).callback = new ConfigUpdateCallback(owner, defaultServer);
                        }
                        // A new server list manager replaces the previous one each time this
                        // page's holder is created. Its listener is a ConfigUpdateCallback without
                        // an endpoint, and requestUpdate(false) is issued only after
                        // runConfigureServerListManager.
                        MainActivity.setServerListManager(mainActivity, new ServerListManager(mainActivity));
                        MainActivity.getServerListManager(mainActivity).listener = new ConfigUpdateCallback(owner);
                        MainActivity.runConfigureServerListManager(mainActivity);
                        if (MainActivity.getServerListManager(mainActivity) != null) {
                            MainActivity.getServerListManager(mainActivity).requestUpdate(false);
                        }
                        // The default server is read again. The subscription and invite managers
                        // are created only when one exists, and both get the same base port, port
                        // count, host and decoded key.
                        ServerEndpoint serverConfig = new ServerRepository(mainActivity).readDefaultServer();
                        if (serverConfig != null) {
                            int basePort = serverConfig.port;
                            int portCount = serverConfig.portCount;
                            String serverHost = (String) serverConfig.host;
                            String keyHex = (String) serverConfig.wrapperKeyHex;
                            MainActivity.setSubscriptionManager(mainActivity, new SubscriptionManager(mainActivity));
                            MainActivity.getSubscriptionManager(mainActivity).configure(basePort, portCount, serverHost, MainActivity.hexToBytes(keyHex));
                            MainActivity.setInviteRewardManager(mainActivity, new InviteRewardManager(mainActivity));
                            MainActivity.getInviteRewardManager(mainActivity).configure(basePort, portCount, serverHost, MainActivity.hexToBytes(keyHex));
                            String effectiveDeviceId = WrapperVPNService.getEffectiveDeviceId(mainActivity);
                            InviteRewardManager inviteRewardManager = MainActivity.getInviteRewardManager(mainActivity);
                            InviteRetryAction retryAction = inviteRewardManager.retryAction;
                            Handler handler = inviteRewardManager.mainHandler;
                            // With a non-empty device id, the invite manager's label is set and
                            // its retry action is removed and then posted, so only one copy of it
                            // waits on that handler.
                            if (effectiveDeviceId != null && !effectiveDeviceId.isEmpty()) {
                                inviteRewardManager.label = effectiveDeviceId;
                                handler.removeCallbacks(retryAction);
                                handler.post(retryAction);
                            }
                            if (MainActivity.getPendingAutoBindCode(mainActivity) != null) {
                                String pendingAutoBindCode = MainActivity.getPendingAutoBindCode(mainActivity);
                                // The pending code is cleared before the bind attempt, so it is
                                // consumed once and not retried on the next page creation.
                                MainActivity.clearPendingAutoBindCode(mainActivity);
                                MainActivity.runTryAutoBindInviteCode(mainActivity, pendingAutoBindCode);
                            }
                        }
                        View speedTestIcon = view.findViewById(R.id.speed_test_icon);
                        if (speedTestIcon != null) {
                            // Codes 3, 4 and 5 open the speed test screen and the add and delete
                            // config dialogs. The refresh icon uses IndexedClickListener mode 2,
                            // which passes the icon itself to the refresh.
                            speedTestIcon.setOnClickListener(new MainClickListener(owner, 3));
                        }
                        View refreshIcon = view.findViewById(R.id.server_list_refresh_icon);
                        if (refreshIcon != null) {
                            refreshIcon.setOnClickListener(new IndexedClickListener(2, owner, refreshIcon));
                        }
                        View addIcon = view.findViewById(R.id.v2ray_add_icon);
                        if (addIcon != null) {
                            addIcon.setOnClickListener(new MainClickListener(owner, 4));
                        }
                        View deleteIcon = view.findViewById(R.id.v2ray_delete_icon);
                        if (deleteIcon != null) {
                            deleteIcon.setOnClickListener(new MainClickListener(owner, 5));
                        }
                        int accentColor = new ThemePrefs(mainActivity).getAccentColor();
                        // Theming runs after all views and listeners are in place and walks the
                        // whole page. The foreground is one of two fixed values, chosen by whether
                        // the accent counts as light. runUpdateUI then brings the page in line
                        // with the current state.
                        ThemeCompat.applyThemeRecursive(mainActivity, view, accentColor, ThemeColors.isLightColor(accentColor) ? -15592942 : -1, AeadCipher.createBackgroundDrawable(mainActivity, accentColor));
                        MainActivity.runUpdateUI(mainActivity);
                    } else {
                        // Log page: its text and scroll views go to the activity, and its buttons
                        // map to codes 6 (refresh), 7 (clear) and 1 (copy).
                        MainActivity.setLogText(mainActivity, (TextView) view.findViewById(R.id.logText));
                        MainActivity.setLogScrollView(mainActivity, (ScrollView) view.findViewById(R.id.logScrollView));
                        View refreshLogButton = view.findViewById(R.id.refreshLogButton);
                        View clearLogButton = view.findViewById(R.id.clearLogButton);
                        View copyLogButton = view.findViewById(R.id.copyLogButton);
                        if (refreshLogButton != null) {
                            refreshLogButton.setOnClickListener(new MainClickListener(owner, 6));
                        }
                        if (clearLogButton != null) {
                            clearLogButton.setOnClickListener(new MainClickListener(owner, 7));
                        }
                        if (copyLogButton != null) {
                            copyLogButton.setOnClickListener(new MainClickListener(owner, 1));
                        }
                        int logAccentColor = new ThemePrefs(mainActivity).getAccentColor();
                        ThemeCompat.applyThemeRecursive(mainActivity, view, logAccentColor, ThemeColors.isLightColor(logAccentColor) ? -15592942 : -1, AeadCipher.createBackgroundDrawable(mainActivity, logAccentColor));
                        // Themed the same way as the main page before the log is first shown.
                        MainActivity.runRefreshLogScroll(mainActivity);
                    }
                }
                // Both pages use the same holder type; the inflated view carries everything.
                return new LogEntryViewHolder(view);
        }
    }

    /**
     * List mode: source starts as an empty list and stays empty until filterItems fills it.
     */
    public AppListAdapter(ExcludedAppsActivity excludedAppsActivity) {
        this.mode = 0;
        this.host = excludedAppsActivity;
        this.source = new ArrayList();
    }
}
