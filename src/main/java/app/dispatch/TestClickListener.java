/*
 * Handles the two buttons of the port test screen. Mode 0 reads and checks the form, resets the
 * result area, swaps the enabled state of the start and stop buttons, and starts a PortScanTask on
 * a new thread. It also stores the new cancel holder on the activity. Any other mode sets that
 * holder's flag to stop a running scan.
 */
package app.dispatch;

import android.view.View;
import android.widget.Toast;

import app.prefs.ErrorListener;
import app.prefs.ServerProfile;

import f0.ColorResolver;

import hyper.rex.vultravpn.ui.TestActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TestClickListener implements View.OnClickListener {

    /**
     * Chosen at construction: 0 starts a scan, any other value stops one.
     */
    public final int mode;
    public final TestActivity activity;

    public TestClickListener(TestActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                String basePortStr = activity.basePortEdit.getText().toString();
                String numPortsStr = activity.numPortsEdit.getText().toString();
                // Empty fields are caught here before parsing, so each case gets its own message.
                if (basePortStr.isEmpty() || numPortsStr.isEmpty()) {
                    Toast.makeText(activity, "Please enter base port and number of ports", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both fields must hold integers.
                try {
                    Integer.parseInt(basePortStr);
                    Integer.parseInt(numPortsStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, "Please enter valid numbers for base port and number of ports", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Guards the servers list lookup below against no selection (-1) or a stale index.
                if (activity.serverSpinner.getSelectedItemPosition() < 0 || activity.serverSpinner.getSelectedItemPosition() >= activity.servers.size()) {
                    Toast.makeText(activity, "Please select a server", Toast.LENGTH_SHORT).show();
                    return;
                }

                ServerProfile selectedServer = (ServerProfile) activity.servers.get(activity.serverSpinner.getSelectedItemPosition());
                // Parsing again cannot throw, because both strings were already checked above; the
                // port count range is handled by the scan task.
                int selectedBase = Integer.parseInt(activity.basePortEdit.getText().toString());
                int selectedCount = Integer.parseInt(activity.numPortsEdit.getText().toString());

                // Default used when the field is absent, blank or not a number.
                int packetCount = 10;
                if (activity.maxPacketEdit != null) {
                    String packetCountStr = activity.maxPacketEdit.getText().toString().trim();
                    if (!packetCountStr.isEmpty()) {
                        try {
                            int parsed = Integer.parseInt(packetCountStr);
                            // Clamps into the range the scan task accepts, so "0" becomes 1 and
                            // "250000" becomes 100000.
                            if (parsed < 1) parsed = 1;
                            if (parsed > 100000) parsed = 100000;
                            packetCount = parsed;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                activity.resultText.setText("");
                activity.resultText.setTextColor(ColorResolver.getColor(activity, android.R.color.white));
                // Disabling start prevents a second scan from being launched while one runs.
                activity.startButton.setEnabled(false);
                if (activity.stopButton != null) activity.stopButton.setEnabled(true);

                // The scan task reads this holder's value as its AtomicBoolean cancel flag.
                ErrorListener cancelFlag = new ErrorListener(4);
                // Kept on the activity so a later stop click, a separate listener instance, can
                // reach the same flag.
                activity.scanCancelFlag = cancelFlag;

                // The scan does blocking network I/O, so it must stay off the UI thread.
                new Thread(new PortScanTask(activity, cancelFlag, selectedServer, selectedBase, selectedCount, packetCount)).start();
                break;
            default:
                // The running task notices the flag at its next port or receive check; the buttons
                // are reset at once without waiting for it.
                if (activity.scanCancelFlag != null) ((AtomicBoolean) activity.scanCancelFlag.value).set(true);
                if (activity.stopButton != null) activity.stopButton.setEnabled(false);
                if (activity.startButton != null) activity.startButton.setEnabled(true);
                if (activity.resultText != null) activity.resultText.append("Cancelling...\n");
                break;
        }
    }
}
