// Small stand-in for the AndroidX class androidx.lifecycle.ProcessLifecycleOwner.
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;

/**
 * The app's lifecycle: STARTED while any of its activities is started, CREATED otherwise.
 * FragmentActivity tells it when its activities are created, start and stop. A new Application
 * (as each Robolectric test makes) begins a fresh lifecycle with no observers.
 */
public class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private Lifecycle lifecycle;
    private Application application;
    private int started;

    public static ProcessLifecycleOwner get() {
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        if (lifecycle == null) {
            lifecycle = new Lifecycle();
            lifecycle.moveTo(Lifecycle.State.CREATED);
        }
        return lifecycle;
    }

    /** Called by FragmentActivity.onCreate. */
    public void activityCreated(Activity activity) {
        // AndroidX never resets like this, because its process lifecycle lasts as long as the
        // process.
        if (activity.getApplication() != application) {
            application = activity.getApplication();
            lifecycle = null;
            started = 0;
        }
    }

    /** Called by FragmentActivity.onStart: the first started activity starts the app. */
    public void activityStarted(Activity activity) {
        activityCreated(activity);
        started++;
        if (started == 1) {
            // The state stops at STARTED, whereas AndroidX also moves the process to RESUMED when
            // an activity resumes.
            getLifecycle().moveTo(Lifecycle.State.STARTED);
        }
    }

    /** Called by FragmentActivity.onStop: the last started activity stopping stops the app. */
    public void activityStopped(Activity activity) {
        if (activity.getApplication() != application || started == 0) {
            return;
        }
        started--;
        if (started == 0) {
            // The move back is immediate here, whereas AndroidX waits a short delay after the last
            // activity stops.
            getLifecycle().moveTo(Lifecycle.State.CREATED);
        }
    }
}
