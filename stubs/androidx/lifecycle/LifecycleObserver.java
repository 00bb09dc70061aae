// Small stand-in for the AndroidX class androidx.lifecycle.LifecycleObserver.
package androidx.lifecycle;

/** Marks a class whose {@link OnLifecycleEvent} methods a {@link Lifecycle} calls. */
public interface LifecycleObserver {
}
