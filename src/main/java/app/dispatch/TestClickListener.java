package app.dispatch;

import android.view.View;
import android.widget.Toast;

import app.prefs.ErrorListener;
import app.prefs.ServerProfile;

import f0.ColorResolver;

import hyper.rex.vultravpn.ui.TestActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Click handler for the scan screen: mode 0 starts a scan on a background thread, any other mode
 * cancels the running one.
 */
public final class TestClickListener implements View.OnClickListener {

    public final int mode;
    public final TestActivity m;

    public TestClickListener(TestActivity activity, int mode) {
        this.mode = mode;
        this.m = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                String basePortStr = m.basePortEdit.getText().toString();
                String numPortsStr = m.numPortsEdit.getText().toString();
                if (basePortStr.isEmpty() || numPortsStr.isEmpty()) {
                    Toast.makeText(m, "Please enter base port and number of ports", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both fields must hold integers.
                try {
                    Integer.parseInt(basePortStr);
                    Integer.parseInt(numPortsStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(m, "Please enter valid numbers for base port and number of ports", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A negative position means nothing is selected; the upper bound also guards
                // against a spinner that is out of step with the servers list.
                if (m.serverSpinner.getSelectedItemPosition() < 0 || m.serverSpinner.getSelectedItemPosition() >= m.servers.size()) {
                    Toast.makeText(m, "Please select a server", Toast.LENGTH_SHORT).show();
                    return;
                }

                ServerProfile selectedServer = (ServerProfile) m.servers.get(m.serverSpinner.getSelectedItemPosition());
                int selectedBase = Integer.parseInt(m.basePortEdit.getText().toString());
                int selectedCount = Integer.parseInt(m.numPortsEdit.getText().toString());

                // Default of 10 is kept when the field is absent, blank or not a number; other
                // values are clamped to 1..100000, e.g. 0 becomes 1 and 250000 becomes 100000.
                int packetCount = 10;
                if (m.maxPacketEdit != null) {
                    String pcStr = m.maxPacketEdit.getText().toString().trim();
                    if (!pcStr.isEmpty()) {
                        try {
                            int parsed = Integer.parseInt(pcStr);
                            if (parsed < 1) parsed = 1;
                            if (parsed > 100000) parsed = 100000;
                            packetCount = parsed;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                m.resultText.setText("");
                m.resultText.setTextColor(ColorResolver.getColor(m, android.R.color.white));
                // Start stays disabled until the task finishes, so only one scan runs at a time
                // from this screen.
                m.startButton.setEnabled(false);
                if (m.stopButton != null) m.stopButton.setEnabled(true);

                // The scan task reads this session's value as its AtomicBoolean cancel flag.
                ErrorListener session = new ErrorListener(4);
                // Kept on the activity so the stop branch can reach the same flag.
                m.scanTask = session;

                new Thread(new PortScanTask(m, session, selectedServer, selectedBase, selectedCount, packetCount)).start();
                break;
            default:
                // The scan loop checks this flag before each port and each receive, so cancelling
                // takes effect at the next check.
                if (m.scanTask != null) ((AtomicBoolean) m.scanTask.value).set(true);
                if (m.stopButton != null) m.stopButton.setEnabled(false);
                if (m.startButton != null) m.startButton.setEnabled(true);
                if (m.resultText != null) m.resultText.append("Cancelling...\n");
                break;
        }
    }
}
