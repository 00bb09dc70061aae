// Small stand-in for the AndroidX class androidx.lifecycle.ViewModelProvider.
package androidx.lifecycle;

import java.util.Map;

/** Gives one view model per owner and class, made by the factory the first time it is asked for. */
public class ViewModelProvider {
    private final ViewModelStoreOwner owner;
    private final Factory factory;

    public ViewModelProvider(ViewModelStoreOwner owner, Factory factory) {
        this.owner = owner;
        this.factory = factory;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        // The store is keyed by the class itself, so local and anonymous classes work here, where
        // AndroidX throws IllegalArgumentException for them.
        Map<Class<?>, ViewModel> store = owner.getViewModelStore();
        ViewModel model = store.get(modelClass);
        if (!modelClass.isInstance(model)) {
            model = factory.create(modelClass);
            store.put(modelClass, model);
        }
        return modelClass.cast(model);
    }

    /** Makes view models. */
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }
}
