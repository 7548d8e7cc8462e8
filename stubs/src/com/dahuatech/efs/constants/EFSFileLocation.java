// Stand-in for the EFS SDK seek origins; same order as CloudOffset (EfsFile maps by ordinal).
package com.dahuatech.efs.constants;

public enum EFSFileLocation {
	SET, CUR, END
}
