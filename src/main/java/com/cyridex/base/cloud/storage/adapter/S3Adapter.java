/*
 * Creates one S3 client from an S3Param and hands it to every S3File together with the mode's
 * bucket and the cloud root directory. init must run before createFile; uninit does nothing.
 */
package com.cyridex.base.cloud.storage.adapter;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.file.S3File;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.S3Param;

public class S3Adapter extends CloudAdapter {
    private AmazonS3 s3Client;

    @Override
    public void init(CloudParam params, String filePath) throws CloudException {
        // Any other param type is rejected before params is assigned.
        if (!(params instanceof S3Param))
            throw new CloudException("init oss failed, param err=");
        this.params = params;
        S3Param s3Param = (S3Param) params;
        AWSCredentials credentials = new BasicAWSCredentials(s3Param.getAccessKeyId(), s3Param.getSecretAccessKey());
        ClientConfiguration configuration = new ClientConfiguration();
        // Switches the client to plain HTTP; the SDK otherwise uses HTTPS.
        configuration.setProtocol(Protocol.HTTP);
        s3Client = new AmazonS3Client(credentials, configuration);
        // The configured region value is passed as the endpoint, so it must hold a host name or
        // URL the SDK accepts as an endpoint.
        s3Client.setEndpoint(s3Param.getRegion());
    }

    @Override
    public void uninit() throws CloudException {
    }

    @Override
    public CloudFile createFile(CloudOperator op, BucketMode bucketMode, String suffix, boolean isOverride, String key) throws CloudException {
        return new S3File(getBucketName(bucketMode), params.getCloudRootDir(), s3Client);
    }
}
