/*
 * Binds activity_main, which combines a WebView, a media3 PlayerView, splash and logo views,
 * offline and tamper panels and an included overlay layout. bind checks one view at a time and
 * throws through missing as soon as an ID is absent, so the error names the first gap in the order
 * written. The included overlay is found as a plain view, then handed to OsdOverlayBinding.bind,
 * which gives a nested binding. All view fields are confirmed non-null before the constructor
 * runs.
 */
package com.raltarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarel.app.R;
import com.google.android.material.button.MaterialButton;

/**
 * View binding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {

    public final MaterialButton btnRetry;
    public final View logoShine;
    public final FrameLayout logoWrap;
    public final TextView nativeBanner;
    public final PlayerView nativePlayer;
    public final LinearLayout offline;
    /**
     * Nested binding for the included overlay layout rather than a plain View; the overlay's
     * children are reached through this object.
     */
    public final OsdOverlayBinding osdOverlay;
    public final TextView planWatermark;
    public final ProgressBar playerLoading;
    /**
     * Same FrameLayout instance as rootView, since bind passes rootLayout for both, so this public
     * field and getRoot() return one object.
     */
    public final FrameLayout root;
    public final View sphereRim;
    public final View sphereShade;
    public final FrameLayout splash;
    public final ImageView splashLogo;
    public final LinearLayout tamper;
    public final WebView webView;

    private final FrameLayout rootView;

    private ActivityMainBinding(FrameLayout rootView, MaterialButton btnRetry, View logoShine,
                                FrameLayout logoWrap, TextView nativeBanner, PlayerView nativePlayer,
                                LinearLayout offline, OsdOverlayBinding osdOverlay,
                                TextView planWatermark, ProgressBar playerLoading, FrameLayout root,
                                View sphereRim, View sphereShade, FrameLayout splash,
                                ImageView splashLogo, LinearLayout tamper, WebView webView) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
        this.logoShine = logoShine;
        this.logoWrap = logoWrap;
        this.nativeBanner = nativeBanner;
        this.nativePlayer = nativePlayer;
        this.offline = offline;
        this.osdOverlay = osdOverlay;
        this.planWatermark = planWatermark;
        this.playerLoading = playerLoading;
        this.root = root;
        this.sphereRim = sphereRim;
        this.sphereShade = sphereShade;
        this.splash = splash;
        this.splashLogo = splashLogo;
        this.tamper = tamper;
        this.webView = webView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        // The parent, if any, only shapes layout params here. Attaching happens on the next line,
        // which needs a non-null parent when attachToParent is true.
        View v = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(v);
        return bind(v);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View root) {
        // id is reassigned before every lookup so each missing call reports the ID of the view
        // just searched for. Moving a block without its id assignment would make the message name
        // the wrong view.
        int id = R.id.btnRetry;
        MaterialButton btnRetry = ViewBindings.findChildViewById(root, id);
        if (btnRetry == null) throw missing(root, id);

        id = R.id.logoShine;
        View logoShine = ViewBindings.findChildViewById(root, id);
        if (logoShine == null) throw missing(root, id);

        id = R.id.logoWrap;
        FrameLayout logoWrap = ViewBindings.findChildViewById(root, id);
        if (logoWrap == null) throw missing(root, id);

        id = R.id.nativeBanner;
        TextView nativeBanner = ViewBindings.findChildViewById(root, id);
        if (nativeBanner == null) throw missing(root, id);

        id = R.id.nativePlayer;
        PlayerView nativePlayer = ViewBindings.findChildViewById(root, id);
        if (nativePlayer == null) throw missing(root, id);

        id = R.id.offline;
        LinearLayout offline = ViewBindings.findChildViewById(root, id);
        if (offline == null) throw missing(root, id);

        id = R.id.osdOverlay;
        // The include is found by its own ID, the overlay's root view, and is null-checked first
        // so OsdOverlayBinding.bind is never given null.
        View osdOverlayRoot = ViewBindings.findChildViewById(root, id);
        if (osdOverlayRoot == null) throw missing(root, id);
        OsdOverlayBinding osdOverlay = OsdOverlayBinding.bind(osdOverlayRoot);

        id = R.id.planWatermark;
        TextView planWatermark = ViewBindings.findChildViewById(root, id);
        if (planWatermark == null) throw missing(root, id);

        id = R.id.playerLoading;
        ProgressBar playerLoading = ViewBindings.findChildViewById(root, id);
        if (playerLoading == null) throw missing(root, id);

        // The cast runs between lookups. A root that is not a FrameLayout therefore fails with
        // ClassCastException only after the first nine views were found.
        FrameLayout rootLayout = (FrameLayout) root;

        id = R.id.sphereRim;
        View sphereRim = ViewBindings.findChildViewById(root, id);
        if (sphereRim == null) throw missing(root, id);

        id = R.id.sphereShade;
        View sphereShade = ViewBindings.findChildViewById(root, id);
        if (sphereShade == null) throw missing(root, id);

        id = R.id.splash;
        FrameLayout splash = ViewBindings.findChildViewById(root, id);
        if (splash == null) throw missing(root, id);

        id = R.id.splashLogo;
        ImageView splashLogo = ViewBindings.findChildViewById(root, id);
        if (splashLogo == null) throw missing(root, id);

        id = R.id.tamper;
        LinearLayout tamper = ViewBindings.findChildViewById(root, id);
        if (tamper == null) throw missing(root, id);

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(root, id);
        if (webView == null) throw missing(root, id);

        // Arguments must follow the constructor's parameter order, which is rootView followed by
        // the fields in alphabetical order. Several neighbours share a type, such as View or
        // FrameLayout, so a swap would still compile.
        return new ActivityMainBinding(rootLayout, btnRetry, logoShine, logoWrap, nativeBanner,
            nativePlayer, offline, osdOverlay, planWatermark,
            playerLoading, rootLayout, sphereRim, sphereShade, splash, splashLogo, tamper,
            webView);
    }

    /**
     * Returns the exception instead of throwing it, so call sites read "throw missing(...)". The
     * message holds the full resource name, e.g. "com.raltarel.app:id/webView".
     */
    @NonNull
    private static NullPointerException missing(@NonNull View view, int id) {
        // getResourceName turns the integer ID into the package-qualified name shown in the
        // message.
        return new NullPointerException("Missing required view with ID: "
            + view.getResources().getResourceName(id));
    }
}
