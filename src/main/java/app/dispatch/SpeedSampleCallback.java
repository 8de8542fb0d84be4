/*
 * Functional callback that delivers one double value per call.
 */
package app.dispatch;

public interface SpeedSampleCallback {
    void onValue(double value);
}
