// Stand-in for the EFS SDK option keys used with EFileSystem.setOptions/getOptions.
package com.dahuatech.efs.constants;

public enum EFSOption {
	efsLogOutput, efsLogLevel, efsConcurrent, efsBufferSize, efsSmallFileBufferSize
}
