package com.elvalio.itelmobiledialer.signalling.receive;

/**
 * Which transports signalling uses: UDP only, UDP and TCP, or TCP only.
 */
public final class SignallingSolution {
	public static final int UDP = 0;
	public static final int UDP_AND_TCP = 1;
	public static final int TCP_ONLY = 2;

	public static volatile int current = UDP_AND_TCP;

	public static boolean isTcpOnly() {
		return current == TCP_ONLY;
	}

	public static boolean usesTcp() {
		return current != UDP;
	}
}
