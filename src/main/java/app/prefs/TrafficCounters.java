/*
 * Plain mutable holder for sent and received byte totals plus a lastSeen value.
 */
package app.prefs;

public final class TrafficCounters {
public long txBytes;
public long rxBytes;
public long lastSeen;
}
