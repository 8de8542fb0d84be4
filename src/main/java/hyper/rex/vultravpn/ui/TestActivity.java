package hyper.rex.vultravpn.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zuri.vpn.R;

import androidx.appcompat.app.AppCompatActivity;

import f0.ColorResolver;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.prefs.ServerRepository;
import app.prefs.ErrorListener;
import app.prefs.ServerProfile;

import app.dispatch.ThemedSpinnerAdapter;
import app.dispatch.TestClickListener;

public class TestActivity extends AppCompatActivity {

    public ArrayList servers;
    public Spinner serverSpinner;
    public EditText basePortEdit, numPortsEdit, maxPacketEdit;
    public Button startButton, stopButton;
    public TextView resultText;
    public volatile ErrorListener scanCancelFlag;

    public static final int SCAN_IDLE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        serverSpinner = findViewById(R.id.serverSpinner);
        basePortEdit = findViewById(R.id.basePortEdit);
        numPortsEdit = findViewById(R.id.numPortsEdit);
        maxPacketEdit = findViewById(R.id.maxPacketEdit);
        startButton = findViewById(R.id.startScanButton);
        stopButton = findViewById(R.id.stopScanButton);
        resultText = findViewById(R.id.resultTextView);

        // Set port input text/hint colors.
        if (basePortEdit != null) {
            basePortEdit.setTextColor(ColorResolver.resolve(this, android.R.color.white));
            basePortEdit.setHintTextColor(ColorResolver.resolve(this, android.R.color.darker_gray));
        }
        if (numPortsEdit != null) {
            numPortsEdit.setTextColor(ColorResolver.resolve(this, android.R.color.white));
            numPortsEdit.setHintTextColor(ColorResolver.resolve(this, android.R.color.darker_gray));
        }
        if (maxPacketEdit != null) {
            maxPacketEdit.setTextColor(ColorResolver.resolve(this, android.R.color.white));
            maxPacketEdit.setHintTextColor(ColorResolver.resolve(this, android.R.color.darker_gray));
            maxPacketEdit.setText("10"); // Default value
        }

        // Load servers
        ServerRepository repository = new ServerRepository(this);
        servers = repository.loadAllServers();

        // With no servers, the activity closes right away, so everything below can assume servers
        // has at least one entry.
        if (servers == null || servers.isEmpty()) {
            Toast.makeText(this, "No servers available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Setup spinner
        ArrayList serverNames = new ArrayList<>();
        for (Object entry : servers) {
            ServerProfile server = (ServerProfile) entry;
            // Each spinner entry shows the title followed by configText in parentheses, in the
            // same order as servers.
            serverNames.add(server.name + " (" + server.host + ")");
        }
        ArrayAdapter adapter = new ThemedSpinnerAdapter(this, this, serverNames, 1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSpinner.setAdapter(adapter);
        serverSpinner.setOnItemSelectedListener(new ServerSelectionListener(this, 2));

        // Pre-fill default values from first server
        if (!servers.isEmpty()) {
            ServerProfile first = (ServerProfile) servers.get(0);
            // The two inputs are seeded from the first server's latencyMs and sortOrder, matching
            // the spinner's initial selection at index 0.
            basePortEdit.setText(String.valueOf(first.basePort));
            numPortsEdit.setText(String.valueOf(first.portCount));
        }

        // Set result text color
        resultText.setTextColor(ColorResolver.resolve(this, android.R.color.white));

        startButton.setOnClickListener(new TestClickListener(this, 0));
        
        if (stopButton != null) {
            stopButton.setOnClickListener(new TestClickListener(this, 1));
            // Disabled until a scan is started.
            stopButton.setEnabled(false);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            // Read once into a local because scanCancelFlag is volatile and may change. Setting the
            // cancel flag asks a running scan to stop. Any failure here is ignored so
            // super.onDestroy still runs.
            ErrorListener cancelFlag = scanCancelFlag;
            if (cancelFlag != null) {
                ((AtomicBoolean) cancelFlag.value).set(true);
            }
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
