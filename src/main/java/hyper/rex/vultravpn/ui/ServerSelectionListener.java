package hyper.rex.vultravpn.ui;

import android.view.View;
import android.widget.AdapterView;

import app.prefs.ServerProfile;

/** The port test's server spinner: picking a server fills in its base port and port count. */
public final class ServerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final TestActivity activity;
    public final int mode;

    public ServerSelectionListener(TestActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // latencyMs holds the server's base port and sortOrder its port count (as onCreate seeds them).
        ServerProfile server = (ServerProfile) activity.servers.get(position);
        activity.basePortEdit.setText(String.valueOf(server.basePort));
        activity.numPortsEdit.setText(String.valueOf(server.portCount));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
