// Small stand-in for the AndroidX class androidx.lifecycle.ViewModel.
package androidx.lifecycle;

/** Base of the models a {@link ViewModelProvider} keeps per owner. */
public abstract class ViewModel {
}
