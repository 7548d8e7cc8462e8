// Stand-in for the ONEST SDK's credentials read from a properties stream.
package com.onest.auth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesCredentials {

	private final Properties props = new Properties();

	public PropertiesCredentials(InputStream in) throws IOException {
		props.load(in);
	}

	public String getOnestHostAddr() {
		return props.getProperty("onestHostAddr");
	}

	public String getIsIntraAddr() {
		return props.getProperty("isIntraAddr");
	}

	public String getIsIntraSvrAddr() {
		return props.getProperty("isIntraSvrAddr");
	}
}
