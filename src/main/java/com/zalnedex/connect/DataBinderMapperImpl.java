/*
 * Maps layout ids to generated data-binding classes. A static table assigns controls_main_view the
 * index 1. getDataBinder checks the root view's tag and builds a ControlsBindingImpl.
 * collectDependencies adds the base-adapters mapper, so the framework also consults it.
 */
package com.zalnedex.connect;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zalnedex.connect.databinding.ControlsBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseIntArray layoutIds;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray(1);
        layoutIds = sparseIntArray;
        // Index 1 is the value the switch in getDataBinder tests.
        sparseIntArray.put(R.layout.controls_main_view, 1);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // SparseIntArray returns 0 for unknown keys, so only registered layouts pass the
        // greater-than-zero check; any other layout gets null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            if (tag == null) throw new RuntimeException("view must have a tag");
            if (localizedLayoutId == 1) {
                // The tag written at layout inflation must match exactly; any other tag is
                // reported as invalid rather than bound.
                if ("layout/controls_main_view_0".equals(tag)) {
                    return new ControlsBindingImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for controls_main_view is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // This overload returns null in every case. It throws only when a registered layout's
        // first view has no tag.
        if (views == null || views.length == 0 || layoutIds.get(layoutId) <= 0) return null;
        if (views[0].getTag() == null) throw new RuntimeException("view must have a tag");
        return null;
    }

}
