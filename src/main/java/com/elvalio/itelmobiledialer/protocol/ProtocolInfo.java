package com.elvalio.itelmobiledialer.protocol;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * A signalling protocol: its extension number and its server addresses as "host:port".
 */
public final class ProtocolInfo {
	public final String extension;
	private final List<String> addressList;

	public ProtocolInfo(String extension, String... addresses) {
		this.extension = extension;
		this.addressList = Arrays.asList(addresses);
	}

	public final List<String> getAddressList() {
		return addressList;
	}

	/** "host:port" to a socket address. */
	public static InetSocketAddress getSocketAddress(String address) {
		int colon = address.lastIndexOf(':');
		return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}
}
