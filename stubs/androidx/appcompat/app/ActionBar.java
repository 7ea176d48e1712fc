// Stand-in for androidx.appcompat's ActionBar, which no registry here serves: only the members
// this project calls, delegating to the framework's action bar.
package androidx.appcompat.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Shows the title. */
	public void a() {
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/** Sets the title. */
	public void a(CharSequence title) {
		actionBar.setTitle(title);
	}

	/** Shows the home arrow (home-as-up). */
	public void a(boolean homeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}
}
