package sequence;

import androidx.activity.ComponentActivity;

/**
 * Subclasses only; passes 0 to the ComponentActivity constructor.
 */
public abstract class ProtectedBase extends ComponentActivity {
    protected ProtectedBase() {
        super(0);
    }
}
