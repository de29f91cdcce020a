package com.solnorex.onepieceringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that scales itself to the aspect ratio of its drawable.
 *
 * <p>A flags attribute selects whether the view height follows the view
 * width, the view width follows the view height, or both (the drawable is
 * fitted into the available space).</p>
 *
 * <p>Optionally a reference view (an ancestor of this view) together with a
 * width ratio and a height ratio limits the available space: the width is at
 * most the reference width x width ratio, the height at most the reference
 * height x height ratio.  Both ratios default to 1.0, in which case the
 * reference view is ignored.</p>
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 0x01 of the flags attribute sets this and bit 0x02 sets widthFollowsHeight. With both
	 * set the drawable is fitted; with neither, measuring is left to ImageView.
	 */
	private final boolean heightFollowsWidth;
	private final boolean widthFollowsHeight;
	private final int referenceViewId;
	private final double heightRatio;
	private final double widthRatio;
	
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		this.heightFollowsWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x01) == 1);
		this.widthFollowsHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x02) == 2);
		// -1 means no reference view was given.
		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int vwMode = MeasureSpec.getMode(widthMeasureSpec);
		int vhMode = MeasureSpec.getMode(heightMeasureSpec);
		int vw = MeasureSpec.getSize(widthMeasureSpec);
		int vh = MeasureSpec.getSize(heightMeasureSpec);
		
		int xPadding, yPadding;
		xPadding = getPaddingLeft() + getPaddingRight();
		yPadding = getPaddingTop() + getPaddingBottom();
		double dw, dh, vv, hv, vwr, vhr;
		// Space left for the drawable once padding is removed. It can be negative when the padding
		// is larger than the spec size.
		vv = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
		hv = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
		
		/*
		 * if reference view and either ratio is specified, then
		 * adjust width and height downward (if needed)
		 */
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View view = null;
			ViewParent p = this.getParent();
			ViewGroup.LayoutParams rlp = null;
			// the top of the hierarchy has a parent that is not a View
			while (p instanceof View) {
				if (((View) p).getId() == referenceViewId) {
					view = (View) p;
					rlp = view.getLayoutParams();
					break;
				}
				p = p.getParent();
			}
			// Only ancestors are searched. If none has the id, the available space is left
			// unchanged.
			if (rlp != null) {
				// A positive layout size is a fixed size. MATCH_PARENT and WRAP_CONTENT are
				// negative, so the measured size is used instead. Example: 400 x 0.5 - 20 padding
				// gives a 180 limit. The limit only shrinks the space, never grows it.
				dw = (rlp.width > 0 ? rlp.width : view.getMeasuredWidth()) * widthRatio - xPadding;
				dh = (rlp.height > 0 ? rlp.height : view.getMeasuredHeight()) * heightRatio - yPadding;
				if (dw > 0.0 && vv > dw) {
					vv = dw;
				}
				if (dh > 0.0 && hv > dh) {
					hv = dh;
				}
			}
		}
		
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (heightFollowsWidth && widthFollowsHeight) {
				dw = drawable.getIntrinsicWidth();
				dh = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so it falls back to default
				// measuring.
				if (dw > 0.0 && dh > 0.0) {
					vwr = Math.abs(vv / dw);
					vhr = Math.abs(hv / dh);
					// The smaller scale fits both sides. Example: 300x200 available and a 100x100
					// drawable give r = min(3, 2) = 2, so the view is 200x200 plus padding. A side
					// with no limit (UNSPECIFIED, as in a scrolling parent) leaves the other to decide.
					double r = vhMode == MeasureSpec.UNSPECIFIED ? vwr
						: vwMode == MeasureSpec.UNSPECIFIED ? vhr : Math.min(vwr, vhr);
					vw = (int) (r * dw + 0.5) + xPadding;
					vh = (int) (r * dh + 0.5) + yPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(vw, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFollowsWidth) {
				dw = drawable.getIntrinsicWidth();
				if (dw > 0.0) {
					dh = drawable.getIntrinsicHeight();
					// Rounded to the nearest pixel. Example: width 300 and a 64x48 drawable give
					// 225 plus padding. The width spec keeps its mode, with its size limited as above.
					vh = (int) (0.5 + vv * dh / dw) + yPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) vv + xPadding, vwMode),
						MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFollowsHeight) {
				dh = drawable.getIntrinsicHeight();
				if (dh > 0.0) {
					dw = drawable.getIntrinsicWidth();
					vw = (int) (0.5 + hv * dw / dh) + xPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(vw, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) hv + yPadding, vhMode)
					);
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
