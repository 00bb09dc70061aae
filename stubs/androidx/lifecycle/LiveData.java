// Small stand-in for the AndroidX class androidx.lifecycle.LiveData.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A value that observers receive while their owner is at least STARTED: the latest value once,
 * then each new one. An observer goes when its owner is destroyed.
 */
public abstract class LiveData<T> {
    private static final Object NOT_SET = new Object();

    private Object value = NOT_SET;
    private int version;
    private final List<Binding> bindings = new ArrayList<>();

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        for (Binding binding : bindings) {
            // An observer that is already added is ignored whatever its owner, where AndroidX
            // throws IllegalArgumentException if the same observer comes with a different owner.
            if (binding.observer == observer) {
                return;
            }
        }
        Binding binding = new Binding(lifecycle, observer);
        bindings.add(binding);
        lifecycle.addObserver(binding);
    }

    /** Sets the value and delivers it to the active observers, on the calling (main) thread. */
    protected void setValue(T newValue) {
        // No thread check here, unlike AndroidX, which throws IllegalStateException when setValue
        // is called off the main thread.
        value = newValue;
        version++;
        for (Binding binding : new ArrayList<>(bindings)) {
            binding.deliver();
        }
    }

    /** Sets the value on the main looper's next turn; each posted value is delivered. */
    protected void postValue(T newValue) {
        // Every post is delivered here, whereas AndroidX keeps only the latest value posted before
        // the main thread runs.
        new Handler(Looper.getMainLooper()).post(() -> setValue(newValue));
    }

    private final class Binding implements Lifecycle.Listener {
        final Lifecycle lifecycle;
        final Observer<? super T> observer;
        int seen;

        Binding(Lifecycle lifecycle, Observer<? super T> observer) {
            this.lifecycle = lifecycle;
            this.observer = observer;
        }

        @Override
        public void onEvent(Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                bindings.remove(this);
            } else {
                deliver();
            }
        }

        @SuppressWarnings("unchecked")
        void deliver() {
            if (seen >= version || !bindings.contains(this)
                    || lifecycle.getCurrentState().compareTo(Lifecycle.State.STARTED) < 0) {
                return;
            }
            seen = version;
            observer.onChanged((T) value);
        }
    }
}
