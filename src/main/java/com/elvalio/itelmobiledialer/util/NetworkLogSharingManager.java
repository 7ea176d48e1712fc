package com.elvalio.itelmobiledialer.util;

/**
 * Tells whether network logs are being shared; while they are, the transports hold back traffic.
 */
public final class NetworkLogSharingManager {
	public static volatile boolean sharing;

	public static boolean isSharing() {
		return sharing;
	}
}
