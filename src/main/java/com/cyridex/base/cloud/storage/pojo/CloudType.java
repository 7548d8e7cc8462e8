/*
 * Storage backends to choose from, among them the local filesystem, Amazon S3, HDFS, FastDFS and
 * Ceph; toString returns each label, some with trailing spaces.
 */
package com.cyridex.base.cloud.storage.pojo;

public enum CloudType {
	LOCAL("local filesystem"),EFS("dahua cloud storage"), OSS("alibaba open source storage"),
	S3("amazon s3 cloud storage"),Hdfs("hdfs"),ONEST("bconestcloud storage "),
	FASTDFS("fastdfs storage "),CEPH("ceph storage ");

    private final String type;

    private CloudType(String s) {
        type = s;
    }

    public String toString() {
        return type;
    }
}
