// Stand-in for androidx.databinding.ViewDataBinding: maps a layout's views into slots and rebinds on changes.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends BaseObservable {

    private static final String LAYOUT_TAG_PREFIX = "layout/";
    private static final String BINDING_TAG_PREFIX = "binding_";

    private final BaseObservable[] observed;
    private final PropertyCallback[] callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean rebindPosted;

    /** Included layouts of a binding; this stand-in supports none, so it holds nothing. */
    public static class IncludedLayouts {
    }

    /**
     * bindingComponent and root are ignored; the library keeps root for getRoot, which this stub
     * lacks.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.observed = new BaseObservable[localFieldCount];
        this.callbacks = new PropertyCallback[localFieldCount];
    }

    /**
     * Walks the tree under root and fills count slots: a "layout/<name>_N" or "binding_N" tag puts
     * the view in slot N, otherwise a view whose id is in viewIds goes to viewIds.get(id).
     */
    protected static Object[] mapBindings(DataBindingComponent component, View root, int count,
            IncludedLayouts includes, SparseIntArray viewIds) {
        // includes is ignored, so views inside included layouts get no slots of their own.
        Object[] bindings = new Object[count];
        mapView(root, bindings, viewIds);
        return bindings;
    }

    private static void mapView(View view, Object[] bindings, SparseIntArray viewIds) {
        // Layout tags count at any depth here; the library reads the layout/ tag only on root
        // views.
        int index = slotOfTag(view.getTag());
        if (index < 0 && viewIds != null && view.getId() != View.NO_ID) {
            index = viewIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapView(group.getChildAt(i), bindings, viewIds);
            }
        }
    }

    private static int slotOfTag(Object tag) {
        if (!(tag instanceof String)) {
            return -1;
        }
        String text = (String) tag;
        String number;
        if (text.startsWith(LAYOUT_TAG_PREFIX)) {
            number = text.substring(text.lastIndexOf('_') + 1);
        } else if (text.startsWith(BINDING_TAG_PREFIX)) {
            number = text.substring(BINDING_TAG_PREFIX.length());
        } else {
            return -1;
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Tags the root view with this binding: root.getTag() then returns it. */
    protected void setRootTag(View root) {
        // Overwrites the plain tag; the library stores the binding under its own tag key, leaving
        // getTag() alone.
        root.setTag(this);
    }

    /**
     * Observes observable as local field localFieldId, dropping the one observed there before. A
     * property change calls onFieldChange and requests a rebind when that returns true. Returns
     * whether the observed object changed.
     */
    protected boolean updateRegistration(int localFieldId, BaseObservable observable) {
        BaseObservable old = observed[localFieldId];
        if (old == observable) {
            return false;
        }
        if (old != null) {
            old.removeCallback(callbacks[localFieldId]);
            callbacks[localFieldId] = null;
        }
        observed[localFieldId] = observable;
        if (observable != null) {
            PropertyCallback callback = (sender, fieldId) -> {
                if (onFieldChange(localFieldId, sender, fieldId)) {
                    requestRebind();
                }
            };
            callbacks[localFieldId] = callback;
            observable.addCallback(callback);
        }
        return true;
    }

    /** Requests a rebind: at once on the main thread, otherwise posted to the main looper. */
    protected void requestRebind() {
        // On the main thread this rebinds at once; the library always defers the rebind to a later
        // frame.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rebindIfPending();
            return;
        }
        synchronized (this) {
            if (rebindPosted) {
                return;
            }
            rebindPosted = true;
        }
        mainHandler.post(() -> {
            synchronized (this) {
                rebindPosted = false;
            }
            rebindIfPending();
        });
    }

    private void rebindIfPending() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /** Marks what a change of fieldId on the object in local field localFieldId makes dirty. */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Applies the pending bindings to the views. */
    protected abstract void executeBindings();

    /** Whether any bindings are pending. */
    public abstract boolean hasPendingBindings();
}
