package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BillingServerStandIn;

/**
 * Starts the app in its host: the stand-in billing server, then the manifest's launcher activity
 * under Robolectric, and prints what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		BillingServerStandIn billing = new BillingServerStandIn(0);
		SIPProvider.getInstance().billingUrl = billing.baseUrl();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			System.out.println("Billing server stand-in: " + billing.baseUrl());
			System.out.println("Screen " + activity.getClass().getSimpleName() + ", title: " + activity.getActionBar().getTitle());
			print(activity.findViewById(android.R.id.content), "");
		} finally {
			billing.stop();
			SIPProvider.getInstance().billingUrl = "";
		}
	}

	/** Prints the visible views, with their ids and texts. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = indent + view.getClass().getSimpleName();
		if ((view.getId() >>> 24) == 0x7f) {
			line += " " + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			line += " \"" + text.getText() + "\"" + (text.getHint() == null ? "" : " (hint: " + text.getHint() + ")");
		} else if (view.getContentDescription() != null) {
			line += " (" + view.getContentDescription() + ")";
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
