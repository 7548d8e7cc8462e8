// Stand-in for the EFS SDK open modes.
package com.dahuatech.efs.constants;

public enum EFSFileMode {
	fileModeRead
}
