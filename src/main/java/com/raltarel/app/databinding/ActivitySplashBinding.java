/*
 * Binds activity_splash, a FrameLayout with a logo image, a title, a glow view and a shine view.
 * bind resolves the four children one at a time and throws from the private missing helper at the
 * first absent ID. Only then does it cast the root and build the binding, so all four view fields
 * are non-null on success.
 */
package com.raltarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarel.app.R;

/**
 * View binding for {@code activity_splash.xml}.
 */
public final class ActivitySplashBinding implements ViewBinding {

    /**
     * Returned by getRoot; it is the view handed to bind and the only field not found by ID.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Declared as plain View, so no widget-specific API is available through logoShine or
     * splashGlow.
     */
    public final View       logoShine;
    public final View       splashGlow;
    public final ImageView  splashLogo;
    public final TextView   splashTitle;

    private ActivitySplashBinding(@NonNull FrameLayout rootView,
                                  View logoShine,
                                  View splashGlow,
                                  ImageView splashLogo,
                                  TextView splashTitle) {
        this.rootView    = rootView;
        this.logoShine   = logoShine;
        this.splashGlow  = splashGlow;
        this.splashLogo  = splashLogo;
        this.splashTitle = splashTitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
                                                @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // The inflater never attaches the view. When attachToParent is true the view is added by
        // hand, and parent must then be non-null despite its Nullable annotation.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivitySplashBinding bind(@NonNull View view) {
        // id is set before each lookup so the missing call reports the view being searched for.
        int id = R.id.logoShine;
        View logoShine = ViewBindings.findChildViewById(view, id);
        if (logoShine == null) throw missing(view, id);

        id = R.id.splashGlow;
        View splashGlow = ViewBindings.findChildViewById(view, id);
        if (splashGlow == null) throw missing(view, id);

        id = R.id.splashLogo;
        ImageView splashLogo = ViewBindings.findChildViewById(view, id);
        if (splashLogo == null) throw missing(view, id);

        id = R.id.splashTitle;
        TextView splashTitle = ViewBindings.findChildViewById(view, id);
        if (splashTitle == null) throw missing(view, id);

        return new ActivitySplashBinding((FrameLayout) view,
            logoShine, splashGlow, splashLogo, splashTitle);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View view, int id) {
        // Builds the exception without throwing it, carrying the package-qualified resource name
        // from getResourceName.
        return new NullPointerException("Missing required view with ID: "
            + view.getResources().getResourceName(id));
    }
}
