// Small stand-in for the AndroidX class androidx.lifecycle.Observer.
package androidx.lifecycle;

/** Receives the values of a {@link LiveData}. */
public interface Observer<T> {
    void onChanged(T value);
}
