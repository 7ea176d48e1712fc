// Stand-in for androidx.appcompat's ActionBar, which no registry here serves: only the members
// this project calls, delegating to the framework's action bar.
package androidx.appcompat.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void show() {
		actionBar.show();
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}

	public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}
}
