package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Sends a voucher to the billing add-fund endpoint and shows the server's answer. */
public class RechargeClient {
	private final Context context;

	public RechargeClient(Context context) {
		this.context = context;
	}

	/** execute(hiddenNumber, serialPin): one GET of the add-fund URL off the main thread. */
	public class RechargeTask extends AsyncTask<String, Void, String> {
		private final String url, username, password;

		public RechargeTask(String url, String username, String password) {
			this.url = url;
			this.username = username;
			this.password = password;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String query = "username=" + encode(username) + "&password=" + encode(password)
						+ "&hiddenNumber=" + encode(params[0]) + "&serialPin=" + encode(params[1]);
				HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				try {
					int code = connection.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						return "Recharge failed: HTTP " + code;
					}
					try (InputStream in = connection.getInputStream();
						 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
						return scanner.hasNext() ? scanner.next().trim() : "";
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				return "Recharge failed: " + e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String answer) {
			Toast.makeText(context, answer, Toast.LENGTH_LONG).show();
		}
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
