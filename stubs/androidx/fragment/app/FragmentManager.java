// Small stand-in for the AndroidX class androidx.fragment.app.FragmentManager.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Holds the fragments of an activity (or, as a child manager, of a fragment) and keeps them at its
 * host's state. Transactions and pops run on the main looper's next turn, in the order asked.
 */
public class FragmentManager {
    private final FragmentActivity activity;
    private final Fragment parent;
    private final List<Fragment> added = new ArrayList<>();
    private final Deque<FragmentTransaction> backStack = new ArrayDeque<>();
    private Lifecycle.State state;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        this.activity = activity;
        this.parent = parent;
        state = parent != null ? parent.getLifecycle().getCurrentState() : Lifecycle.State.INITIALIZED;
    }

    /** Begins a transaction. */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Pops the last transaction added to the back stack (undoes it), on the next main-looper turn. */
    public void popBackStack() {
        post(() -> {
            if (!backStack.isEmpty()) {
                backStack.pop().undo();
            }
        });
    }

    void enqueue(FragmentTransaction transaction, boolean addToBackStack) {
        post(() -> {
            transaction.run();
            if (addToBackStack) {
                backStack.push(transaction);
            }
        });
    }

    private void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Work for a destroyed manager is dropped silently; the library throws when commit is
            // called on a destroyed manager.
            if (state != Lifecycle.State.DESTROYED) {
                action.run();
            }
        });
    }

    FragmentActivity host() {
        return parent != null ? parent.getActivity() : activity;
    }

    ViewGroup findContainer(int containerId, Fragment fragment) {
        View found = parent != null && parent.getView() != null ? parent.getView().findViewById(containerId) : null;
        if (found == null) {
            found = host().findViewById(containerId);
        }
        if (!(found instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(containerId)
                    + " for fragment " + fragment);
        }
        return (ViewGroup) found;
    }

    void add(Fragment fragment, int containerId) {
        if (fragment.manager != null) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        fragment.attach(this, containerId);
        added.add(fragment);
        fragment.moveTo(state);
    }

    void remove(Fragment fragment) {
        if (added.remove(fragment)) {
            fragment.moveTo(Lifecycle.State.DESTROYED);
            fragment.manager = null;
        }
    }

    /** Moves this manager and all its fragments to the state. */
    void dispatch(Lifecycle.State newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(added)) {
            if (added.contains(fragment)) {
                fragment.moveTo(newState);
            }
        }
    }
}
