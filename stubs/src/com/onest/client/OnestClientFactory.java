// Stand-in for the ONEST SDK's client factory: one in-memory store per host address.
package com.onest.client;

import com.onest.auth.PropertiesCredentials;

import java.util.HashMap;
import java.util.Map;

public class OnestClientFactory {

	private static final OnestClientFactory INSTANCE = new OnestClientFactory();
	private static final Map<String, Onest> STORES = new HashMap<>();

	private String hostAddr;

	public static OnestClientFactory getInstance() {
		return INSTANCE;
	}

	public synchronized void setFactoryInfo(PropertiesCredentials credentials, String hostAddr) {
		this.hostAddr = hostAddr;
	}

	/** The address flags choose a network path in the real SDK; here every path reaches the host's store. */
	public synchronized Onest getLocation(boolean isIntraAddr, boolean isIntraSrvLocation) {
		if (hostAddr == null) {
			throw new OnestClientException("no onest host address set");
		}
		synchronized (STORES) {
			return STORES.computeIfAbsent(hostAddr, h -> new Onest());
		}
	}
}
