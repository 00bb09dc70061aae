// Stand-in for androidx.databinding.DataBinderMapper: maps a layout id to its binding class.
package androidx.databinding;

import android.view.View;

import java.util.List;

/**
 * Unlike the library class, this one declares no getLayoutId or convertBrIdToString.
 */
public abstract class DataBinderMapper {

    /** Mappers of other modules, asked for layouts this one does not know. */
    public abstract List<DataBinderMapper> collectDependencies();

    /** The binding for a layout with one root view, or null when the layout is not known. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);

    /** The binding for a layout with several root views, or null when the layout is not known. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
            int layoutId);
}
