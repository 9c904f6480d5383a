/*
 * A text view that applies the line height from its text appearance when the view itself sets
 * none. Construction wraps the context through ThemeWrapper and then checks three things. The
 * theme switch textAppearanceLineHeightEnabled must be on (it counts as on when unset), the view's
 * attributes and style must give no line height, and a text appearance must resolve. Only then is
 * the appearance's line height read and set. setTextAppearance repeats that last step for each new
 * appearance.
 */
package app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import app.theme.ThemeWrapper;

public class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attrs) {
        // Uses the platform textViewStyle as the default style attribute, as a plain TextView
        // does.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ThemeWrapper.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyStyleAttributes(attrs, defStyleAttr, 0);
    }

    private void applyLineHeight(Resources.Theme theme, int styleResId) {
        // Reads android:lineHeight first and the lineHeight attribute second. A negative result
        // means neither is set, and the current line height is kept.
        TypedArray styledAttributes = theme.obtainStyledAttributes(styleResId, R.styleable.MaterialTextAppearance);
        int value = readFirstResolvedAttr(getContext(), styledAttributes,
                R.styleable.MaterialTextAppearance_android_lineHeight,
                R.styleable.MaterialTextAppearance_lineHeight);
        styledAttributes.recycle();
        if (value >= 0) {
            setLineHeight(value);
        }
    }

    private static boolean isLineHeightEnabled(Context context) {
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private static int resolveStyleResource(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttributes = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        // -1 means no textAppearance was found in the attributes, default style or theme, so
        // applyStyleAttributes skips applying a line height.
        int resourceId = styledAttributes.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        styledAttributes.recycle();
        return resourceId;
    }

    private void applyStyleAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            // A line height set on the view itself takes priority over the appearance's line
            // height.
            if (!hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) {
                int styleResource = resolveStyleResource(theme, attrs, defStyleAttr, defStyleRes);
                if (styleResource != -1) {
                    applyLineHeight(theme, styleResource);
                }
            }
        }
    }

    // Returns the first non-negative value found at the given indices, or -1 if none resolves.
    private static int readFirstResolvedAttr(Context context, TypedArray typedArray, int... attrs) {
        int attr = -1;
        for (int i = 0; i < attrs.length && attr < 0; i++) {
            // Example: with android:lineHeight unset, the first read returns -1 and the loop tries
            // lineHeight. If that resolves to 20 px, the loop stops and returns 20.
            attr = MaterialResources.getDimensionPixelSize(context, typedArray, attrs[i], -1);
        }
        return attr;
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttributes = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        boolean resolvedAttr = readFirstResolvedAttr(context, styledAttributes,
                R.styleable.MaterialTextView_android_lineHeight,
                R.styleable.MaterialTextView_lineHeight) != -1;
        styledAttributes.recycle();
        return resolvedAttr;
    }

    @Override
    public void setTextAppearance(Context context, int resId) {
        // Runs after super so the appearance's line height is applied last. Unlike construction,
        // it does not check for a line height set on the view, so an appearance that has one
        // replaces it.
        super.setTextAppearance(context, resId);
        if (isLineHeightEnabled(context)) {
            applyLineHeight(context.getTheme(), resId);
        }
    }
}
