/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * flags from styled attributes that choose which side is derived from the other, plus an optional
 * ancestor id and scales. onMeasure takes the content size (spec size minus padding) and may cap
 * it at a scaled size of that ancestor. It then computes the derived side and passes EXACTLY specs
 * to ImageView's own measuring. Without a drawable or a usable intrinsic size, the incoming specs
 * are passed through unchanged.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * True when bit 2 is set; the width is then computed from the available height.
	 */
	private final boolean heightRatio;
	/**
	 * True when bit 1 is set; the height is then computed from the available width.
	 */
	private final boolean widthRatio;
	private final int parentId;
	private final double widthScale;
	private final double heightScale;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Index 0 holds bit flags: 1 sizes the height from the width, 2 sizes the width from the
		// height, and 3 fits both. Scales default to 1, and a parent id of View.NO_ID means none.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		widthRatio = (array.getInt(0, 0) & 1) == 1;
		heightRatio = (array.getInt(0, 0) & 2) == 2;
		parentId = array.getResourceId(2, View.NO_ID);
		widthScale = array.getFloat(3, 1);
		heightScale = array.getFloat(1, 1);
		array.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View.MeasureSpec.getMode(widthMeasureSpec);
		View.MeasureSpec.getMode(heightMeasureSpec);
		View.MeasureSpec.getSize(widthMeasureSpec);
		View.MeasureSpec.getSize(heightMeasureSpec);
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - (double) paddingX;
		double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - (double) paddingY;
		// Limit the available size to a scaled size of the ancestor with the given id.
		if ((parentId != View.NO_ID) && ((widthScale != 1) || (heightScale != 1))) {
			ViewParent parent = getParent();
			// Walks up until an ancestor with the id is found or the parent is no longer a View,
			// so an id that matches no ancestor leaves the sizes unchanged.
			while (parent instanceof View) {
				View view = (View) parent;
				if (view.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the
						// measured size. Example: a width of 400 with widthScale 0.5 and paddingX
						// 20 gives a limit of 180.
						double widthLimit = (layoutParams.width > 0) ? layoutParams.width : (double) view.getMeasuredWidth();
						widthLimit = ((widthLimit * widthScale)) - paddingX;
						double heightLimit = (layoutParams.height > 0) ? ((layoutParams.height * heightScale)) - paddingY : ((view.getMeasuredHeight() * heightScale)) - paddingY;
						// A limit only shrinks the available size, and a non-positive limit is
						// ignored.
						if ((widthLimit > 0) && (availableWidth > widthLimit)) {
							availableWidth = widthLimit;
						}
						if ((heightLimit > 0) && (availableHeight > heightLimit)) {
							availableHeight = heightLimit;
						}
					}
					// Stops at the nearest matching ancestor, even when it has no layout params.
					break;
				}
				parent = parent.getParent();
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (widthRatio && heightRatio) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// The smaller scale factor keeps the drawable within both bounds. Example:
					// 300x300 available and a 600x200 drawable give factors 0.5 and 1.5, so the
					// view is 300x100 plus padding.
					final double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * ratio) + 0.5) + paddingX, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * ratio) + 0.5) + paddingY, View.MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1 here, so no ratio can be
					// formed.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthRatio) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					final double intrinsicHeight = drawable.getIntrinsicHeight();
					// Adding 0.5 before the int cast rounds to nearest. Example: width 200 and a
					// 100x50 drawable give a height of 100 plus paddingY.
					super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int) ((availableWidth * intrinsicHeight / intrinsicWidth)
							+ 0.5) + paddingY, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightRatio) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					final double intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirrors the width case. Example: height 120 and a 40x60 drawable give a
					// width of 80 plus paddingX.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) ((availableHeight * intrinsicWidth / intrinsicHeight)
							+ 0.5) + paddingX, View.MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
