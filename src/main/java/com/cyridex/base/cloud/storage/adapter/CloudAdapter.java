/*
 * Base for the storage back ends: subclasses prepare a client in init and build CloudFile objects
 * in createFile. The helpers here map a bucket mode to a bucket name and derive routing values
 * from a key.
 */
package com.cyridex.base.cloud.storage.adapter;

import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;

public abstract class CloudAdapter {

	protected CloudParam params;
	
	public abstract void init(CloudParam params, String filePath) throws CloudException;

	public abstract void uninit()throws CloudException;
	
	public abstract CloudFile createFile(CloudOperator op, BucketMode bucketMode,String suffix, boolean isOverride, String key) throws CloudException;
	
	public String getBucketName(BucketMode  bucketMode) {
		if(bucketMode == BucketMode.PRIVATE)
			return params.getPrivateBucket();
		else if(bucketMode == BucketMode.PUBLIC)
			return params.getPublicBucket();
		// Any other mode, including null, yields null.
		return null;
	}
	
	public int getRootPath(String key ,int num) {
		key = key.replaceAll("^/+", "");
		String root = key.split("/")[0];
		// Example: key "//1/2" strips to "1/2", root "1" hashes to 49, and 49 % 2 gives 1; the
		// remainder's magnitude is below num, so the result lies in 0..num-1.
		return Math.abs(root.hashCode() % num);
	}
	public String getTag(String key) {
		key = key.replaceAll("^/+", "");
		String[] path= key.split("/");
		if(path.length<2)
			return "";
		String tag =path[1];
		// Wrapping both sides in commas matches whole entries only: with cloudTag "a,b", tag "a"
		// matches but "ab" does not.
		if(("," + params.getCloudTag() +",").indexOf(","+tag+",") < 0) {
			return "";
		}
		return tag;
	}
}
