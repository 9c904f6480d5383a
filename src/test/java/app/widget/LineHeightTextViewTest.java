/*
 * Builds LineHeightTextView from Robolectric attribute sets and checks where its line height comes
 * from. The sources tested are the text appearance, a lineHeight set on the view that overrides
 * it, and a theme attribute that resolves only through a materialThemeOverlay attribute.
 */
package app.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import com.google.android.material.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineHeightTextViewTest {

    /**
     * Wrapping the application in the app theme lets theme attributes resolve when the views are
     * built.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.zennero.android.dmart.R.style.AppTheme);

    /**
     * The overlay and view line-height attributes are added only when given, so null leaves them
     * out of the set entirely.
     */
    private int lineHeight(String appearance, String overlay, String onView) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, appearance);
        if (overlay != null) {
            attrs.addAttribute(R.attr.materialThemeOverlay, overlay);
        }
        if (onView != null) {
            attrs.addAttribute(R.attr.lineHeight, onView);
        }
        // Constructing the view is enough for getLineHeight() to reflect the attributes; no layout
        // pass is run.
        return new LineHeightTextView(context, attrs.build()).getLineHeight();
    }

    @Test
    public void lineHeightComesFromTheTextAppearanceUnlessSetOnTheView() {
        assertEquals(200, lineHeight("@style/TestStyleWithLineHeight", null, null));
        // The view's own lineHeight wins over the appearance's, giving 100 instead of 200.
        assertEquals(100, lineHeight("@style/TestStyleWithLineHeight", null, "@dimen/material_text_view_test_line_height_override"));
    }

    @Test
    public void themeWrapperAppliesTheMaterialThemeOverlay() {
        // the appearance's line height is ?attr/themeLineHeight, which only the overlay defines
        assertEquals(200, lineHeight("@style/TestStyleWithThemeLineHeightAttribute", "@style/TestThemeWithLineHeight", null));
    }
}
