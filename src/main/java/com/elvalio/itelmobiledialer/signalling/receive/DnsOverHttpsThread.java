package com.elvalio.itelmobiledialer.signalling.receive;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * DnsOverHttps Receive Thread
 */
public final class DnsOverHttpsThread extends Thread {

	private HttpsURLConnection connection = null;
	public int retryCount = -1;
	volatile boolean running;
	volatile boolean idle;
	private SIPProvider provider;
	private boolean decoded = false;
	public DnsOverHttpsThread(SIPProvider transport, String name) {
		super(name);
		this.provider = transport;
		this.running = true;
		idle = true;
	}

	public DnsOverHttpsThread(SIPProvider transport, String name, HttpsURLConnection con) {
		super(name);
		this.provider = transport;
		this.connection = con;
		this.running = true;
		idle = true;
	}

	public final void attach(HttpsURLConnection con) {
		this.connection = con;
		wakeUp();
	}

	/**
	 * idle is never set back to true in this class. The loop still waits after each response,
	 * because finally clears connection.
	 */
	public final void wakeUp() {
		idle = false;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Disconnecting ends a pending read and notify ends a wait. The 100 ms sleep runs on the
	 * caller's thread.
	 */
	public final void halt() {
		running = false;
		try {
			connection.disconnect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		synchronized (this) {
			notify();
		}
		interrupt();
		try {
			sleep(100L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void run() {
		ByteArray array = new ByteArray(2000);
		while (SIPProvider.active && running) {
			array.reset();
			try {
				if (idle || connection == null) {
					synchronized (this) {
						wait();
					}
				}
				BufferedInputStream instream = null;;
				BufferedReader reader = null;
				try {
					// If the stream cannot be opened, reader stays null. The read below then
					// throws into its own catch, the empty text makes the JSON parse throw, and
					// finally still disconnects.
					instream = new BufferedInputStream(connection.getInputStream());
					reader = new BufferedReader(new InputStreamReader(instream));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				StringBuilder sb = new StringBuilder();
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} catch(Exception ex){
					ex.printStackTrace();
				}
				JSONObject responseJson = new JSONObject(sb.toString());
				DebugLog.debug();
				String res = extractAnswers(responseJson);
				DebugLog.debug();
				array.copy(res.getBytes());
				DebugLog.debug();
				// Decodes the text in place. The decoded byte count replaces the text length.
				array.length = ByteEncoder.decode(array.arr, 0, array.length);
				DebugLog.debug();
				// Results of 10 bytes or fewer, including an empty answer set, are dropped. Here
				// the header is removed without checking the configured header length.
				if (array.length > 10) {
					SIPProvider.removeHeader(array);
					decoded = true;
					provider.onPacketReceived(array);
				}
				DebugLog.verbose();
			} catch (InterruptedException e) {
			} catch (Exception exception) {
			} finally {
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		}
	}

	/**
	 * Joins the "data" field of every Answer entry in order, with all double quotes removed. For
	 * example, "\"ab\"" and "\"cd\"" give "abcd". A response without Answer yields "".
	 */
	private static String extractAnswers(JSONObject json) throws JSONException {
		StringBuilder answerString = new StringBuilder();
		if (json.has("Answer")) {
			JSONArray answer = json.getJSONArray("Answer");
			for (int i = 0; i < answer.length(); i++) {
				JSONObject ansObj = answer.getJSONObject(i);
				answerString.append(ansObj.getString("data").replaceAll("\"", ""));
			}
		}
		return answerString.toString();
	}
}
