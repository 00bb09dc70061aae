// Stand-in for androidx.databinding.DataBindingUtil: inflates a layout and makes its binding.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    private DataBindingUtil() {
    }

    /**
     * Inflates layoutId and returns its binding, found by the app's mapper and then its
     * dependencies; null when no mapper knows the layout. When attached, the layout's root is the
     * child just added to parent.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            // Binds only the last child added, where the library binds all roots a merge layout
            // adds.
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return (T) bind(new com.zalnedex.connect.DataBinderMapperImpl(), root, layoutId);
    }

    private static ViewDataBinding bind(DataBinderMapper mapper, View root, int layoutId) {
        ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            if (binding == null) {
                binding = bind(dependency, root, layoutId);
            }
        }
        return binding;
    }
}
