/*
 * Stores the server picked in a spinner whose first row is a placeholder. For the v2ray protocol
 * it saves the index in the config store and enables the connect button only for valid picks; for
 * other protocols it saves the server's position in the full list to app preferences.
 */
package app.dispatch;

import android.view.View;
import android.widget.AdapterView;

import app.prefs.ConfigStore;
import app.prefs.ServerProfile;
import app.prefs.ServerRepository;
import hyper.rex.vultravpn.ui.MainActivity;

import java.util.ArrayList;

public final class ServerSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final MainActivity activity;
    /**
     * The servers shown in the spinner, in row order after the placeholder.
     */
    public final ArrayList servers;
    public final ConfigStore configStore;
    public final int firstEnabledIndex;
    public final ArrayList enabledServers;
    public final View connectButton;
    public final ArrayList allServers;
    public final ServerRepository repository;

    public ServerSpinnerListener(MainActivity activity, ArrayList servers, ConfigStore configStore, int firstEnabledIndex, ArrayList enabledServers, View connectButton, ArrayList allServers, ServerRepository repository) {
        this.servers = servers;
        this.configStore = configStore;
        this.firstEnabledIndex = firstEnabledIndex;
        this.enabledServers = enabledServers;
        this.connectButton = connectButton;
        this.allServers = allServers;
        this.repository = repository;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // position 0 is the placeholder entry
        int index = position > 0 && position - 1 < servers.size() ? position - 1 : -1;
        if (!"v2ray".equals(MainActivity.getSelectedProtocol(activity))) {
            // The spinner list and the full list can differ in order, so the spinner index is
            // turned into the server's position in the full list; a server not found there gives
            // -1.
            int profileIndex = (index < 0 || index >= servers.size())
                    ? -1
                    : allServers.indexOf((ServerProfile) servers.get(index));
            repository.context
                    .getSharedPreferences("vultra_app_config", 0)
                    .edit()
                    .putInt("selected_server_index", profileIndex)
                    .apply();
            // Returning here leaves the connect button as it was for non-v2ray protocols.
            return;
        }

        configStore.setSelectedIndex(index);
        // Example: first enabled index 0 and three enabled servers: index 2 enables the button;
        // index -1 or 3 disables it.
        boolean enabled = index >= firstEnabledIndex && index < enabledServers.size();
        connectButton.setEnabled(enabled);
        // A disabled button is dimmed to half opacity.
        connectButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
