// Stand-in for androidx.databinding.DataBindingUtil: inflates a layout and makes its binding.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class DataBindingUtil {

    private DataBindingUtil() {
    }

    /**
     * Inflates layoutId and returns its binding, found by the app's mapper and then its
     * dependencies; null when no mapper knows the layout. When attached, the layout's root is the
     * child just added to parent (several roots when the layout merges several children in).
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        boolean attached = attachToParent && parent != null;
        int before = attached ? parent.getChildCount() : 0;
        View inflated = inflater.inflate(layoutId, parent, attachToParent);
        if (!attached) {
            return (T) bind(new View[] {inflated}, layoutId);
        }
        int added = parent.getChildCount() - before;
        if (added <= 1) {
            return (T) bind(new View[] {parent.getChildAt(parent.getChildCount() - 1)}, layoutId);
        }
        View[] roots = new View[added];
        for (int i = 0; i < added; i++) {
            roots[i] = parent.getChildAt(before + i);
        }
        return (T) bind(roots, layoutId);
    }

    private static ViewDataBinding bind(View[] roots, int layoutId) {
        Deque<DataBinderMapper> pending = new ArrayDeque<>();
        List<Class<?>> asked = new ArrayList<>();
        pending.add(new com.zalnedex.connect.DataBinderMapperImpl());
        while (!pending.isEmpty()) {
            DataBinderMapper mapper = pending.poll();
            if (asked.contains(mapper.getClass())) {
                continue;
            }
            asked.add(mapper.getClass());
            ViewDataBinding binding = roots.length == 1
                    ? mapper.getDataBinder(null, roots[0], layoutId)
                    : mapper.getDataBinder(null, roots, layoutId);
            if (binding != null) {
                return binding;
            }
            pending.addAll(mapper.collectDependencies());
        }
        return null;
    }
}
