// Stand-in for the EFS SDK file status returned by File.getFileStat.
package com.dahuatech.efs.struct;

public class EFSFileStat {
	public long totalSize;
}
