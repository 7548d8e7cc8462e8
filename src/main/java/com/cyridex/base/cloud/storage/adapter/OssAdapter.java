/*
 * Creates a single OSS client at init and shares it with every OssFile, along with the mode's
 * bucket, the cloud root directory and the endpoint. uninit does nothing.
 */
package com.cyridex.base.cloud.storage.adapter;

import com.aliyun.openservices.ClientConfiguration;
import com.aliyun.openservices.oss.OSSClient;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.file.OssFile;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.OssParam;

public class OssAdapter extends CloudAdapter {
	private OSSClient ossClient;
	/**
	 * Fixed client limits: at most 1000 pooled connections and a connection timeout of 3000 set on
	 * the client configuration.
	 */
	private static final int MAX_CONNECTS = 1000;
	private static final int CONNECT_TIMEOUT = 3000;
	
	@Override
    public void init(CloudParam params, String filePath) throws CloudException {
		if(!(params instanceof OssParam))
			throw new CloudException("init oss failed, param err=");
		this.params = params;
		OssParam ossParam = (OssParam)params;
		ClientConfiguration cfg = new ClientConfiguration();
		cfg.setMaxConnections(MAX_CONNECTS);
		cfg.setConnectionTimeout(CONNECT_TIMEOUT);
		ossClient = new OSSClient("http://" + ossParam.getEndPoint(),ossParam.getAccessKeyId(),ossParam.getSecretAccessKey(),cfg);
	}
	
	@Override
    public void uninit() throws CloudException{
	}
	
	@Override
    public CloudFile createFile(CloudOperator op, BucketMode bucketMode,String suffix,boolean isOverride, String key)throws CloudException {
		return new OssFile(getBucketName(bucketMode),params.getCloudRootDir(),ossClient,((OssParam)params).getEndPoint());
	}
}
