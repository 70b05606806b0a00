/*
 * A sidebar button view that inflates a layout of a large label and a small label into itself. The
 * icon is drawn above the large label. Text, icon and two background drawables come from custom
 * XML attributes, and setIsFocused switches the inner view between the focused and unfocused
 * backgrounds.
 */
package com.brilemex.pictoreo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SideBarButton extends LinearLayout {
  private TextView		mLargeTextView;
  private TextView		mSmallTextView;
  private Drawable		mFocusedBackground;
  private Drawable		mUnfocusedBackground;
  private boolean			mIsFocused;
  private LinearLayout	mMainView;

  public SideBarButton(Context context) {
    super(context);
  }

  public SideBarButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public SideBarButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }
  
  /**
   * Attributes are read from the styled TypedArray before it is recycled, including the "focused"
   * flag passed to setIsFocused. The array must not be used after recycle.
   */
  private void init(Context context, AttributeSet attrs) {
    TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.SideBarButton);
    CharSequence largeText = types.getString(R.styleable.SideBarButton_large_text);
    CharSequence smallText = types.getString(R.styleable.SideBarButton_small_text);
    Drawable iconDrawable = types.getDrawable(R.styleable.SideBarButton_icon);
    mFocusedBackground = types.getDrawable(R.styleable.SideBarButton_focused_background);
    mUnfocusedBackground = types.getDrawable(R.styleable.SideBarButton_unfocused_background);

    LayoutInflater inflater = (LayoutInflater)context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    
    // The layout is inflated with attachToRoot false and then added explicitly. This keeps
    // mMainView as the inflated LinearLayout rather than this view.
    mMainView = (LinearLayout)inflater.inflate(R.layout.sidebar_button, this, false);
    addView(mMainView);
    
    mLargeTextView = (TextView)mMainView.findViewById(R.id.large);
    mLargeTextView.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
    setLargeText(largeText);

    mSmallTextView = (TextView)mMainView.findViewById(R.id.small);
    setSmallText(smallText);

    // initialize focused state and background drawable
    setIsFocused(types.getBoolean(R.styleable.SideBarButton_focused, false));

    types.recycle();
    
    mIsFocused = false;
  }
  
  /**
   * Empty text makes the label INVISIBLE, so it keeps its space in the layout rather than
   * collapsing. The text must not be null, since length() is called on it.
   */
  public void setLargeText(CharSequence text) {
    if (text.length() == 0) {
      mLargeTextView.setVisibility(View.INVISIBLE);
    } else {
      mLargeTextView.setVisibility(View.VISIBLE);
    }
    mLargeTextView.setText(text);
  }
  
  public void setSmallText(CharSequence text) {
    if (text.length() == 0) {
      mSmallTextView.setVisibility(View.INVISIBLE);
    } else {
      mSmallTextView.setVisibility(View.VISIBLE);
    }
    mSmallTextView.setText(text);
  }
  
  /**
   * Package-private. Only the background of the inner view changes; the text views are untouched.
   */
  void setIsFocused(boolean value) {
    mIsFocused = value;
    mMainView.setBackgroundDrawable(mIsFocused ? mFocusedBackground : mUnfocusedBackground);
  }
}
