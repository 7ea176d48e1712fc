package com.elvalio.itelmobiledialer.service;

/**
 * The dialer's service settings. With encodingType 103, TCP signalling payloads are
 * ByteEncoder-encoded.
 */
public final class DialerService {
	public static volatile int encodingType = 0;
}
