package com.zalnedex.connect.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zalnedex.connect.R;
import com.zalnedex.connect.ui.view.ConnectionStatus;
import com.zalnedex.connect.uimodules.HorizontalScrollViewWithListener;
import com.zalnedex.connect.uimodules.MaskButton;

public class ControlsBindingImpl extends DeviceStatus {
    // Included layouts
    private static final ViewDataBinding.IncludedLayouts NO_BINDING_INCLUDES = null;
    /**
     * Maps view ids to slots 3 through 22 of the binding array. Slots 0 to 2 (the container and
     * the two labels) are not listed here.
     */
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();
    /**
     * Starts with every bit set so the first executeBindings() applies all bindings. Bits: 0x1 is
     * the view model, 0x2 its field 1, 0x4 its field 3, and 0x8 invalidateAll.
     */
    private long dirtyFlags = -1L;
    static {
        VIEW_IDS.put(R.id.lblBy, 3);
        VIEW_IDS.put(R.id.tgtKickerLogo, 4);
        VIEW_IDS.put(R.id.tailgateAudioTitle, 5);
        VIEW_IDS.put(R.id.hGuideline, 6);
        VIEW_IDS.put(R.id.vGuideline, 7);
        VIEW_IDS.put(R.id.linearlayout_logos, 8);
        VIEW_IDS.put(R.id.guideline3, 9);
        VIEW_IDS.put(R.id.product_logo, 10);
        VIEW_IDS.put(R.id.lblTutorialButton, 11);
        VIEW_IDS.put(R.id.tgtTutorialButton, 12);
        VIEW_IDS.put(R.id.control_scroll_container, 13);
        VIEW_IDS.put(R.id.controls_layout, 14);
        VIEW_IDS.put(R.id.imageview_source_status, 15);
        VIEW_IDS.put(R.id.control_power_btn, 16);
        VIEW_IDS.put(R.id.control_menu_btn, 17);
        VIEW_IDS.put(R.id.control_toggle_mute, 18);
        VIEW_IDS.put(R.id.control_volume_down, 19);
        VIEW_IDS.put(R.id.control_volume_up, 20);
        VIEW_IDS.put(R.id.view_pager, 21);
        VIEW_IDS.put(R.id.tab_layout, 22);
    }

    public ControlsBindingImpl(DataBindingComponent components, View root) {
        // 23 slots cover indexes 0 through 22.
        this(components, root, mapBindings(components, root, 23, NO_BINDING_INCLUDES, VIEW_IDS));
    }

    /**
     * Receives the views mapped from the layout.
     */
    private ControlsBindingImpl(DataBindingComponent bindingComponent,
                                                    View root,
                                                    Object[] bindings) {
        // Local field count 1 covers the view model, which is observed as local field 0.
        super(bindingComponent,
                root,
                1,
                (MaskButton) bindings[17],
                (MaskButton) bindings[16],
                (HorizontalScrollViewWithListener) bindings[13],
                (MaskButton) bindings[18],
                (MaskButton) bindings[19],
                (MaskButton) bindings[20],
                (FrameLayout) bindings[14],
                (Guideline) bindings[9],
                (Guideline) bindings[6],
                (ImageView) bindings[15],
                (AppCompatTextView) bindings[3],
                (TextView) bindings[1],
                (TextView) bindings[2],
                (MaskButton) bindings[11],
                (LinearLayout) bindings[0],
                (ConstraintLayout) bindings[8],
                (ImageView) bindings[10],
                (TabLayout) bindings[22],
                (AppCompatTextView) bindings[5],
                (AppCompatImageView) bindings[4],
                (MaskButton) bindings[12],
                (Guideline) bindings[7],
                (ViewPager2) bindings[21]);
        // Set local variables.
        this.primaryLabel.setTag(null);
        this.secondaryLabel.setTag(null);
        this.containerLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Handles a change of an observed field; only the view model (local field 0) is observed.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids other than 0 are ignored and return false.
        switch (localFieldId) {
            case 0: {
                return onViewModelChanged((ConnectionStatus) object, fieldId);
            }
        }
        return false;
    }

    /**
     * Marks the bindings that depend on the changed property as dirty.
     */
    private boolean onViewModelChanged(ConnectionStatus viewModel, int fieldId) {
        // Field ids other than 0, 1 and 3 return false and mark nothing dirty.
        if (fieldId == 0) {
            synchronized(this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    /**
     * Set the ConnectionStatus object and prepare data for the UI.
     */
    @Override
    public void setViewModel(ConnectionStatus viewModel) {
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        synchronized(this) {
            // Bit 0x1 matches both masks in executeBindings(), so text and color are both
            // recomputed for the new view model.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }


    /**
     * Updates the texts and colors shown on the UI label fields
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so a change that arrives during
            // this pass sets new bits for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // == Set default color, text == //
        int color = 0;
        // These defaults are applied when the view model is null: null text and color 0.
        String text = null;
        // == ViewModel == //
        ConnectionStatus viewModel = this.viewModel;

        // == Set text and color values == //
        if ((dirtyFlags & 15) != 0) {
            // == Get text == //
            if (((dirtyFlags & 11) != 0) && (viewModel != null)) {
                // The mask 11 above is 0x1|0x2|0x8: the text follows the view model, its field 1,
                // or a full invalidate.
                text = viewModel.getStatusText();
            }
            // == Get color == //
            if (((dirtyFlags & 13) != 0) && (viewModel != null)) {
                // The mask 13 above is 0x1|0x4|0x8: the color follows the view model, its field 3,
                // or a full invalidate.
                color = viewModel.getStatusColor();
            }
        }
        // == Set labels text == //
        if ((dirtyFlags & 11) != 0) {
            // Both labels always receive the same text.
            TextViewBindingAdapter.setText(this.primaryLabel, text);
            TextViewBindingAdapter.setText(this.secondaryLabel, text);
        }
        // == Set labels color == //
        if ((dirtyFlags & 13) != 0) {
            this.primaryLabel.setTextColor(color);
            this.secondaryLabel.setTextColor(color);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True until executeBindings() clears the flags. Because the initial value is -1L, this
            // is true before the first pass.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
            // Replaces the flags rather than ORing them. 0x8 alone matches both 11 and 13, so text
            // and color are both recomputed.
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }

}
