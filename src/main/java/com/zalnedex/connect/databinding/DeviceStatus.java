/*
 * Holds the views that the data bindings update and declares how a status view model is attached.
 * A subclass such as ControlsBindingImpl calls the constructor with every view mapped from the
 * layout, then reads viewModel and writes the two labels when it binds. Only the container and the
 * two labels are kept; the other views passed in are not stored.
 */
package com.zalnedex.connect.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.zalnedex.connect.ui.view.ConnectionStatus;
import com.zalnedex.connect.uimodules.HorizontalScrollViewWithListener;
import com.zalnedex.connect.uimodules.MaskButton;

public abstract class DeviceStatus extends ViewDataBinding {
    /**
     * Set in setViewModel and read when bindings run; null until a model is attached, in which
     * case no text or color is taken from it.
     */
    protected ConnectionStatus viewModel;

    /**
     * In ControlsBindingImpl this registers the model for change tracking and requests a rebind,
     * so later property changes update the labels.
     */
    public abstract void setViewModel(ConnectionStatus viewModel);

    // View components
    public final LinearLayout containerLayout;
    /**
     * Both labels receive the same status text and color from the view model.
     */
    public final TextView primaryLabel;
    public final TextView secondaryLabel;

    /**
     * This constructor will be invoked by the generated class to construct the DataBinding (DB).
     */
    protected DeviceStatus(Object componentParam,
                                 View root,
                                 int localFieldCount,
                                 MaskButton btnMenu,
                                 MaskButton btnPower,
                                 HorizontalScrollViewWithListener controlScrollContainer,
                                 MaskButton btnAudioMute,
                                 MaskButton btnVolumeDown,
                                 MaskButton btnVolumeUp,
                                 FrameLayout buttons,
                                 Guideline guideButtonLandscape,
                                 Guideline hGuideline,
                                 ImageView imageview_source_status,
                                 AppCompatTextView lblBy,
                                 TextView primaryLabel,
                                 TextView secondaryLabel,
                                 MaskButton lblTutorialButton,
                                 LinearLayout tailgateAudioContainerLayout,
                                 ConstraintLayout tailgateAudioLogos,
                                 ImageView productLogo,
                                 TabLayout tabLayout,
                                 AppCompatTextView tailgateAudioTitle,
                                 AppCompatImageView tgtKickerLogo,
                                 MaskButton tgtTutorialButton,
                                 Guideline vGuideline,
                                 ViewPager2 pager) {
        // localFieldCount tells the base binding how many observable fields are tracked;
        // ControlsBindingImpl passes 1, for the view model.
        super(componentParam, root, localFieldCount);
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        // Set other local variables
        this.containerLayout = tailgateAudioContainerLayout;
    }
}
