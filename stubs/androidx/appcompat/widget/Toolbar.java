// Stand-in for the AndroidX AppCompat toolbar: the platform toolbar view, so that a layout inflates it.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the platform Toolbar, unlike AppCompat's Toolbar, which extends ViewGroup directly.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
