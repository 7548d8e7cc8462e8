/*
 * Builds one Onest client from a properties file and makes sure the private and public buckets
 * exist before any OnestFile is created. init loads credentials and the host address from
 * filePath, picks the client location from two intranet flags, then creates each missing bucket.
 * createFile passes the shared client with the mode's bucket and the cloud root directory; uninit
 * does nothing.
 */
package com.cyridex.base.cloud.storage.adapter;

import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.file.OnestFile;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.onest.auth.PropertiesCredentials;
import com.onest.client.Onest;
import com.onest.client.OnestClientFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class OnestAdapter extends CloudAdapter {

	private static Logger logger = Logger.getLogger(OnestAdapter.class);
	private Onest onest = null;

	@Override
	public void init(CloudParam params, String filePath) throws CloudException {
		this.params = params;
		InputStream in = null;
		try {
			OnestClientFactory ocf = OnestClientFactory.getInstance();
			in = new FileInputStream(filePath);
			PropertiesCredentials onestProperties = new PropertiesCredentials(
					in);
			ocf.setFactoryInfo(onestProperties, onestProperties.getOnestHostAddr());
			boolean isIntraAddr = false, isIntraSrvLocation = false;
			// Each flag is true only for the exact string "true"; a missing or other value, such
			// as "TRUE", leaves it false.
			if (onestProperties.getIsIntraAddr() != null) {
				isIntraAddr = onestProperties.getIsIntraAddr().equals("true");
			}

			if (onestProperties.getIsIntraSvrAddr() != null) {
				isIntraSrvLocation = onestProperties.getIsIntraSvrAddr()
						.equals("true");
			}

			logger.info("init onest");
			onest = ocf.getLocation(isIntraAddr, isIntraSrvLocation);
			// createBucket runs only for a bucket that does not exist yet, and success is logged
			// only when it returns non-null.
			if (!onest.doesBucketExist(params.getPrivateBucket())
					&& null != onest.createBucket(params.getPrivateBucket())) {
				logger.info("Create privatebucket success!"
						+ params.getPrivateBucket());
			}

			if (!onest.doesBucketExist(params.getPublicBucket())
					&& null != onest.createBucket(params.getPublicBucket())) {
				logger.info("Create publicbucket success!"
						+ params.getPublicBucket());
			}
		} catch (Exception e) {
			// Any failure, including a missing file, is rethrown as CloudException carrying only
			// the message text.
			throw new CloudException("init onest error:" + e.getMessage());
		} finally {
			// The properties stream is closed on every path; a failing close is printed rather
			// than thrown.
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public CloudFile createFile(CloudOperator op, BucketMode bucketMode,String suffix, boolean isOverride, String key) throws CloudException {
		return new OnestFile(getBucketName(bucketMode),
				params.getCloudRootDir(),
				onest);
	}

	@Override
	public void uninit() throws CloudException {
	}
}
