// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: only the
// members this project calls, delegating to the framework's Activity and action bar.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The action bar, or null when the window has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar(actionBar);
	}
}
