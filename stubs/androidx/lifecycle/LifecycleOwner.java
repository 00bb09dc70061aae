// Small stand-in for the AndroidX class androidx.lifecycle.LifecycleOwner.
package androidx.lifecycle;

/** Anything with a lifecycle. */
public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
