/*
 * Sets up a searchable list of app entries excluded from the VPN, stored in the
 * excluded_apps_prefs file. onCreate wires the list, adapter and search watcher, then hands a
 * TaskRunnable to a single-thread executor; the task and the watcher are both given this activity.
 * updateEmptyState keeps the list showing until loaded is set, then switches between the list and
 * the empty view based on the adapter's source size. onDestroy calls shutdownNow, which interrupts
 * any task still running.
 */
package hyper.rex.vultravpn.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.zuri.vpn.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.prefs.ErrorListener;

import app.dispatch.BaseActivity;
import app.dispatch.AppListAdapter;
import app.dispatch.ExcludedAppEntry;

import app.text.TextChangeWatcher;

import compat.TaskRunnable;

/**
 * Manage apps excluded from the VPN tunnel.
 *
 * Persists to SharedPreferences file {@link #PREFS_NAME}.
 */
public class ExcludedAppsActivity extends BaseActivity {

    static final String PREFS_NAME = "excluded_apps_prefs";

    public static final int DEFAULT_STATE = 0;

    /**
     * One worker thread runs queued tasks in order, and shutdownNow in onDestroy ends it along
     * with the activity.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ErrorListener excludedAppsStore;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public TextInputEditText searchInput;
    public AppListAdapter adapter;
    public ArrayList<ExcludedAppEntry> allApps = new ArrayList<>();
    /**
     * Volatile so that a write from another thread, such as the executor's, is seen by
     * updateEmptyState on the main thread.
     */
    public volatile boolean loaded;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excluded_apps);

        excludedAppsStore = new ErrorListener();
        // The store's prefs are assigned right after construction, so the store has no backing
        // file before this line.
        excludedAppsStore.prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        recyclerView = findViewById(R.id.recycler);
        emptyView = findViewById(R.id.empty_view);
        searchInput = findViewById(R.id.search_input);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new AppListAdapter(this);
        recyclerView.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextChangeWatcher(this, 2));

        executor.execute(new TaskRunnable(this, 25));
    }

    @Override
    public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    public final void updateEmptyState() {
        // Until the app list is loaded, keep the list visible and the empty view hidden.
        if (!loaded) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            return;
        }
        // Requires adapter.source to be an ArrayList once loaded is true, because it is cast
        // directly to read its size.
        boolean empty = ((ArrayList) adapter.source).size() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}
