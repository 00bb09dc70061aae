// Small stand-in for the AndroidX class androidx.fragment.app.Fragment.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

/**
 * A part of an activity's screen. Its FragmentManager moves it with the host: creating its view
 * (onCreateView, added to its container), starting, resuming (onResume), pausing (onPause),
 * stopping, and on removal destroying its view (onDestroyView) and the fragments of its child
 * manager.
 */
public class Fragment implements LifecycleOwner {
    private Lifecycle lifecycle = new Lifecycle();
    private FragmentActivity host;
    private FragmentManager children;
    private ViewGroup container;
    private View view;
    private Lifecycle viewLifecycle;
    private LifecycleOwner viewOwner;
    private boolean hidden;
    FragmentManager manager;
    int containerId;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Called before the view is taken away. */
    public void onDestroyView() {
    }

    /** The host activity (kept after removal), or null before the fragment is first added. */
    public FragmentActivity getActivity() {
        // The library's getActivity returns null once the fragment is detached.
        return host;
    }

    /** The context: the host activity. */
    public Context getContext() {
        return host;
    }

    /** The view's lifecycle owner, destroyed with the view; there is one only while a view exists. */
    public LifecycleOwner getViewLifecycleOwner() {
        if (viewOwner == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null");
        }
        return viewOwner;
    }

    public FragmentActivity requireActivity() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return host;
    }

    public Context requireContext() {
        return requireActivity();
    }

    /** The resources. */
    public Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    /** The fragment's view, or null. */
    public View getView() {
        return view;
    }

    public void startActivity(Intent intent) {
        requireContext().startActivity(intent);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** The manager of the fragments this fragment hosts; they go when this fragment is destroyed. */
    public FragmentManager getChildFragmentManager() {
        if (children == null) {
            children = new FragmentManager(null, this);
        }
        return children;
    }

    void attach(FragmentManager newManager, int newContainerId) {
        manager = newManager;
        host = newManager.host();
        containerId = newContainerId;
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            lifecycle = new Lifecycle();
        }
    }

    /**
     * No onHiddenChanged call is made here, unlike the library.
     */
    void setHidden(boolean hide) {
        hidden = hide;
        if (view != null) {
            view.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /** Moves this fragment, its view and its child fragments one step at a time to the target. */
    void moveTo(Lifecycle.State target) {
        // Only onCreateView, onResume, onPause and onDestroyView are called; the library also
        // calls onAttach, onCreate, onViewCreated, onStart, onStop, onDestroy and onDetach.
        Lifecycle.State at = lifecycle.getCurrentState();
        while (at != target && at != Lifecycle.State.DESTROYED) {
            if (target.compareTo(at) > 0) {
                if (at == Lifecycle.State.INITIALIZED) {
                    lifecycle.moveTo(Lifecycle.State.CREATED);
                    createView();
                } else if (at == Lifecycle.State.CREATED) {
                    lifecycle.moveTo(Lifecycle.State.STARTED);
                    moveView(Lifecycle.State.STARTED);
                    moveChildren(Lifecycle.State.STARTED);
                } else {
                    onResume();
                    lifecycle.moveTo(Lifecycle.State.RESUMED);
                    moveView(Lifecycle.State.RESUMED);
                    moveChildren(Lifecycle.State.RESUMED);
                }
            } else if (at == Lifecycle.State.RESUMED) {
                moveChildren(Lifecycle.State.STARTED);
                moveView(Lifecycle.State.STARTED);
                lifecycle.moveTo(Lifecycle.State.STARTED);
                onPause();
            } else if (at == Lifecycle.State.STARTED) {
                moveChildren(Lifecycle.State.CREATED);
                moveView(Lifecycle.State.CREATED);
                lifecycle.moveTo(Lifecycle.State.CREATED);
            } else {
                moveChildren(Lifecycle.State.DESTROYED);
                children = null;
                destroyView();
                lifecycle.moveTo(Lifecycle.State.DESTROYED);
            }
            at = lifecycle.getCurrentState();
        }
    }

    private void createView() {
        container = containerId != 0 ? manager.findContainer(containerId, this) : null;
        Lifecycle ownLifecycle = new Lifecycle();
        viewLifecycle = ownLifecycle;
        viewOwner = () -> ownLifecycle;
        // savedInstanceState is always null; no state is saved or restored, unlike the library.
        view = onCreateView(host.getLayoutInflater(), container, null);
        if (view == null) {
            destroyView();
            return;
        }
        ownLifecycle.moveTo(Lifecycle.State.CREATED);
        if (hidden) {
            view.setVisibility(View.GONE);
        }
        if (container != null) {
            container.addView(view);
        }
    }

    private void destroyView() {
        if (view != null) {
            onDestroyView();
        }
        if (viewLifecycle != null) {
            viewLifecycle.moveTo(Lifecycle.State.DESTROYED);
        }
        if (view != null && container != null) {
            container.removeView(view);
        }
        view = null;
        container = null;
        viewLifecycle = null;
        viewOwner = null;
    }

    private void moveView(Lifecycle.State state) {
        if (viewLifecycle != null) {
            viewLifecycle.moveTo(state);
        }
    }

    private void moveChildren(Lifecycle.State state) {
        if (children != null) {
            children.dispatch(state);
        }
    }
}
