/*
 * Measures an ImageView whose width, height or both are derived from the drawable's intrinsic
 * size, so the image keeps its proportions. The constructor reads an adjust bit mask, an optional
 * ancestor view id and two ratios from styled attributes. onMeasure then subtracts padding from
 * the offered size and may cap it to a fraction of the matching ancestor. It then hands exact
 * measure specs to ImageView.onMeasure. Whenever the drawable is missing, has no usable intrinsic
 * size or no adjust bit is set, the default ImageView measuring is used instead.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This sub-class of <link>ImageView</link> can adjust its width or height to the aspect
 * ratio of the image that it displays.
 *
 * 该ImageView子类可以调整自己的宽度或高度以保持图片本来的比例
 */
 @SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {

    /**
     * When this is the only flag set, onMeasure keeps the width spec and derives the height from
     * the available width.
     */
    private final boolean adjustWidth;

    /**
     * When this is the only flag set, the height spec is kept and the width is derived from the
     * available height.
     */
    private final boolean adjustHeight;

    /**
     * Fraction of the matched ancestor's width that may be used, before this view's horizontal
     * padding is taken off.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * Id of the ancestor whose size caps the measurement, or View.NO_ID for none.
     */
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by styleable index, and recycle must follow the last read because it
        // hands the TypedArray back for reuse.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        int adjust = a.getInt(0, 0);

        // adjust is a bit mask: 1 sets only adjustWidth, 2 only adjustHeight, 3 both, and 0 (the
        // default) neither.
        adjustWidth = (adjust & 0x01) == 0x01;
        adjustHeight = (adjust & 0x02) == 0x02;

        parentViewId = a.getResourceId(2, View.NO_ID);
        // Both ratios default to 1f, which on its own keeps the ancestor cap from being applied.
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        double maxWidth;
        double maxHeight;

        // Padding is removed first so every later size is content size; it is added back when the
        // exact specs are built.
        final int paddingTotalH = getPaddingLeft() + getPaddingRight();
        final int paddingTotalV = getPaddingTop() + getPaddingBottom();

        widthSize -= paddingTotalH;

        maxWidth = widthSize;

        heightSize -= paddingTotalV;

        maxHeight = heightSize;

        // Limit the available size to a fraction of the size of the configured ancestor view
        if (parentViewId != View.NO_ID) {
            // Ratios of exactly 1.0 on both sides skip the ancestor walk entirely.
            if (!(widthRatio == 1.0 && heightRatio == 1.0)) {
                View parent = getParent() instanceof View ? (View) getParent() : null;

                // Walks up from the direct parent until a view with parentViewId is found; only
                // the first match is used, and the walk ends at the first parent that is not a
                // View.
                while (parent != null) {
                    if (parent.getId() == parentViewId) {
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        
                        if (params != null) {
                            double containerWidth;
                            
                            // A fixed layout width takes priority over the measured one. Example:
                            // a 600 px ancestor, widthRatio 0.5 and 20 px padding give 280, which
                            // replaces a maxWidth of 500.
                            if (params.width > 0) {
                                containerWidth = params.width * widthRatio - paddingTotalH;
                            } else {
                                containerWidth = parent.getMeasuredWidth() * widthRatio - paddingTotalH;
                            }
                            
                            double containerHeight;
                            
                            if (params.height > 0) {
                                containerHeight = params.height * heightRatio - paddingTotalV;
                            } else {
                                containerHeight = parent.getMeasuredHeight() * heightRatio - paddingTotalV;
                            }

                            // The cap can only shrink the limit, and a container size of zero or
                            // less, such as a ratio leaving less than the padding, is ignored.
                            if (containerWidth > 0 && maxWidth > containerWidth) {
                                maxWidth = containerWidth;
                            }

                            if (containerHeight > 0 && maxHeight > containerHeight) {
                                maxHeight = containerHeight;
                            }
                        }
                        
                        break;
                    }

                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    // The smaller of the two scale factors is used so the image fits both limits.
                    // Example: a 200x100 image in 400x400 gives min(2, 4) = 2, so 400x200 plus
                    // padding.
                    // A side whose measure mode is unspecified sets no limit. If neither side sets
                    // one, the default measuring is used.
                    double aspectRatioW = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxWidth / w);
                    if (heightMode != MeasureSpec.UNSPECIFIED) {
                        aspectRatioW = Math.min(aspectRatioW, Math.abs(maxHeight / h));
                    }
                    if (Double.isInfinite(aspectRatioW)) {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                        return;
                    }

                    // Adding 0.5 before the int cast rounds these positive values to the nearest
                    // pixel.
                    int width = paddingTotalH + (int) (w * aspectRatioW + 0.5);
                    int height = paddingTotalV + (int) (h * aspectRatioW + 0.5);
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;
                }
            } else if (adjustWidth) {
                // Height follows the available width: maxWidth 300 and a 200x100 drawable give 300
                // * 100 / 200 = 150, plus vertical padding, while the width spec passes through
                // unchanged.
                double ih = d.getIntrinsicWidth();

                if (ih > 0) {
                    double iv = d.getIntrinsicHeight();
                    int height = paddingTotalV + (int) (maxWidth * iv / ih + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

                    return;
                } else {
                    // A drawable with no positive intrinsic width (getIntrinsicWidth returns -1
                    // when it has none) gives no ratio, so default measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;
                }
            } else if (adjustHeight) {
                double iv = d.getIntrinsicHeight();

                if (iv > 0) {
                    double ih = d.getIntrinsicWidth();
                    // Mirror of the width case: maxHeight 100 and a 200x100 drawable give a width
                    // of 200 plus horizontal padding.
                    int width = paddingTotalH + (int) (maxHeight * ih / iv + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);

                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                return;
            }
        }
        
        // Without a drawable there is no ratio to keep.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
