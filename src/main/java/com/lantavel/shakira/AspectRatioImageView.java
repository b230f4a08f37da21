package com.lantavel.shakira;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Subclass of {@link ImageView} that has aspect ratio features. The view can be
 * marked as sized relative to one of its parent views.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Fractions of the ratio parent's size. Both default to 1.0, and when both are 1.0 the parent
     * lookup is skipped entirely.
     */
    private final double heightRatio;
    private final double widthRatio;
    private final int ratioParentId;
    private final boolean adjustHeight;
    private final boolean adjustWidth;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, 
                R.styleable.AspectRatioImageView, defaultStyle, 0);
        // Flag bits of the adjust attribute: 1 adjusts the height, 2 adjusts the width
        adjustHeight = (a.getInt(0, 0) & 1) == 1;
        adjustWidth = (a.getInt(0, 0) & 2) == 2;
        ratioParentId = a.getResourceId(2, View.NO_ID);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        // All values are read before recycle(), because the TypedArray must not be used after it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddedWidth = getPaddingLeft() + getPaddingRight();
        int paddedHeight = getPaddingTop() + getPaddingBottom();

        // The available size excludes padding. It can be negative when the padding exceeds the
        // spec size.
        double availableWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddedWidth);
        double availableHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddedHeight);

        // If this view has been marked to be constrained within the size 
        // of a parent, limit the available size by the ratio of that parent
        if ((ratioParentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // See if the parent view has been specified
            ViewParent parent = getParent();
            // Walk up the ancestors until one has ratioParentId. The loop ends when the parent is
            // no longer a View.
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {                
                        // Set up from the layout parameters if they have been set
                        
                        // Check for specific layout given
                        // otherwise use the size that has been measured
                        double parentRestrictWidth;
                        // A positive lp.width is an explicit pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured width,
                        // which may still be 0 before the parent's first measure.
                        if (lp.width > 0) {
                            parentRestrictWidth = lp.width;
                        } else {
                            parentRestrictWidth = parentView.getMeasuredWidth();
                        }
                        // Example: a parent 1000 px wide, widthRatio 0.5 and 20 px of padding give
                        // 1000 * 0.5 - 20 = 480.
                        parentRestrictWidth = (parentRestrictWidth * widthRatio) - (double) paddedWidth;
                        
                        double parentRestrictHeight;
                        if (lp.height > 0) {
                            parentRestrictHeight = lp.height;
                        } else {
                            parentRestrictHeight = parentView.getMeasuredHeight();
                        }
                        parentRestrictHeight = (parentRestrictHeight * heightRatio) - (double) paddedHeight;
                        
                        // Adjust the sizes as necessary
                        if (parentRestrictWidth > 0) {
                            if (availableWidth > parentRestrictWidth) {
                                availableWidth = parentRestrictWidth;
                            }
                        } 
                        if (parentRestrictHeight > 0) {
                            if (availableHeight > parentRestrictHeight) {
                                availableHeight = parentRestrictHeight;
                            }
                        }
                    }
                    // Stop at the first matching ancestor, even when it has no layout params.
                    break;
                } else {
                    parent = parentView.getParent();
                }
            }
        }
        
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags set, the drawable is scaled uniformly by the smaller ratio so that
            // it fits. Example: 400x300 available and a 200x100 drawable give min(2, 3) = 2, so
            // the result is 400x200.
            if (adjustHeight && adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1. Skipping them avoids dividing by
                // zero or by a negative value.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Fixed size images will be scaled up to screen size as necessary
                    int scaledWidth;
                    int scaledHeight;
                    double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth),
                            Math.abs(availableHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    scaledWidth = (int) (intrinsicWidth * ratio + 0.5);
                    scaledHeight = (int) (intrinsicHeight * ratio + 0.5);
                    // EXACTLY forces the scaled size, with the padding added back.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(scaledWidth + paddedWidth, MeasureSpec.EXACTLY), 
                            MeasureSpec.makeMeasureSpec(scaledHeight + paddedHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    int scaledHeight;
                    // The height follows the width. Example: 300 px available and a 200x100
                    // drawable give 300 * 100 / 200 = 150.
                    scaledHeight = (int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5);
                    super.onMeasure(widthMeasureSpec, // Keep the same width spec
                            MeasureSpec.makeMeasureSpec(scaledHeight + paddedHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustWidth) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Fixed size images will be scaled up to screen size as necessary
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    int scaledWidth;
                    // The width follows the height. Example: 150 px available and a 200x100
                    // drawable give 150 * 200 / 100 = 300.
                    scaledWidth = (int) (availableHeight * intrinsicWidth / intrinsicHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + paddedWidth, MeasureSpec.EXACTLY), 
                            heightMeasureSpec); // Keep the same height spec
                    return;
                }
            }
        }
        
        // Used when there is no drawable, no adjust flag is set, or the intrinsic size is unknown.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
