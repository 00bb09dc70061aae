// Small stand-in for the AndroidX class androidx.lifecycle.ViewModelStoreOwner.
package androidx.lifecycle;

import java.util.Map;

/** Keeps the view models made for it, one per class. */
public interface ViewModelStoreOwner {
    /**
     * AndroidX returns a ViewModelStore.
     */
    Map<Class<?>, ViewModel> getViewModelStore();
}
