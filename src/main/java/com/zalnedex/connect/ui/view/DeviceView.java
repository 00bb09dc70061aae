/*
 * Compound view that shows a product's picture, name and version panel, and falls back to a
 * placeholder image when no product is given. The constructor inflates device_view under the theme
 * of MainActivity's primary product, then calls setDevice(null), so device holds a default
 * Bf400Product from then on and updateVersionInfo can always read a connection. setDevice records
 * whether the placeholder is on screen. A tap on the image then either opens MainActivity's
 * overlay or flips the version panel.
 */
package com.zalnedex.connect.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.zalnedex.connect.AttrIds;
import com.zalnedex.connect.R;
import com.zalnedex.connect.product.Bf400Product;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.protocol.ModuleRegistry;

public class DeviceView extends LinearLayout {

    private Product device;
    /**
     * Kept so getPlaceholderImage can read a drawable attribute from the XML that created this
     * view.
     */
    private AttributeSet attributes;
    private ImageView deviceImage;
    private ConstraintLayout deviceInfoView;
    private ConstraintLayout versionInfoView;
    private TextView nameLabel;
    private TextView updateButton;

    /**
     * True only while setDevice was last called with null; it decides what a tap on the image
     * does.
     */
    private boolean placeholderShown = false;

    public DeviceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        attributes = attributeSet;
        LayoutInflater baseInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Requires the context to resolve to a MainActivity whose settings has a non-null primary
        // product.
        int themeId = MainActivity.from(context).settings.getPrimary().getThemeResId();
        // Cloning the inflater with a themed wrapper makes the inflated children resolve theme
        // attributes from the product theme instead of the caller's theme.
        LayoutInflater inflater = baseInflater.cloneInContext(new ContextThemeWrapper(context, themeId));
        inflater.inflate(R.layout.device_view, this, true);

        deviceImage = findViewById(R.id.imgDeviceImage);
        deviceInfoView = findViewById(R.id.viewDeviceInfo);
        versionInfoView = findViewById(R.id.viewVersionInfo);
        nameLabel = findViewById(R.id.lblDoubleKick);
        updateButton = findViewById(R.id.btnUpdate);

        setupListeners();
        setDevice(null);
    }

    private void setupListeners() {
        deviceImage.setOnClickListener(this::onDeviceImageClick);
    }

    private void onDeviceImageClick(View view) {
        if (placeholderShown) {
            MainActivity.from(getContext()).showOverlay();
        } else if (device != null) {
            // A fully hidden version panel is not toggled
            if (versionInfoView.getVisibility() == GONE) {
                return;
            }
            // Flips between VISIBLE and INVISIBLE, so the panel keeps its space in the layout
            // either way.
            versionInfoView.setVisibility(versionInfoView.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
        }
    }

    private Drawable getPlaceholderImage() {
        // Reads the first attribute of AttrIds.singleAttr from this view's XML attributes; the
        // TypedArray is recycled right after, as the framework requires.
        TypedArray attrs = getContext().obtainStyledAttributes(attributes, AttrIds.singleAttr, 0, 0);
        Drawable image = attrs.getDrawable(0);
        attrs.recycle();

        // Side effect: the info panel is shown only when the layout supplies its own image; with
        // the image_ghost fallback it stays invisible.
        deviceInfoView.setVisibility(image == null ? INVISIBLE : VISIBLE);

        if (image == null) {
            image = getContext().getDrawable(R.drawable.image_ghost);
        }

        return image;
    }

    public void hideDeviceInfo() {
        if (device == null) {
            deviceInfoView.setVisibility(GONE);
        }
        versionInfoView.setVisibility(GONE);
        nameLabel.setVisibility(GONE);
    }

    /**
     * Called by setDevice on every change, including the default product, so getConnection() and
     * its state objects must be non-null at that point.
     */
    public void updateVersionInfo() {
        Resources resources = getResources();
        ModuleRegistry connection = device.getConnection();

        TextView modelLabel = findViewById(R.id.lblModel);
        TextView hardwareLabel = findViewById(R.id.lblHardwareVersion);
        TextView firmwareLabel = findViewById(R.id.lblFirmwareVersion);
        TextView btLabel = findViewById(R.id.lblBtVersion);

        ImageView batteryIndicator = findViewById(R.id.imgBatteryLevel);
        // The charge icon toggles between VISIBLE and INVISIBLE, so it keeps its slot.
        int chargeStatus = connection.system.state.isCharging() ? VISIBLE : INVISIBLE;
        findViewById(R.id.imgChargeStatus).setVisibility(chargeStatus);

        modelLabel.setText(device.getModelName());
        hardwareLabel.setText(resources.getString(R.string.hardware_rev_placeholder,
                connection.system.state.getHardwareRev()));
        firmwareLabel.setText(resources.getString(R.string.firmware_rev_placeholder,
                connection.system.state.getFirmwareVersion()));
        // The Bluetooth label reads its version from connection.settings, not from system.state
        // like the two labels above.
        btLabel.setText(resources.getString(R.string.bluetooth_rev_placeholder,
                connection.settings.settings.getFirmwareVersion()));

        // The battery image picks what to draw from its image level, so the product's battery
        // level is passed as that level.
        batteryIndicator.setImageLevel(device.getBatteryLevel());
    }

    public void setDevice(Product device) {
        // From here on the argument, not the field, drives the placeholder checks, because the
        // field is never null after this line.
        this.device = device == null ? new Bf400Product(getContext()) : device;

        deviceInfoView.setVisibility(device == null ? INVISIBLE : VISIBLE);
        nameLabel.setVisibility(device == null ? VISIBLE : GONE);
        // Even the default product decides whether the update button is shown.
        updateButton.setVisibility(this.device.isUpdateAvailable() ? VISIBLE : INVISIBLE);
        // getPlaceholderImage runs after the visibility line above, and it can set the info panel
        // back to VISIBLE when the XML supplies an image.
        deviceImage.setImageDrawable(device == null ? getPlaceholderImage() : this.device.getIcon());
        placeholderShown = device == null;

        updateVersionInfo();
    }
}
