// Stand-in for the EFS SDK connection settings passed to EFileSystem.init.
package com.dahuatech.efs.struct;

public class EFSConfig {
	public String userName;
	public String address;
	public int port;
	public String password;

	public static class ByReference extends EFSConfig {
	}
}
