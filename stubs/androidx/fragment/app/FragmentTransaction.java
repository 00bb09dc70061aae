// Small stand-in for the AndroidX class androidx.fragment.app.FragmentTransaction.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/** A list of fragment operations that commit runs, in order, on the main looper's next turn. */
public class FragmentTransaction {
    private enum Kind { ADD, HIDE, SHOW, REMOVE }

    private record Op(Kind kind, Fragment fragment, int containerId) {
    }

    private final FragmentManager manager;
    private final List<Op> ops = new ArrayList<>();
    private boolean addToBackStack;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Adds the fragment, its view going into the container with this id. */
    public FragmentTransaction add(int containerId, Fragment fragment) {
        ops.add(new Op(Kind.ADD, fragment, containerId));
        return this;
    }

    /** Adds the fragment with a tag (the tag is not kept). */
    public FragmentTransaction add(int containerId, Fragment fragment, String tag) {
        return add(containerId, fragment);
    }

    /** Hides the fragment's view (GONE). */
    public FragmentTransaction hide(Fragment fragment) {
        ops.add(new Op(Kind.HIDE, fragment, 0));
        return this;
    }

    /** Shows the fragment's view (VISIBLE). */
    public FragmentTransaction show(Fragment fragment) {
        ops.add(new Op(Kind.SHOW, fragment, 0));
        return this;
    }

    /** Removes the fragment: pauses it, destroys its view and takes the view out of its container. */
    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(Kind.REMOVE, fragment, 0));
        return this;
    }

    /**
     * Puts this transaction on the back stack when it runs, so FragmentManager.popBackStack() can
     * undo it.
     */
    public FragmentTransaction addToBackStack(String name) {
        // The name is dropped; the library keeps it for popping by name.
        addToBackStack = true;
        return this;
    }

    /** Commits: the operations run on the main looper's next turn. */
    public void commit() {
        // A second commit is not rejected, while the library throws; nor is the back stack id
        // returned, as the library's commit does.
        manager.enqueue(this, addToBackStack);
    }

    void run() {
        for (Op op : ops) {
            switch (op.kind()) {
                case ADD -> manager.add(op.fragment(), op.containerId());
                case HIDE -> op.fragment().setHidden(true);
                case SHOW -> op.fragment().setHidden(false);
                case REMOVE -> manager.remove(op.fragment());
            }
        }
    }

    void undo() {
        for (int index = ops.size() - 1; index >= 0; index--) {
            Op op = ops.get(index);
            switch (op.kind()) {
                case ADD -> manager.remove(op.fragment());
                case HIDE -> op.fragment().setHidden(false);
                case SHOW -> op.fragment().setHidden(true);
                case REMOVE -> manager.add(op.fragment(), op.fragment().containerId);
            }
        }
    }
}
