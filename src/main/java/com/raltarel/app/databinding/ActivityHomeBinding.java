/*
 * Inflates the activity_home layout and holds typed references to its six required child views
 * plus the LinearLayout root. Both inflate overloads lead into bind, which looks each view up by
 * ID and throws a NullPointerException naming the first absent one. Only after that check does
 * bind call the private constructor, so every view field of a returned instance is non-null.
 */
package com.raltarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarel.app.R;
import com.google.android.material.button.MaterialButton;

/**
 * View binding for activity_home.xml.
 */
public final class ActivityHomeBinding implements ViewBinding {

    public final MaterialButton btnLogout;
    public final RecyclerView   categoryList;
    public final RecyclerView   channelGrid;
    public final TextView       empty;
    public final ProgressBar    progress;
    public final TextView       userLabel;

    /**
     * Exposed only through getRoot; it is the same view passed to bind, cast to LinearLayout.
     */
    private final LinearLayout rootView;

    private ActivityHomeBinding(LinearLayout root, MaterialButton btnLogout,
                                RecyclerView categoryList, RecyclerView channelGrid,
                                TextView empty, ProgressBar progress, TextView userLabel) {
        this.rootView     = root;
        this.btnLogout    = btnLogout;
        this.categoryList = categoryList;
        this.channelGrid  = channelGrid;
        this.empty        = empty;
        this.progress     = progress;
        this.userLabel    = userLabel;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated layout gets no parent-derived layout params and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, even when the caller asked to, so the parent
        // only supplies layout params here. The view is then added by hand, which requires a
        // non-null parent whenever attachToParent is true.
        View v = inflater.inflate(R.layout.activity_home, parent, false);
        if (attachToParent) parent.addView(v);
        return bind(v);
    }

    @NonNull
    public static ActivityHomeBinding bind(@NonNull View root) {
        // findChildViewById searches the root's descendants and returns null rather than throwing
        // when an ID is absent, which is why all six results are checked together below.
        MaterialButton btnLogout    = ViewBindings.findChildViewById(root, R.id.btnLogout);
        RecyclerView categoryList   = ViewBindings.findChildViewById(root, R.id.categoryList);
        RecyclerView channelGrid    = ViewBindings.findChildViewById(root, R.id.channelGrid);
        TextView empty              = ViewBindings.findChildViewById(root, R.id.empty);
        ProgressBar progress        = ViewBindings.findChildViewById(root, R.id.progress);
        TextView userLabel          = ViewBindings.findChildViewById(root, R.id.userLabel);

        if (btnLogout == null || categoryList == null || channelGrid == null
                || empty == null || progress == null || userLabel == null) {
            // Report the first missing view in declaration order
            int missing = btnLogout == null    ? R.id.btnLogout
                        : categoryList == null ? R.id.categoryList
                        : channelGrid == null  ? R.id.channelGrid
                        : empty == null        ? R.id.empty
                        : progress == null     ? R.id.progress
                        : R.id.userLabel;
            // The ternary's last branch needs no test, because the enclosing condition guarantees
            // some view is null; reaching it means only userLabel is. If both empty and userLabel
            // are missing, the message names empty.
            throw new NullPointerException("Missing required view with ID: "
                + root.getResources().getResourceName(missing));
        }
        // The cast assumes the layout's root element is a LinearLayout; any other root type fails
        // here with ClassCastException.
        return new ActivityHomeBinding((LinearLayout) root, btnLogout, categoryList, channelGrid,
                                       empty, progress, userLabel);
    }
}
