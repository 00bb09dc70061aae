// Stand-in for androidx.databinding.BaseObservable: tells registered callbacks of property changes.
package androidx.databinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the library class, this one implements no Observable interface and has no notifyChange.
 */
public class BaseObservable {

    /** Told of each property change; ViewDataBinding registers these. */
    interface PropertyCallback {
        void onPropertyChanged(BaseObservable sender, int fieldId);
    }

    private final List<PropertyCallback> callbacks = new CopyOnWriteArrayList<>();

    void addCallback(PropertyCallback callback) {
        callbacks.add(callback);
    }

    void removeCallback(PropertyCallback callback) {
        callbacks.remove(callback);
    }

    /** Tells every registered callback that the property fieldId changed. */
    public void notifyPropertyChanged(int fieldId) {
        for (PropertyCallback callback : callbacks) {
            callback.onPropertyChanged(this, fieldId);
        }
    }
}
