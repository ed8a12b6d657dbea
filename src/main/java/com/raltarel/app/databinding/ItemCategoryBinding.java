/*
 * Wraps item_category, whose root is a single TextView, so the binding's root and its catLabel
 * field are the same object. bind does no ID lookup at all; it only checks for null and casts the
 * root.
 */
package com.raltarel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.raltarel.app.R;

/**
 * View binding for item_category.xml; the root view is the label itself.
 */
public final class ItemCategoryBinding implements ViewBinding {

    private final TextView rootView;

    public final TextView catLabel;

    private ItemCategoryBinding(TextView root, TextView catLabel) {
        this.rootView = root;
        this.catLabel = catLabel;
    }

    @NonNull
    @Override
    public TextView getRoot() { return rootView; }

    @NonNull
    public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        View v = inflater.inflate(R.layout.item_category, parent, false);
        if (attachToParent) parent.addView(v);
        return bind(v);
    }

    @NonNull
    public static ItemCategoryBinding bind(@NonNull View root) {
        // Null is rejected explicitly despite the annotation. A root that is not a TextView throws
        // ClassCastException on the cast below.
        if (root == null) throw new NullPointerException("rootView");
        TextView label = (TextView) root;
        // The same label fills both slots, so text set through catLabel is what getRoot shows.
        return new ItemCategoryBinding(label, label);
    }
}
