package com.evtetia.objects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.List;

/**
 * Frees a screen's views in onDestroy: drawables let go of their views and groups drop their
 * children.
 */
public class ViewCleaner {

    /**
     * Recursive; a null view is ignored. An AdapterView keeps its children, which its adapter owns.
     */
    public static void clean(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ((ImageView) view).getDrawable().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clean(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    public static void cleanList(List<?> list) {
        if (list != null) list.clear();
    }
}
