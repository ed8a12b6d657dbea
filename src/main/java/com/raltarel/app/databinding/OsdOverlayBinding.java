/*
 * Binds the on-screen overlay layout, whose root is a FrameLayout, and exposes its buttons,
 * labels, header and footer rows and quality panel as final fields. Both inflate overloads end in
 * bind. bind looks up each child view by id in a fixed order and throws a NullPointerException
 * naming the first id it cannot find. Because every field is filled before construction and never
 * reassigned, a returned binding holds a non-null view for every field.
 */
package com.raltarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarel.app.R;

public final class OsdOverlayBinding implements ViewBinding {
  /**
   * Holds the same FrameLayout object that osdRoot holds, because both come from the single cast
   * of the bound root.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnExit;

  @NonNull
  public final LinearLayout btnFit;

  @NonNull
  public final TextView btnFitLabel;

  @NonNull
  public final LinearLayout btnGuide;

  @NonNull
  public final LinearLayout btnHist;

  @NonNull
  public final LinearLayout btnQuality;

  @NonNull
  public final TextView btnQualityLabel;

  @NonNull
  public final LinearLayout osdActions;

  @NonNull
  public final LinearLayout osdBottom;

  @NonNull
  public final TextView osdCat;

  @NonNull
  public final TextView osdChannel;

  @NonNull
  public final TextView osdClock;

  /**
   * Typed as a plain View, so any view class under this id satisfies the lookup.
   */
  @NonNull
  public final View osdDismiss;

  @NonNull
  public final TextView osdLiveBadge;

  @NonNull
  public final TextView osdMeta;

  @NonNull
  public final FrameLayout osdRoot;

  @NonNull
  public final TextView osdTitle;

  @NonNull
  public final LinearLayout osdTop;

  @NonNull
  public final LinearLayout qualityList;

  @NonNull
  public final ScrollView qualityPanel;

  private OsdOverlayBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout btnExit,
      @NonNull LinearLayout btnFit, @NonNull TextView btnFitLabel, @NonNull LinearLayout btnGuide,
      @NonNull LinearLayout btnHist, @NonNull LinearLayout btnQuality,
      @NonNull TextView btnQualityLabel, @NonNull LinearLayout osdActions,
      @NonNull LinearLayout osdBottom, @NonNull TextView osdCat, @NonNull TextView osdChannel,
      @NonNull TextView osdClock, @NonNull View osdDismiss, @NonNull TextView osdLiveBadge,
      @NonNull TextView osdMeta, @NonNull FrameLayout osdRoot, @NonNull TextView osdTitle,
      @NonNull LinearLayout osdTop, @NonNull LinearLayout qualityList,
      @NonNull ScrollView qualityPanel) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnFit = btnFit;
    this.btnFitLabel = btnFitLabel;
    this.btnGuide = btnGuide;
    this.btnHist = btnHist;
    this.btnQuality = btnQuality;
    this.btnQualityLabel = btnQualityLabel;
    this.osdActions = osdActions;
    this.osdBottom = osdBottom;
    this.osdCat = osdCat;
    this.osdChannel = osdChannel;
    this.osdClock = osdClock;
    this.osdDismiss = osdDismiss;
    this.osdLiveBadge = osdLiveBadge;
    this.osdMeta = osdMeta;
    this.osdRoot = osdRoot;
    this.osdTitle = osdTitle;
    this.osdTop = osdTop;
    this.qualityList = qualityList;
    this.qualityPanel = qualityPanel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OsdOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching. The returned root is left detached for the caller
    // to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OsdOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false so parent only supplies layout parameters,
    // then it is added explicitly. A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.osd_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OsdOverlayBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order, and the first null ends the block. For example, if both
    // btnFit and osdTitle are absent, the loop stops at btnFit (the second lookup), and btnFit is
    // the id reported.
    missingId: {
      id = R.id.btnExit;
      LinearLayout btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnFit;
      LinearLayout btnFit = ViewBindings.findChildViewById(rootView, id);
      if (btnFit == null) {
        break missingId;
      }

      id = R.id.btnFitLabel;
      TextView btnFitLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnFitLabel == null) {
        break missingId;
      }

      id = R.id.btnGuide;
      LinearLayout btnGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGuide == null) {
        break missingId;
      }

      id = R.id.btnHist;
      LinearLayout btnHist = ViewBindings.findChildViewById(rootView, id);
      if (btnHist == null) {
        break missingId;
      }

      id = R.id.btnQuality;
      LinearLayout btnQuality = ViewBindings.findChildViewById(rootView, id);
      if (btnQuality == null) {
        break missingId;
      }

      id = R.id.btnQualityLabel;
      TextView btnQualityLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnQualityLabel == null) {
        break missingId;
      }

      id = R.id.osdActions;
      LinearLayout osdActions = ViewBindings.findChildViewById(rootView, id);
      if (osdActions == null) {
        break missingId;
      }

      id = R.id.osdBottom;
      LinearLayout osdBottom = ViewBindings.findChildViewById(rootView, id);
      if (osdBottom == null) {
        break missingId;
      }

      id = R.id.osdCat;
      TextView osdCat = ViewBindings.findChildViewById(rootView, id);
      if (osdCat == null) {
        break missingId;
      }

      id = R.id.osdChannel;
      TextView osdChannel = ViewBindings.findChildViewById(rootView, id);
      if (osdChannel == null) {
        break missingId;
      }

      id = R.id.osdClock;
      TextView osdClock = ViewBindings.findChildViewById(rootView, id);
      if (osdClock == null) {
        break missingId;
      }

      id = R.id.osdDismiss;
      View osdDismiss = ViewBindings.findChildViewById(rootView, id);
      if (osdDismiss == null) {
        break missingId;
      }

      id = R.id.osdLiveBadge;
      TextView osdLiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (osdLiveBadge == null) {
        break missingId;
      }

      id = R.id.osdMeta;
      TextView osdMeta = ViewBindings.findChildViewById(rootView, id);
      if (osdMeta == null) {
        break missingId;
      }

      // osdRoot is the bound root itself rather than a searched child, so it needs no id check.
      // The cast throws ClassCastException if the root is not a FrameLayout.
      FrameLayout osdRoot = (FrameLayout) rootView;

      id = R.id.osdTitle;
      TextView osdTitle = ViewBindings.findChildViewById(rootView, id);
      if (osdTitle == null) {
        break missingId;
      }

      id = R.id.osdTop;
      LinearLayout osdTop = ViewBindings.findChildViewById(rootView, id);
      if (osdTop == null) {
        break missingId;
      }

      id = R.id.qualityList;
      LinearLayout qualityList = ViewBindings.findChildViewById(rootView, id);
      if (qualityList == null) {
        break missingId;
      }

      id = R.id.qualityPanel;
      ScrollView qualityPanel = ViewBindings.findChildViewById(rootView, id);
      if (qualityPanel == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView for getRoot and once as osdRoot, so both fields
      // refer to one view.
      return new OsdOverlayBinding((FrameLayout) rootView, btnExit, btnFit, btnFitLabel, btnGuide,
          btnHist, btnQuality, btnQualityLabel, osdActions, osdBottom, osdCat, osdChannel, osdClock,
          osdDismiss, osdLiveBadge, osdMeta, osdRoot, osdTitle, osdTop, qualityList, qualityPanel);
    }
    // id still holds the last id tried, which is the one whose lookup returned null.
    // getResourceName turns it into the full resource name used in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
