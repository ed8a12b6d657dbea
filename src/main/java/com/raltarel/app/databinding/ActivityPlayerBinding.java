/*
 * Binds activity_player, a FrameLayout holding a media3 PlayerView with a back button, title,
 * status text and loading spinner. The inflate overloads inflate without attaching, optionally add
 * the view to the parent, and pass it to bind. bind looks up all five children, reports the first
 * absent one in a fixed order, and builds the binding only when all of them exist.
 */
package com.raltarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarel.app.R;
import com.google.android.material.button.MaterialButton;

/**
 * View binding for activity_player.xml.
 */
public final class ActivityPlayerBinding implements ViewBinding {

    public final MaterialButton btnBack;
    public final ProgressBar    loading;
    public final TextView       osdTitle;
    /**
     * Typed as the media3 PlayerView, so callers can attach a player to it without casting.
     */
    public final PlayerView     playerView;
    public final TextView       status;

    private final FrameLayout rootView;

    private ActivityPlayerBinding(FrameLayout root, MaterialButton btnBack,
                                  ProgressBar loading, TextView osdTitle,
                                  PlayerView playerView, TextView status) {
        this.rootView   = root;
        this.btnBack    = btnBack;
        this.loading    = loading;
        this.osdTitle   = osdTitle;
        this.playerView = playerView;
        this.status     = status;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
                                                ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false keeps the parent's layout params without attaching. A
        // true attachToParent with a null parent throws on the next line.
        View v = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) parent.addView(v);
        return bind(v);
    }

    @NonNull
    public static ActivityPlayerBinding bind(@NonNull View root) {
        MaterialButton btnBack = ViewBindings.findChildViewById(root, R.id.btnBack);
        ProgressBar loading    = ViewBindings.findChildViewById(root, R.id.loading);
        TextView osdTitle      = ViewBindings.findChildViewById(root, R.id.osdTitle);
        PlayerView playerView  = ViewBindings.findChildViewById(root, R.id.playerView);
        TextView status        = ViewBindings.findChildViewById(root, R.id.status);

        if (btnBack == null || loading == null || osdTitle == null
                || playerView == null || status == null) {
            // The fallback R.id.status is correct only because the surrounding if guarantees a
            // null. With loading and status both missing, loading is reported.
            int missing = btnBack == null    ? R.id.btnBack
                        : loading == null    ? R.id.loading
                        : osdTitle == null   ? R.id.osdTitle
                        : playerView == null ? R.id.playerView
                        : R.id.status;
            throw new NullPointerException("Missing required view with ID: "
                + root.getResources().getResourceName(missing));
        }
        // The root is cast rather than looked up, since findChildViewById searches only
        // descendants; a root that is not a FrameLayout throws ClassCastException.
        return new ActivityPlayerBinding((FrameLayout) root, btnBack, loading,
                                         osdTitle, playerView, status);
    }
}
