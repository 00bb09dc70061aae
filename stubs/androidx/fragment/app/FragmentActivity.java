// Small stand-in for the AndroidX class androidx.fragment.app.FragmentActivity.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelStoreOwner;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity with a lifecycle, view models and fragments. Its lifecycle methods move its own
 * lifecycle and its fragments with it, and tell ProcessLifecycleOwner when it starts and stops.
 */
public class FragmentActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {
    /**
     * The library's class extends ComponentActivity; this one extends Activity directly.
     */
    private final Lifecycle lifecycle = new Lifecycle();
    private final Map<Class<?>, ViewModel> viewModels = new HashMap<>();
    private final FragmentManager fragments = new FragmentManager(this, null);

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public Map<Class<?>, ViewModel> getViewModelStore() {
        return viewModels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessLifecycleOwner.get().activityCreated(this);
        lifecycle.moveTo(Lifecycle.State.CREATED);
        fragments.dispatch(Lifecycle.State.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.moveTo(Lifecycle.State.STARTED);
        fragments.dispatch(Lifecycle.State.STARTED);
        ProcessLifecycleOwner.get().activityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.moveTo(Lifecycle.State.RESUMED);
        fragments.dispatch(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        fragments.dispatch(Lifecycle.State.STARTED);
        lifecycle.moveTo(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        fragments.dispatch(Lifecycle.State.CREATED);
        lifecycle.moveTo(Lifecycle.State.CREATED);
        ProcessLifecycleOwner.get().activityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        fragments.dispatch(Lifecycle.State.DESTROYED);
        lifecycle.moveTo(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }
}
