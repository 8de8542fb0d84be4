package sequence;

import app.engine.HostActivity;

/**
 * Subclasses only; passes 0 to the HostActivity constructor.
 */
public abstract class ProtectedBase extends HostActivity {
    protected ProtectedBase() {
        super(0);
    }
}
