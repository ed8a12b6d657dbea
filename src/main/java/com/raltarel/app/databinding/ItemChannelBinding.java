/*
 * Binds a channel-row layout whose root is a LinearLayout holding two required TextViews, and
 * exposes those views as final fields. Both inflate overloads end in bind, which looks up each
 * child by id and throws if either one is absent.
 */
package com.raltarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarel.app.R;

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chName;

  @NonNull
  public final TextView chNum;

  private ItemChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView chName,
      @NonNull TextView chNum) {
    this.rootView = rootView;
    this.chName = chName;
    this.chNum = chNum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false so that parent only supplies layout
    // parameters. Attaching is then done by hand, so a null parent combined with attachToParent
    // true fails at addView.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the missing view's
    // id, which is then reported below.
    missingId: {
      id = R.id.chName;
      TextView chName = ViewBindings.findChildViewById(rootView, id);
      if (chName == null) {
        break missingId;
      }

      id = R.id.chNum;
      TextView chNum = ViewBindings.findChildViewById(rootView, id);
      if (chNum == null) {
        break missingId;
      }

      // The cast requires the bound root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemChannelBinding((LinearLayout) rootView, chName, chNum);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
