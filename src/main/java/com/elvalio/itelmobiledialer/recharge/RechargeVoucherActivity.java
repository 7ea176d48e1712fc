package com.elvalio.itelmobiledialer.recharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dialer.unitedfone.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.RandomUtil;

/**
 * Voucher recharge screen. On confirm it sends the voucher number, and the serial PIN when the
 * provider requires one, to the billing add-fund endpoint.
 */
public class RechargeVoucherActivity extends BaseActivity implements View.OnClickListener {
	Toolbar toolbar;
	private String addFundUrl, username, password;
	private SharedPreferences preferences;
	EditText hiddenNumber, serial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RandomUtil.setupActivity(this);
		setContentView(R.layout.recharge_by_voucher_card_layout);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setTitle(getString(R.string.title_voucher));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The endpoint is built once in onCreate, so a later change to the provider's billing URL
		// is not seen until the activity is recreated.
		addFundUrl = SIPProvider.getInstance().billingUrl.toString() + "/api/addFundAPI.jsp?";
		hiddenNumber = findViewById(R.id.hidden_number);
		serial = findViewById(R.id.serial);

		if (!SIPProvider.getInstance().isVoucherPassRequired) {
			findViewById(R.id.serial_bar).setVisibility(View.GONE);
		}

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
		// Credentials are read once here, and each defaults to an empty string when nothing is
		// stored.
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;
			case R.id.confirm_button:
				String hiddenNumberText = hiddenNumber.getText().toString();
				String serialPin = serial.getText().toString();
				boolean allFilled = hiddenNumberText.length() != 0;

				if (SIPProvider.getInstance().isVoucherPassRequired) {
					allFilled = allFilled && serialPin.length() != 0;
				} else {
					// When no serial is required, the PIN is forced to empty so text in the hidden
					// serial field is never sent.
					serialPin = "";
				}

				if (allFilled) {
					RechargeClient client = new RechargeClient(this);
					client.new RechargeTask(addFundUrl, username, password).execute(hiddenNumberText, serialPin);
					// Both fields are cleared as soon as the task starts, before any result
					// arrives.
					hiddenNumber.setText("");
					serial.setText("");
				} else {
					Toast.makeText(RechargeVoucherActivity.this, "Please enter all fields.", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			onBackPressed();

		return super.onOptionsItemSelected(item);
	}

}
