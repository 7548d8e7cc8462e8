/*
 * Stores files on the local disk under a root directory: init checks for a LocalParam and creates
 * the private and public bucket directories under that root. createFile passes the root and the
 * mode's bucket name to a LocalFile.
 */
package com.cyridex.base.cloud.storage.adapter;

import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.file.LocalFile;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.LocalParam;
import com.cyridex.base.cloud.storage.util.StringUtil;

import java.io.File;

public class LocalAdapter extends CloudAdapter {

	@Override
    public void init(CloudParam params, String filePath) throws CloudException {
		if(!(params instanceof LocalParam))
			throw new CloudException("init local failed, param err");
		this.params = params;
		LocalParam localParam = (LocalParam)params;
		String privateBucket = localParam.getPrivateBucket();
		String publicBucket = localParam.getPublicBucket();
		String localRootPath = localParam.getLocalRootPath();
		// With a blank root, params are still kept but no directories are created.
		if(StringUtil.stringIsBlank(localRootPath))
			return;
		// Directories that already exist are left as they are; mkdirs also creates any missing
		// parents.
		File privateFile = new File(localRootPath +"/"+privateBucket);
		if(!privateFile.exists()) {
			privateFile.mkdirs();
		}
		File publicFile = new File(localRootPath+"/"+publicBucket);
		if(!publicFile.exists()) {
			publicFile.mkdirs();
		}
	}
	
	@Override
    public void uninit() throws CloudException{
		
	}
	
	@Override
    public CloudFile createFile(CloudOperator op, BucketMode  bucketMode,String suffix, boolean isOverride, String key)throws CloudException {
		return new LocalFile(op,getBucketName(bucketMode),((LocalParam)params).getLocalRootPath(),suffix);
	}
	
}
