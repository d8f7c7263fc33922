// Stand-in for the AndroidX AppCompat action bar: wraps the activity's toolbar and keeps its home (up) settings.
package androidx.appcompat.app;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;

/**
 * Concrete here, whereas AppCompat's ActionBar is abstract; this stub keeps only the home and up
 * settings.
 */
public class ActionBar {

    private final Toolbar toolbar;
    private boolean homeAsUp;
    private boolean homeEnabled;
    private int homeAsUpIndicator;

    /** A click on the up button, while shown or enabled, runs onNavigateUp. */
    ActionBar(Toolbar toolbar, Runnable onNavigateUp) {
        this.toolbar = toolbar;
        toolbar.setNavigationOnClickListener(v -> {
            if (homeAsUp || homeEnabled) {
                onNavigateUp.run();
            }
        });
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        homeAsUp = showHomeAsUp;
        updateUpButton();
    }

    public void setHomeButtonEnabled(boolean enabled) {
        homeEnabled = enabled;
    }

    public void setHomeAsUpIndicator(int resId) {
        homeAsUpIndicator = resId;
        updateUpButton();
    }

    /** Shows the indicator, or the theme's one when none is set, while home-as-up is on. */
    private void updateUpButton() {
        if (!homeAsUp) {
            toolbar.setNavigationIcon(null);
        } else if (homeAsUpIndicator != 0) {
            toolbar.setNavigationIcon(homeAsUpIndicator);
        } else {
            TypedArray attrs = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
            Drawable themeIndicator = attrs.getDrawable(0);
            attrs.recycle();
            toolbar.setNavigationIcon(themeIndicator);
        }
    }
}
