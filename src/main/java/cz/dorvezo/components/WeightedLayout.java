/*
 * A ViewGroup that splits its padded area among its visible children in proportion to each child's
 * weight, along the axis set by the orientation, while giving every child the full padded size on
 * the other axis. onMeasure sums the weights into mTotalWeight and measures each child with exact
 * sizes. onLayout reuses that sum to place each child, so it depends on a measure pass having run
 * first. Children added without layout attributes get a weight of 1, and so do XML children that
 * have no layout_weight.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class WeightedLayout extends ViewGroup {

		/**
		 * The two orientation values match those of the android:orientation attribute, which the
		 * constructor reads into mOrientation.
		 */
		public static int HORIZONTAL = 0;
		public static int VERTICAL = 1;		
		
		private int mOrientation = HORIZONTAL;
		
		/**
		 * Sum of the weights of all children that are not GONE. It is recomputed on every measure
		 * pass and then read by onLayout.
		 */
		private float mTotalWeight = 0;

		public WeightedLayout(Context context) {
			super(context);
		}

		public WeightedLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			int[] ids = new int[] {
					android.R.attr.orientation
			};
			TypedArray typedArray = context.obtainStyledAttributes(attrs, ids, defStyle, 0);
			// If the orientation attribute is absent, the layout stays horizontal.
			mOrientation = typedArray.getInt(0, HORIZONTAL);
			typedArray.recycle();
		}

		public WeightedLayout(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		@Override
		protected LayoutParams generateDefaultLayoutParams() {
			// The 0x0 size is never consulted. With weight 1, children added from code share the
			// space equally.
			LayoutParams layoutParams = new LayoutParams();
			layoutParams.weight = 1;
			return layoutParams;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			
			int count = getChildCount();
			
			// Get total weight
			mTotalWeight = 0;
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				// GONE children get no share, but INVISIBLE children still take theirs.
				if (child.getVisibility() != GONE) {
					LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
					mTotalWeight += layoutParams.weight;
				}
			}
			
			// Get available dimensions
			int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
			
			
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
					int childWidth = width;
					int childHeight = height;
					if (mOrientation == HORIZONTAL) {
						// For example, a width of 300 with weights 1 and 2 gives a total of 3, so
						// the children measure 100 and 200. Casting to int truncates any
						// fractional pixels.
						childWidth = (int) (childWidth * layoutParams.weight / mTotalWeight);
					} else {
						childHeight = (int) (childHeight * layoutParams.weight / mTotalWeight);
					}
					child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
				}
			} 
			
			// The view always reports the spec sizes, whatever size its children need.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int count = getChildCount();
			int width = r - l - getPaddingLeft() - getPaddingRight();
			int height = b - t - getPaddingTop() - getPaddingBottom();

			// Each child spans from the share of the weight before it to the share after it, so
			// the edges meet without gaps. For example, a width of 100 with three weights of 1
			// gives edges at 0, 33, 66 and 100, so the widths are 33, 33 and 34, even though each
			// child was measured at 33.
			float weightSoFar = 0;
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() != GONE) {
					LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
					int childLeft = 0;
					int childTop = 0;
					int childRight = width;
					int childBottom = height;

					if (mOrientation == HORIZONTAL) {
						childLeft = (int) (width * weightSoFar / mTotalWeight);
						weightSoFar += layoutParams.weight;
						childRight = (int) (width * weightSoFar / mTotalWeight);

					} else {
						childTop = (int) (height * weightSoFar / mTotalWeight);
						weightSoFar += layoutParams.weight;
						childBottom = (int) (height * weightSoFar / mTotalWeight);
					}

					// Positions are relative to this view and shifted past the left and top
					// padding.
					child.layout(childLeft + getPaddingLeft(), childTop + getPaddingTop(),
							childRight + getPaddingLeft(), childBottom + getPaddingTop());
				}
			}
		}
		
		@Override
		public LayoutParams generateLayoutParams(AttributeSet attrs) {
			// Children inflated from XML get their weight from their own layout attributes.
			return new WeightedLayout.LayoutParams(getContext(), attrs);
		}

		@Override
		protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
			// onMeasure and onLayout cast the params of each visible child to this class.
			return p instanceof LayoutParams;
		}
		
		@Override
		public boolean shouldDelayChildPressedState() {
			// Children show their pressed state at once instead of after the delay used by
			// scrolling containers.
			return false;
		}

		public static class LayoutParams extends ViewGroup.LayoutParams {
			

			public float weight = 0;
			
			public LayoutParams() {
				// Width and height are fixed at 0, because the layout sizes each child from its
				// weight alone.
				super(0, 0);
			}

			
			public LayoutParams(Context context, AttributeSet attrs) {
				super(0, 0);
				int[] ids = new int[] {
						android.R.attr.layout_weight
				};
				TypedArray typedArray = context.obtainStyledAttributes(attrs, ids);
				// If a child has no layout_weight, its weight defaults to 1.
				weight = typedArray.getFloat(0, 1);
				typedArray.recycle();
			}
		}
	}
