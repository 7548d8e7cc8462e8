// Stand-in for the EFS SDK log levels; EfsAdapter picks one by ordinal.
package com.dahuatech.efs.constants;

public enum EFSLogLevel {
	logLevelDebug, logLevelInfo, logLevelWarn, logLevelError
}
