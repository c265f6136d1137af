/*
 * Sizes an ImageView to keep its drawable's aspect ratio, based on which dimensions the XML
 * attributes mark as fixed. The constructor reads the attributes once into final fields. onMeasure
 * takes the spec sizes minus padding as the content space and may shrink them to a scaled size of
 * a chosen ancestor. It then derives the free dimension from the drawable's intrinsic ratio and
 * passes EXACTLY specs to ImageView. Without a drawable, or with a non-positive intrinsic size, it
 * keeps the incoming specs.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  private final boolean widthFixed;
  private final boolean heightFixed;
  /**
   * Scale factors applied to the anchor ancestor's size; both default to 1.0, and while both stay
   * 1.0 the anchor is ignored.
   */
  private final double widthRatio;
  private final double heightRatio;
  private final int anchorViewId;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // The attributes are read from the TypedArray before recycle(), which must come last.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Flag 0x1 of fixedDimensions fixes width and flag 0x2 fixes height; a value of 3 sets both.
    this.widthFixed = ((typedArray.getInt(R.styleable.AspectRatioImageView_fixedDimensions, 0) & 0x1) == 1);
    this.heightFixed = ((typedArray.getInt(R.styleable.AspectRatioImageView_fixedDimensions, 0) & 0x2) == 2);
    // NO_ID means no anchor, so the ancestor search is skipped.
    this.anchorViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, View.NO_ID);
    this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // getSize ignores the spec mode, so the spec's size is used whether the mode is EXACTLY,
    // AT_MOST or UNSPECIFIED.
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

    // Cap the available size by the anchor ancestor's size scaled by the ratios
    if ((this.anchorViewId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      ViewParent parent = getParent();

      // Walks up the ancestors until it finds the anchor id or reaches a parent that is not a
      // View.
      while (parent != null)
      {
        if (!(parent instanceof View))
          break;
        View view = (View)parent;
        if (view.getId() == this.anchorViewId)
        {
          ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout size is used directly; MATCH_PARENT or WRAP_CONTENT (negative)
            // falls back to the measured size. Example: ratio 0.5, anchor width 600, padding 20
            // gives a maxWidth of 280, so an available width of 400 becomes 280.
            double maxWidth = this.widthRatio * (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) - horizontalPadding;
            double maxHeight = this.heightRatio * (layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight()) - verticalPadding;
            // A non-positive cap, such as an anchor not yet measured, leaves the available size
            // unchanged.
            if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
              availableWidth = maxWidth;
            if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
              availableHeight = maxHeight;
          }
          // Only the nearest ancestor with the anchor id is used.
          break;
        }
        parent = view.getParent();
      }
    }

    Drawable drawable = getDrawable();

    if (drawable != null)
    {
      if ((this.widthFixed) && (this.heightFixed))
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
        {
          // Abs keeps the scale positive when padding exceeds the spec size.
          double widthScale = Math.abs(availableWidth / intrinsicWidth);
          double heightScale = Math.abs(availableHeight / intrinsicHeight);
          // The smaller scale fits the drawable inside both bounds. Example: 300x300 available and
          // a 200x100 drawable give scales 1.5 and 3, so the content is 300x150.
          double scale = Math.min(widthScale, heightScale);
          int measuredWidth = (int)(intrinsicWidth * scale + 0.5D) + horizontalPadding;
          int measuredHeight = (int)(intrinsicHeight * scale + 0.5D) + verticalPadding;
          // EXACTLY makes the parent class keep exactly the computed size.
          int exactWidthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
          int exactHeightSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY);
          super.onMeasure(exactWidthSpec, exactHeightSpec);
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
      {
        if (this.widthFixed)
        {
          double intrinsicWidth = drawable.getIntrinsicWidth();
          if (intrinsicWidth > 0.0D)
          {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Rounds to the nearest pixel. Example: width 300 and a 200x100 drawable give 0.5 +
            // 150 = 150.5, truncated to 150, plus vertical padding.
            int measuredHeight = (int)(0.5D + availableWidth * intrinsicHeight / intrinsicWidth) + verticalPadding;
            int exactHeightSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY);
            // Only the height is forced here; the width keeps the caller's original spec.
            super.onMeasure(widthMeasureSpec, exactHeightSpec);
            return;
          }
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        if (this.heightFixed)
        {
          double intrinsicHeight = drawable.getIntrinsicHeight();
          if (intrinsicHeight > 0.0D)
          {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            // Mirrors the width case: height times the intrinsic width/height ratio, rounded, plus
            // horizontal padding.
            int measuredWidth = (int)(0.5D + availableHeight * intrinsicWidth / intrinsicHeight) + horizontalPadding;
            int exactWidthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
            super.onMeasure(exactWidthSpec, heightMeasureSpec);
            return;
          }
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        // Neither dimension is fixed, so ImageView measures normally and the anchor cap has no
        // effect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
