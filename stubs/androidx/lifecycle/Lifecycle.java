// Small stand-in for the AndroidX class androidx.lifecycle.Lifecycle.
package androidx.lifecycle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A state its owner moves with {@link #moveTo}, and the observers that hear each step as an event.
 * Main thread only.
 */
public class Lifecycle {

    /** The steps between states. */
    public enum Event {
        /**
         * There is no ON_ANY event, which the library has.
         */
        ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY
    }

    /** The states, in order. */
    public enum State {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED
    }

    /** An observer told of every event directly instead of through annotations (used by LiveData). */
    interface Listener extends LifecycleObserver {
        void onEvent(Event event);
    }

    private State state = State.INITIALIZED;
    private final Map<LifecycleObserver, State> observers = new LinkedHashMap<>();

    public State getCurrentState() {
        return state;
    }

    /** Adds an observer and brings it up to the current state; ignored once destroyed. */
    public void addObserver(LifecycleObserver observer) {
        if (state == State.DESTROYED || observers.containsKey(observer)) {
            return;
        }
        State at = State.INITIALIZED;
        observers.put(observer, at);
        while (at.compareTo(state) < 0 && observers.get(observer) == at) {
            Event event = up(at);
            at = after(event);
            observers.put(observer, at);
            dispatch(observer, event);
        }
    }

    /** Removes an observer; it hears no further events. */
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    /** Moves one event at a time to the target state, telling the observers of each event. */
    public void moveTo(State target) {
        // Threads are not checked here; the library's registry throws when called off the main
        // thread.
        while (state != target && state != State.DESTROYED) {
            if (state == State.INITIALIZED && target == State.DESTROYED) {
                state = State.DESTROYED;
                break;
            }
            State from = state;
            Event event = target.compareTo(state) > 0 ? up(state) : down(state);
            state = after(event);
            for (Map.Entry<LifecycleObserver, State> entry : new ArrayList<>(observers.entrySet())) {
                LifecycleObserver observer = entry.getKey();
                if (observers.get(observer) == from) {
                    observers.put(observer, state);
                    dispatch(observer, event);
                }
            }
        }
        if (state == State.DESTROYED) {
            observers.clear();
        }
    }

    private static Event up(State state) {
        switch (state) {
            case INITIALIZED:
                return Event.ON_CREATE;
            case CREATED:
                return Event.ON_START;
            default:
                return Event.ON_RESUME;
        }
    }

    private static Event down(State state) {
        switch (state) {
            case RESUMED:
                return Event.ON_PAUSE;
            case STARTED:
                return Event.ON_STOP;
            default:
                return Event.ON_DESTROY;
        }
    }

    private static State after(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                return State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return State.STARTED;
            case ON_RESUME:
                return State.RESUMED;
            default:
                return State.DESTROYED;
        }
    }

    private static void dispatch(LifecycleObserver observer, Event event) {
        if (observer instanceof Listener) {
            ((Listener) observer).onEvent(event);
            return;
        }
        Set<String> called = new HashSet<>();
        for (Class<?> type = observer.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                OnLifecycleEvent on = method.getAnnotation(OnLifecycleEvent.class);
                // Methods taking a LifecycleOwner (or, for ON_ANY, an owner and an event) are
                // skipped; the library calls them.
                if (on == null || on.value() != event || method.getParameterCount() != 0
                        || !called.add(method.getName())) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(observer);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // Unchecked causes are rethrown as they are; the library wraps every failure
                    // in a RuntimeException.
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
