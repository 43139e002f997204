/*
 * Stand-in for the data-binding runtime's DataBindingUtil (com.android.databinding:library, which no
 * package registry serves). The app's binding (databinding/DialogFragmentVersionUpdateBinding) calls
 * only getDefaultComponent(), to pass the default component on to its inflate and bind.
 */
package android.databinding;

public class DataBindingUtil {
    private DataBindingUtil() {
    }

    /**
     * The app sets no default component and needs none (see DataBindingComponent), so there is none:
     * null, which the binding passes on unchanged.
     */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }
}
