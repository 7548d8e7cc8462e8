package org.csource.fastdfs;

// Stand-in for the FastDFS client's process-wide settings holder.
public class ClientGlobal {
	private static volatile FdfsInitParam param;

	public static void init(FdfsInitParam initParam) {
		param = initParam;
	}

	static String[] getTrackerServers() {
		return param == null ? null : param.getTrackerServers();
	}
}
