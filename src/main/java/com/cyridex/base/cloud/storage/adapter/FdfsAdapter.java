/*
 * Sets up the FastDFS client from an FdfsParam and opens one tracker connection that every
 * FdfsFile created here shares. init copies timeouts, the tracker list, charset and token settings
 * into the static ClientGlobal before asking a TrackerClient for a connection, and uninit closes
 * that connection. Bucket mode and key play no part here, and params is not stored.
 */
package com.cyridex.base.cloud.storage.adapter;

import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.file.FdfsFile;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.FdfsParam;

import java.io.IOException;

import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FdfsInitParam;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

public class FdfsAdapter extends CloudAdapter {
	private TrackerServer trackerServer;
	
	@Override
    public void init(CloudParam params, String filePath) throws CloudException {
		try {
			// A param of another type throws ClassCastException here, which the catch below wraps
			// like any other init failure.
			FdfsParam fdfsParam = (FdfsParam) params;
        	
        	FdfsInitParam initParam = new FdfsInitParam();
        	initParam.setNetworkTimeout(fdfsParam.getNetworkTimeout());
        	initParam.setConnectTimeout(fdfsParam.getConnectTimeout());
        	initParam.setTrackerServers(fdfsParam.getTrackerServers());
        	initParam.setCharset(fdfsParam.getCharset());
        	initParam.setAntiStealToken(fdfsParam.isAntiStealToken());
        	initParam.setFdfsTrackerHttpPort(fdfsParam.getFdfsTrackerHttpPort());
        	initParam.setFdfsSecretKey(fdfsParam.getFdfsSecretKey());
        	
        	// ClientGlobal is static, so this setup applies process-wide and must come before the
        	// TrackerClient is created.
        	ClientGlobal.init(initParam);//初始化客户端全局对象
        	
			TrackerClient tracker = new TrackerClient();
			trackerServer = tracker.getConnection();
		}catch(Exception e ) {
			throw new CloudException("init fdfs error " + e.getMessage(),e);
		}
	}
	
	@Override
    public void uninit() throws CloudException{
		if(trackerServer != null) {
			try {
				trackerServer.close();
			}catch(IOException e) {
				// A failed close is rethrown as CloudException.
				throw new CloudException("uninit fdfs error " + e.getMessage(),e);
			}
		}
	}
	
	@Override
    public CloudFile createFile(CloudOperator op, BucketMode bucketMode, String suffix, boolean isOverride, String key)
            throws CloudException {
		return new FdfsFile(trackerServer,isOverride,suffix);
	}
}
