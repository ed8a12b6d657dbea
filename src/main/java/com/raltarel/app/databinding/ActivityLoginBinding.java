/*
 * Binds the activity_login layout: a FrameLayout root holding the username and password fields,
 * the login button, a progress bar and an error text view. Each inflate overload inflates without
 * attaching, attaches by hand if asked, then delegates to bind. bind resolves all five views by ID
 * and refuses to build the binding if any is absent.
 */
package com.raltarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarel.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityLoginBinding implements ViewBinding {

    public final MaterialButton btnLogin;
    public final TextView errorBox;
    public final TextInputEditText inputPass;
    public final TextInputEditText inputUser;
    public final ProgressBar progress;

    private final FrameLayout rootView;

    private ActivityLoginBinding(FrameLayout root, MaterialButton btnLogin,
                                 TextView errorBox, TextInputEditText inputPass,
                                 TextInputEditText inputUser, ProgressBar progress) {
        this.rootView  = root;
        this.btnLogin  = btnLogin;
        this.errorBox  = errorBox;
        this.inputPass = inputPass;
        this.inputUser = inputUser;
        this.progress  = progress;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
                                               ViewGroup parent, boolean attachToParent) {
        // The inflater's own attach flag is always false. When attachToParent is true, parent must
        // be non-null or addView throws.
        View v = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) parent.addView(v);
        return bind(v);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View root) {
        // All five lookups run before any check, so a missing view is only reported after every
        // search has finished.
        MaterialButton btnLogin  = ViewBindings.findChildViewById(root, R.id.btnLogin);
        TextView errorBox        = ViewBindings.findChildViewById(root, R.id.errorBox);
        TextInputEditText inputPass = ViewBindings.findChildViewById(root, R.id.inputPass);
        TextInputEditText inputUser = ViewBindings.findChildViewById(root, R.id.inputUser);
        ProgressBar progress     = ViewBindings.findChildViewById(root, R.id.progress);

        if (btnLogin == null || errorBox == null || inputPass == null
                || inputUser == null || progress == null) {
            // Picks the first null in the fixed order btnLogin, errorBox, inputPass, inputUser,
            // progress. progress is the fallback because the if already proved at least one is
            // null. With errorBox and inputUser both gone, the error names errorBox.
            int missing = btnLogin == null   ? R.id.btnLogin
                        : errorBox == null  ? R.id.errorBox
                        : inputPass == null ? R.id.inputPass
                        : inputUser == null ? R.id.inputUser
                        : R.id.progress;
            throw new NullPointerException("Missing required view with ID: "
                + root.getResources().getResourceName(missing));
        }
        // The root must be a FrameLayout or the cast throws; the constructor is private, so this
        // is the only place instances are made.
        return new ActivityLoginBinding((FrameLayout) root, btnLogin, errorBox,
                                        inputPass, inputUser, progress);
    }
}
