/*
 * Builds the Context a view should inflate with. It reads the view's materialThemeOverlay and
 * wraps the context in a ContextThemeWrapper with that overlay, unless the context already carries
 * it. It then applies any extra style attributes and finally the view's own theme attribute. The
 * later applyStyle calls use force true, so the view's theme wins over the extra styles, which in
 * turn win over the overlay.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeWrapper {

    private static final int[] themeAttrs = new int[]{
            android.R.attr.theme,
            androidx.appcompat.R.attr.theme
    };

    private static final int[] styleAttrs = new int[]{
            R.attr.materialThemeOverlay
    };

    private static int readStyleAttr(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        // Prefers android:theme at index 0 and falls back to the AppCompat theme attribute at
        // index 1; 0 means neither is set.
        int style = ta.getResourceId(0, 0);
        if (style == 0) {
            style = ta.getResourceId(1, 0);
        }
        ta.recycle();
        return style;
    }

    private static int[] readResourceIds(Context context, AttributeSet attrs, int[] ids, int defStyleAttr, int defStyleRes) {
        int[] res = new int[ids.length];
        // An empty id array skips obtaining a TypedArray and returns an empty result. Attributes
        // that do not resolve come back as 0.
        if (ids.length > 0) {
            TypedArray ta = context.obtainStyledAttributes(attrs, ids, defStyleAttr, defStyleRes);
            for (int i = 0; i < ids.length; i++) {
                res[i] = ta.getResourceId(i, 0);
            }
            ta.recycle();
        }
        return res;
    }

    private static int readBaseStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int[] ids = readResourceIds(context, attrs, styleAttrs, defStyleAttr, defStyleRes);
        return ids[0];
    }

    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return wrapWithStyles(context, attrs, defStyleAttr, defStyleRes, new int[0]);
    }

    public static Context wrapWithStyles(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int[] styles) {
        int style = readBaseStyle(context, attrs, defStyleAttr, defStyleRes);
        // Avoids wrapping twice: a context already themed with the same overlay is returned as it
        // is. Any context is also returned unchanged when no overlay resolves.
        boolean isWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == style;
        if (style != 0 && !isWrapped) {
            Context themedCtx = new ContextThemeWrapper(context, style);
            int[] styleIds = readResourceIds(context, attrs, styles, defStyleAttr, defStyleRes);
            for (int i = 0; i < styleIds.length; i++) {
                int s = styleIds[i];
                if (s != 0) {
                    themedCtx.getTheme().applyStyle(s, true);
                }
            }
            int themeStyle = readStyleAttr(context, attrs);
            if (themeStyle != 0) {
                themedCtx.getTheme().applyStyle(themeStyle, true);
            }
            return themedCtx;
        }
        return context;
    }
}
