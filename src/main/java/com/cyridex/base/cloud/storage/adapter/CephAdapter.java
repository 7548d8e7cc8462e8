/*
 * Adapts a Ceph cluster to the storage interface: init reads a Rados config file and connects one
 * cluster handle, and createFile hands that shared handle and the bucket chosen by the mode to
 * each new CephFile. uninit shuts the handle down. init must run before createFile, and the key
 * argument is ignored.
 */
package com.cyridex.base.cloud.storage.adapter;

import com.ceph.rados.Rados;
import com.ceph.rados.exceptions.RadosException;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.file.CephFile;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;

import java.io.File;

import org.apache.log4j.Logger;

public class CephAdapter extends CloudAdapter {
	private static Logger logger = Logger.getLogger(CephAdapter.class);
	private Rados cluster = null;
	
	@Override
    public void init(CloudParam params, String filePath) throws CloudException {
		this.params = params;
		cluster = new Rados();
		File f = new File(filePath);
		try {
			cluster.confReadFile(f);
			cluster.connect();
		}catch(RadosException e) {
			cluster.shutDown();
			throw new CloudException("init ceph error",e);
		}
		logger.info("init ceph adapter success");		
	}
	
	@Override
    public void uninit() throws CloudException{
		if(cluster != null) {
			cluster.shutDown();
		}
	}
	
	@Override
    public CloudFile createFile(CloudOperator op, BucketMode bucketMode,String suffix,boolean isOverride,String key)throws CloudException {
		return new CephFile(op,getBucketName(bucketMode),cluster,isOverride,suffix);
	}
	
}
