package com.wn.wnbase.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.wn.customer.R;

/**
 * Common version of Dialog.
 */
public class CommonDialog extends Dialog {
  /** The dialog view. */
  protected View dialogView;
  
  /** The dialog title view. */
  protected DialogTitleView titleView;
  
  /** The content container. */
  protected FrameLayout contentContainer;

  /** The button bar divider. */
  protected View buttonBarDivider;

  /** The positive button. */
  protected Button positiveButton;

  /** The divider of two buttons. */
  protected View buttonDivider;

  /** The negative button. */
  protected Button negativeButton;

  /** The listener that dismisses the dialog. */
  protected DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
      dialogInterface.dismiss();
    }
  };

  /**
   * The padding size of the content view
   */
  private final int defaultPadding = (int)getContext().getResources().getDimension(R.dimen.global_dialog_padding);

  /**
   * The layout is inflated and attached here in the constructor, so the title view, content
   * container and buttons are set before any setter on this dialog can run.
   */
  public CommonDialog(Context context, int theme) {
    super(context, theme);
    initView(context);
  }

  @SuppressLint("InflateParams")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected void initView(Context context) {
    // Sets no title bar initially.    
    setCancelable(false);
    // Must run before the content is attached below; Android rejects window feature requests once
    // content has been added.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Finds all the views.
    LayoutInflater lf = LayoutInflater.from(context);
    // With a null root, layout_* attributes on the root element of the layout are not applied.
    dialogView = lf.inflate(R.layout.dialog_common, null);

    titleView = (DialogTitleView)dialogView.findViewById(R.id.dialog_header);
    contentContainer = (FrameLayout)dialogView.findViewById(R.id.content_container);
    buttonBarDivider = dialogView.findViewById(R.id.button_bar_divider);
    buttonDivider = dialogView.findViewById(R.id.button_divder);
    positiveButton = (Button)dialogView.findViewById(R.id.positive_bt);
    negativeButton = (Button)dialogView.findViewById(R.id.negative_bt);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    }

    // Calls the superclass directly because this class's own setContentView overloads never attach
    // a view.
    super.setContentView(dialogView);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The dialog is made non-cancelable in initView, so super.onBackPressed() does not close it;
    // this dismiss is what makes Back close the dialog.
    this.dismiss();
  }

  /**
   * Set the content of this dialog. Always removes the old content.
   * @param content
   *          The view for the dialog.
   */
  public void setContent(View content) {
    setContentPadded(content, defaultPadding);
  }

  /**
   * Sets the content of this dialog, specifying padding for the dialog
   * @param content
   *          The content view
   * @param padding
   *          The padding
   */
  public void setContentPadded(View content, int padding) {
    // Only one content view is held at a time. The padding goes on the container, not on the
    // content view.
    this.contentContainer.removeAllViews();
    this.contentContainer.setPadding(padding, padding, padding, padding);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    this.contentContainer.addView(content, params);
  }
  
  /**
   * Disable this method, force user always call setContent(View content).
   */
  @Override
  public void setContentView(int layoutResID) {
    setContent(null);
  }
  
  /**
   * Disable this method, force user always call setContent(View content).
   */
  @Override
  public void setContentView(View view) {
    // Routed to the three-argument overload, which always throws.
    setContentView(null, null);
  }
  
  /**
   * Disable this method, force user always call setContent(View content).
   */
  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    // An Error, not an Exception, so a catch (Exception) block does not stop it.
    throw new Error("Dialog: User setContent (View view) instead!");
  }

  @Override
  public void setTitle(int resId) {
    // Resolves the text and goes through the CharSequence overload, so the same show or hide rule
    // applies.
    setTitle(getContext().getResources().getString(resId));
  }
  
  
  @Override
  public void setTitle(CharSequence title) {
    // A null or empty title hides the header with GONE, so it takes no space, rather than showing
    // a blank bar.
    if (title != null && title.length() > 0) {
      titleView.titleText.setText(title);
      titleView.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.GONE);
    }
  }
}
