// Stand-in for the AndroidX AppCompat activity: a platform activity whose toolbar serves as its action bar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    private Toolbar toolbar;
    private ActionBar supportActionBar;

    /** The toolbar shows the activity's title and its up button calls onSupportNavigateUp. */
    public void setSupportActionBar(Toolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar == null) {
            supportActionBar = null;
            return;
        }
        toolbar.setTitle(getTitle());
        supportActionBar = new ActionBar(toolbar, this::onSupportNavigateUp);
    }

    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }

    /**
     * Always false with no navigation, unlike AppCompat, which returns true after navigating to a
     * declared parent activity.
     */
    public boolean onSupportNavigateUp() {
        return false;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }
}
