/*
 * ScrollView whose height can be limited by an integer maxHeight, read from an XML attribute or
 * set in code. A positive value caps the measured height; a negative value together with a master
 * scroll view makes onLayout shrink this view's child just enough for the master's content to fit.
 */
package com.syraren.gvid.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {
	private int maxHeight = 0;

	/**
	 * Outer scroll view whose overflow drives the shrinking in onLayout; consulted only while
	 * maxHeight is negative.
	 */
	private ScrollView masterScrollView = null;
	public int getMaxHeight() {
		return maxHeight;
	}
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public ScrollView getMasterScrollView() {
		return masterScrollView;
	}
	public void setMasterScrollView(ScrollView masterScrollView) {
		this.masterScrollView = masterScrollView;
	}
	/**
	 * Instances built in code start with maxHeight 0, meaning no cap, until setMaxHeight is
	 * called.
	 */
	public MaxHeightScrollView(Context context) {
		super(context);
	}

	public MaxHeightScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(22)
	public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	/**
	 * Reads "maxHeight" from the res-auto namespace as a plain integer; a missing value, or one
	 * such as "200dp" that fails parsing, leaves 0.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			try {
				String packageName = "http://schemas.android.com/apk/res-auto";
				String maxHeightStr = attrs.getAttributeValue(packageName, "maxHeight");
				if (maxHeightStr != null)
					maxHeight = Integer.parseInt(maxHeightStr);
				else
					maxHeight = 0;
			} catch (NumberFormatException nfex) {
				maxHeight = 0;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST lets shorter content keep its own height while taller content is capped; 0 or a
		// negative value keeps the parent's spec.
		super.onMeasure(widthMeasureSpec, maxHeight > 0 ? MeasureSpec.makeMeasureSpec(
				maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A negative max height shrinks this view's child so the master scroll view's content fits
		if (maxHeight < 0 && masterScrollView != null) {
			ViewGroup masterScrollChild = (ViewGroup) masterScrollView.getChildAt(0);
			if (masterScrollChild != null) {
				int masterScrollHeight = masterScrollView.getHeight();
				int masterChildHeight = masterScrollChild.getHeight() + masterScrollView.getPaddingTop() + masterScrollView.getPaddingBottom();

				if (masterScrollHeight < masterChildHeight) {
					// Example: master 800 high with a child of 1000 including padding needs 200
					// removed; a child here of 500 gets maxHeight 300 and layout height 300. A
					// child no taller than the reduction is left alone. Once maxHeight is
					// positive, onMeasure caps at it and this branch stops running.
					int reduceThisMuch = masterChildHeight - masterScrollHeight;
					if (reduceThisMuch > 0) {
						ViewGroup scrollChild = (ViewGroup) getChildAt(0);
						if (scrollChild != null) {
							int childHeight = scrollChild.getHeight() + getPaddingTop() + getPaddingBottom();
							if (childHeight > reduceThisMuch) {
								maxHeight = childHeight - reduceThisMuch;

								if (maxHeight > 0) {
									ViewGroup.LayoutParams params = scrollChild.getLayoutParams();
									params.height = maxHeight;
									
									scrollChild.requestLayout();
								}
							}
						}
					}
				}
			}
		}
	}
}
