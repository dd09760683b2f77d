/**
 * Calling pass only acquires, then releases, this object's monitor.
 */
public final class SyncGate {
    public final synchronized void pass() {
    }
}
