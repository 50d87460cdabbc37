/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads lock
 * flags, an optional ancestor id and two ratios from XML attributes. onMeasure starts from the
 * incoming spec sizes minus padding and may cap them by a fraction of that ancestor's size. It
 * then replaces one or both specs with EXACTLY sizes derived from the drawable's intrinsic
 * dimensions before delegating to ImageView.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean lockWidth;
    private final boolean lockHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1 fixes the width and derives the height; bit 2 does the reverse. A value of 3 fits
        // the drawable inside both dimensions, and 0 leaves the specs untouched.
        int flags = a.getInt(R.styleable.AspectRatioImageView_lockDimensions, 0);
        lockWidth = ((flags & 1) == 1);
        lockHeight = ((flags & 2) == 2);

        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, NO_ID);

        // Both ratios default to 1. The ancestor cap in onMeasure applies only when an id is set
        // and at least one ratio differs from 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        double predefinedWidth = widthSize - horizontalPadding;
        double predefinedHeight = heightSize - verticalPadding;

        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View parent = (View) getParent();
            // Walks up the ancestors and stops at the first one with a matching id. If none
            // matches, no cap is applied.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        double width;
                        // A positive fixed layout size takes precedence. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those cases fall back to the ancestor's
                        // current measured size.
                        if (parentLayoutParams.width > 0) {
                            width = parentLayoutParams.width * widthRatio - horizontalPadding;
                        } else {
                            width = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }

                        double height;
                        if (parentLayoutParams.height > 0) {
                            height = parentLayoutParams.height * heightRatio - verticalPadding;
                        } else {
                            height = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }

                        // The cap can only shrink the size, and it is ignored when non-positive.
                        // Example: ancestor width 1000, ratio 0.5, padding 20 gives 480, so an
                        // available width of 700 becomes 480.
                        if (width > 0 && predefinedWidth > width) {
                            predefinedWidth = width;
                        }

                        if (height > 0 && predefinedHeight > height) {
                            predefinedHeight = height;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (lockWidth && lockHeight) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps the drawable inside both limits. Example: a 200x100
                    // drawable with 480x300 available gives scales 2.4 and 3. Using 2.4 yields
                    // 480x240, and adding 0.5 rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(predefinedWidth / intrinsicWidth), Math.abs(predefinedHeight / intrinsicHeight));
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                }
            } else if (lockWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Only the height spec changes. Example: a 200x100 drawable at a width of 480
                    // gets a height of 100*480/200 = 240 plus padding.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * predefinedWidth / intrinsicWidth + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                }
            } else if (lockHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // This mirrors the width-locked case. Example: a 200x100 drawable at a height
                    // of 300 gets a width of 600 plus padding.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * predefinedHeight / intrinsicHeight + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
                }
            }
        }

        // When there is no drawable, no lock, or non-positive intrinsic sizes, the original specs
        // reach ImageView unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
