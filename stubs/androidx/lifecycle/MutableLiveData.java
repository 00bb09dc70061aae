// Small stand-in for the AndroidX class androidx.lifecycle.MutableLiveData.
package androidx.lifecycle;

/** A {@link LiveData} whose value anyone may set. */
public class MutableLiveData<T> extends LiveData<T> {

    /** Sets the value now and delivers it; call on the main thread. */
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

    /** Posts the value from any thread; it is set and delivered on the main looper's next turn. */
    @Override
    public void postValue(T value) {
        super.postValue(value);
    }
}
