package app.dispatch;

/**
 * Single-method callback that takes one double, so a lambda can supply it.
 */
public interface ValueCallback2 {
    void onValue(double value);
}
