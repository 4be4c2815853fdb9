/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio while measuring, optionally
 * capping the offered space first to a fraction of a chosen ancestor's size. The constructor reads
 * four styled attributes once into final fields. onMeasure then narrows the width and height it
 * was given, picks a scale for the drawable and passes exact specs to ImageView.onMeasure. With no
 * drawable, no adjust flag, or no intrinsic size, the parent's specs pass through unchanged.
 */
package com.Obdator.Obdator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Changes the image's layout by scaling both width and height so as to fit the provided layout params.
 */
public class AspectRatioImageView extends ImageView {
   /**
    * Bit 1 of the styled flag value turns on adjustWidth and bit 2 turns on adjustHeight, so a
    * value of 3 sets both and the image is scaled to fit both sides.
    */
   private final boolean adjustWidth, adjustHeight;
   /**
    * A value of -1 means no ancestor cap; both ratios left at 1 also disable the cap.
    */
   private final int parentId;
   private final double widthRatio, heightRatio;
   
   public AspectRatioImageView(final Context context, final AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defaultStyle) {
      super(context, attrs, defaultStyle);
      // Indices 0 to 3 below are positions within the AspectRatioImageView styleable, and the
      // array is recycled once all four are read.
      final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
      this.adjustWidth = (styledAttrs.getInt(0, 0) & 1) == 1;
      this.adjustHeight = (styledAttrs.getInt(0, 0) & 2) == 2;
      this.parentId = styledAttrs.getResourceId(1, -1);
      this.widthRatio = styledAttrs.getFloat(2, 1);
      this.heightRatio = styledAttrs.getFloat(3, 1);
      styledAttrs.recycle();
   }

   @Override
   protected void onMeasure(final int originalWidthMeasureSpec, final int originalHeightMeasureSpec) {
      final int widthSpecMode = MeasureSpec.getMode(originalWidthMeasureSpec);
      final int heightSpecMode = MeasureSpec.getMode(originalHeightMeasureSpec);
      final int widthSpecSize = MeasureSpec.getSize(originalWidthMeasureSpec);
      final int heightSpecSize = MeasureSpec.getSize(originalHeightMeasureSpec);
      final int hPadding = getPaddingLeft() + getPaddingRight();
      final int vPadding = getPaddingTop() + getPaddingBottom();
      double widthSize = MeasureSpec.getSize(originalWidthMeasureSpec) - hPadding;
      double heightSize = MeasureSpec.getSize(originalHeightMeasureSpec) - vPadding;
      if (this.parentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
         // Walks up from the direct parent and stops at the first ancestor whose id matches; if
         // none matches, the sizes stay as the specs gave them.
         for (View parent = (View)getParent(); parent != null; parent = (View)parent.getParent()) {
            if (parent.getId() == this.parentId) {
               final ViewGroup.LayoutParams params = parent.getLayoutParams();
               double w, h;
               if (params != null) {
                  // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                  // WRAP_CONTENT are negative and fall back to the ancestor's last measured width.
                  // Example: width 600, widthRatio 0.5 and 20 padding give w = 280.
                  if (params.width > 0) {
                     w = params.width * this.widthRatio - hPadding;
                  }
                  else {
                     w = parent.getMeasuredWidth() * this.widthRatio - hPadding;
                  }
                  if (params.height > 0) {
                     h = params.height * this.heightRatio - vPadding;
                  }
                  else {
                     h = parent.getMeasuredHeight() * this.heightRatio - vPadding;
                  }
                  // The cap only shrinks: widthSize 400 with w 280 becomes 280, while a
                  // non-positive or larger cap leaves the size alone.
                  heightSize = (h > 0 && heightSize > h) ? h : heightSize;
                  widthSize = (w > 0 && widthSize > w) ? w : widthSize;
               }
               break;
            }
         }
      }
      final Drawable dw = getDrawable();
      if (dw != null) {
         if (this.adjustWidth && this.adjustHeight) {
            final double intrinsicWidth = dw.getIntrinsicWidth();
            final double intrinsicHeight = dw.getIntrinsicHeight();
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
               final double ratioX = widthSize / intrinsicWidth;
               final double ratioY = heightSize / intrinsicHeight;
               // The smaller scale keeps the image within both bounds. Example: 300x400 available
               // and a 100x200 drawable give ratios 3 and 2. Ratio 2 yields 200x400.
               // An UNSPECIFIED side places no bound, so only the other side's scale applies.
               final double ratio = heightSpecMode == MeasureSpec.UNSPECIFIED
                  ? (widthSpecMode == MeasureSpec.UNSPECIFIED ? 1 : Math.abs(ratioX))
                  : (widthSpecMode == MeasureSpec.UNSPECIFIED ? Math.abs(ratioY) : Math.min(Math.abs(ratioX), Math.abs(ratioY)));
               // Adding 0.5 before truncating rounds to nearest, so 199.6 becomes 200; padding is
               // then added back and both sides are forced EXACTLY. With both specs UNSPECIFIED
               // the ratio is 1 and the intrinsic size is kept.
               widthSize = intrinsicWidth * ratio;
               heightSize = intrinsicHeight * ratio;
               super.onMeasure(
                  MeasureSpec.makeMeasureSpec((int)(widthSize + 0.5) + hPadding, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec((int)(heightSize + 0.5) + vPadding, MeasureSpec.EXACTLY)
               );
            }
            else {
               // A drawable reporting -1 for an intrinsic side falls back to plain ImageView
               // measuring.
               super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
            }
         }
         else if (this.adjustWidth) {
            final double intrinsicWidth = dw.getIntrinsicWidth();
            final double intrinsicHeight = dw.getIntrinsicHeight();
            if (intrinsicWidth > 0) {
               // Height follows width at the drawable's ratio: 300 wide for a 100x200 drawable
               // gives 600, forced EXACTLY while the width spec stays as given.
               heightSize = widthSize * intrinsicHeight / intrinsicWidth;      // keeping the original width
               super.onMeasure(originalWidthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(heightSize + 0.5) + vPadding, MeasureSpec.EXACTLY));
            }
            else {
               super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
            }
         }
         else if (this.adjustHeight) {
            final double intrinsicWidth = dw.getIntrinsicWidth();
            final double intrinsicHeight = dw.getIntrinsicHeight();
            if (intrinsicHeight > 0) {
               // Width follows height: 400 high for a 100x200 drawable gives 200, forced EXACTLY
               // while the height spec stays as given.
               widthSize = heightSize * intrinsicWidth / intrinsicHeight;      // keeping the original height
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)(widthSize + 0.5) + hPadding, MeasureSpec.EXACTLY), originalHeightMeasureSpec);
            }
            else {
               super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
            }
         }
         else {
            super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
         }
      }
      else {
         super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
      }
   }
}
