/*
 * Draws an optional foreground drawable on top of a LinearLayoutCompat after the children have
 * drawn. The constructor reads the drawable, its gravity and the inside-padding flag from XML
 * attributes. The foreground's bounds are computed lazily: onLayout and onSizeChanged only raise
 * foregroundBoundsChanged, and the next draw recomputes the bounds from the view size, padding and
 * gravity, then clears the flag. The state, hotspot and jump callbacks forward view events to the
 * drawable. verifyDrawable lets the drawable invalidate this view through the callback that
 * setForeground installs.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {

    /**
     * Reused container rectangle, either the whole view or the padded area, so draw allocates
     * nothing per frame.
     */
    private final Rect selfBounds;

    /**
     * Reused output rectangle that Gravity.apply fills and that becomes the drawable's bounds.
     */
    private final Rect overlayBounds;

    private int foregroundGravity;

    private Drawable foreground;

    /**
     * When true, the foreground spans the full view including padding; when false, it is inset by
     * the padding.
     */
    protected boolean foregroundInPadding;

    /**
     * Dirty flag raised by layout or size changes and cleared only by draw, after it recomputes
     * the foreground bounds.
     */
    boolean foregroundBoundsChanged;

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet) {
        // Delegates with a defStyleAttr of 0, so no default style attribute is applied.
        this(context, attributeSet, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the foreground paints over them.
        super.draw(canvas);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                Rect container = this.selfBounds;
                Rect bounds = this.overlayBounds;
                // Sizes are in local coordinates. Example: a 200x100 view with padding 10 and
                // foregroundInPadding false gives a container of (10,10,190,90). With FILL gravity
                // the drawable fills that container; with TOP|START and a 24x24 intrinsic size,
                // its bounds become (10,10,34,34).
                int right = getRight() - getLeft();
                int bottom = getBottom() - getTop();
                if (this.foregroundInPadding) {
                    container.set(0, 0, right, bottom);
                } else {
                    container.set(getPaddingLeft(), getPaddingTop(), right - getPaddingRight(), bottom - getPaddingBottom());
                }
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), container, bounds);
                drawable.setBounds(bounds);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    @TargetApi(21)
    public void drawableHotspotChanged(float x, float y) {
        // Moves the ripple or touch hotspot of the foreground along with the view's own hotspot.
        super.drawableHotspotChanged(x, y);
        Drawable drawable = this.foreground;
        if (drawable != null) {
            drawable.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable drawable = this.foreground;
        // Only stateful drawables react to pressed or focused state, so others are skipped.
        if (drawable != null && drawable.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable drawable = this.foreground;
        if (drawable != null) {
            // Skips any state-transition animation, so the foreground shows its final look at
            // once.
            drawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR-ing keeps a pending recompute alive when a later layout reports no change before the
        // next draw.
        this.foregroundBoundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        Drawable current = this.foreground;
        if (current != drawable) {
            if (current != null) {
                // Detaching the old drawable's callback and unscheduling its runnables stops it
                // from invalidating or animating this view after it is replaced.
                current.setCallback(null);
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // Clears the will-not-draw optimisation, so draw runs and paints the foreground.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    // Brings the new drawable in line with the current pressed or focused state
                    // straight away.
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                // With no foreground left, drawing can be skipped again.
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (this.foregroundGravity != gravity) {
            // Fills in any missing axis. Example: Gravity.BOTTOM alone becomes BOTTOM|START, and
            // Gravity.END alone becomes END|TOP. The equality check runs before this defaulting.
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            this.foregroundGravity = gravity;
            if (gravity == Gravity.FILL && this.foreground != null) {
                this.foreground.getPadding(new Rect());
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Without this, invalidations and scheduled animation frames from the foreground would be
        // rejected by the view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }

    public ForegroundLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        // Defaults that apply when the XML does not override them.
        this.foregroundGravity = Gravity.FILL;
        this.foregroundInPadding = true;
        this.foregroundBoundsChanged = false;
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // The attribute value is stored as-is, without the START and TOP defaulting that
        // setForegroundGravity adds.
        this.foregroundGravity = attributes.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = attributes.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            // setForeground runs before the inside-padding flag is read. This is fine because that
            // flag is only used later, in draw.
            setForeground(drawable);
        }
        this.foregroundInPadding = attributes.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // The TypedArray must be recycled once all the values are read.
        attributes.recycle();
    }
}
