/*
 * Holds the settings that drawables built from it share, such as the shape model, tints, corner
 * radius, scale, alpha, shadow and padding values. The copy constructor carries every field into a
 * new state, and newDrawable creates a ServerSelectCallback around this state, marked as mutated.
 */
package app.vpn;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import shadow.ShadowSupport;

public class DrawableState extends Drawable.ConstantState {
    public ColorStateList fillTint = null;
    public ColorStateList strokeTint = null;
    public ColorStateList rippleTint = null;
    public ColorStateList textTint = null;

    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    public ShapeModel shape;
    public ShadowSupport shadowSupport;
    public float cornerRadius;
    public Rect padding = null;

    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    public int alpha = 255;
    public float elevation = 0;
    public float shadowRadius = 0;
    public float shadowOffset = 0;

    public int paddingLeft = 0;
    public int paddingTop = 0;
    public int paddingRight = 0;
    public int paddingBottom = 0;

    public boolean hasShadow = false;
    public Paint.Style fillStyle = Paint.Style.FILL_AND_STROKE;

    /**
     * Shadow support starts null, and all other fields keep their declared defaults: alpha 255,
     * scale 1, SRC_IN tint mode and FILL_AND_STROKE.
     */
    public DrawableState(ShapeModel shape) {
        this.shape = shape;
        this.shadowSupport = null;
    }

    /**
     * Copies every field; tints, shape and shadow support are shared by reference, while padding
     * gets its own Rect so editing one state's padding leaves the other's unchanged.
     */
    public DrawableState(DrawableState orig) {
        this.shape = orig.shape;
        this.shadowSupport = orig.shadowSupport;
        this.cornerRadius = orig.cornerRadius;
        this.fillTint = orig.fillTint;
        this.strokeTint = orig.strokeTint;
        this.tintMode = orig.tintMode;
        this.textTint = orig.textTint;
        this.alpha = orig.alpha;
        this.scaleX = orig.scaleX;
        this.paddingRight = orig.paddingRight;
        this.paddingLeft = orig.paddingLeft;
        this.hasShadow = orig.hasShadow;
        this.scaleY = orig.scaleY;
        this.elevation = orig.elevation;
        this.shadowRadius = orig.shadowRadius;
        this.shadowOffset = orig.shadowOffset;
        this.paddingTop = orig.paddingTop;
        this.paddingBottom = orig.paddingBottom;
        this.rippleTint = orig.rippleTint;
        this.fillStyle = orig.fillStyle;

        // A null padding stays null in the copy.
        if (orig.padding != null) {
            this.padding = new Rect(orig.padding);
        }
    }

    @Override
    public Drawable newDrawable() {
        // The new drawable receives this state object itself and is flagged as mutated.
        ServerSelectCallback drawable = new ServerSelectCallback(this);
        drawable.mutated = true;
        return drawable;
    }

    @Override
    public final int getChangingConfigurations() {
        // Returning 0 declares that no configuration change affects drawables made from this
        // state.
        return 0;
    }
}
