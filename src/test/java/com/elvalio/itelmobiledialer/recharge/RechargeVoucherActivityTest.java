package com.elvalio.itelmobiledialer.recharge;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.dialer.unitedfone.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BillingServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RechargeVoucherActivityTest {
	private BillingServerStandIn billing;
	private RechargeVoucherActivity activity;
	private EditText number, serial;

	@Before
	public void setUp() throws Exception {
		billing = new BillingServerStandIn(0);
		SIPProvider.getInstance().billingUrl = billing.baseUrl();
		SIPProvider.getInstance().isVoucherPassRequired = true;
		RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
				.putString("username", "ann").putString("password", "p&ss").commit();
		activity = Robolectric.buildActivity(RechargeVoucherActivity.class).setup().get();
		number = activity.findViewById(R.id.hidden_number);
		serial = activity.findViewById(R.id.serial);
	}

	@After
	public void tearDown() {
		billing.stop();
		SIPProvider.getInstance().billingUrl = "";
		SIPProvider.getInstance().isVoucherPassRequired = false;
	}

	@Test
	public void confirmSendsVoucherShowsAnswerAndClearsFields() throws Exception {
		assertEquals("Recharge by voucher", activity.getActionBar().getTitle());
		number.setText("1234 5678");
		serial.setText("99");
		activity.findViewById(R.id.confirm_button).performClick();

		assertEquals("", number.getText().toString());
		assertEquals("", serial.getText().toString());
		assertEquals("username=ann&password=p%26ss&hiddenNumber=1234+5678&serialPin=99", billing.queries.poll(10, SECONDS));
		String answer = "Voucher 1234 5678 was not accepted. No funds added.";
		for (int i = 0; i < 200 && !answer.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(answer, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyVoucherShowsToastAndSendsNothing() {
		serial.setText("99");
		activity.findViewById(R.id.confirm_button).performClick();

		assertEquals("Please enter all fields.", ShadowToast.getTextOfLatestToast());
		assertNull(billing.queries.poll());
	}
}
