/*
 * Adapts one Amazon S3 bucket to the CloudFile contract: open records the caller's path and a key
 * with leading slashes removed, and the write, read and URL methods then act on that key through
 * the shared AmazonS3 client. getCloudObjectSize, deleteObject, getHttpGetUrl and
 * delObjectsByPrefix call open themselves, so they replace the current key as a side effect. The
 * read, write and copy methods wrap client failures in CloudException, while deleteObject and
 * delObjectsByPrefix log them and return false. Prefix deletion pages through listings of up to
 * maxKeys keys and deletes them one at a time.
 */
package com.cyridex.base.cloud.storage.file;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.callback.InputstreamSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.util.DateUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.csource.fastdfs.DownloadCallback;

public class S3File extends CloudFile {

    private static Logger logger = Logger.getLogger(S3File.class);
    private AmazonS3 s3Client;
    /**
     * Page size for each listing in delObjectsByPrefixOfPage; it is public and static, so a change
     * affects every S3File at once.
     */
    public static int maxKeys = MAX_KEYS;

    /**
     * Every key this instance touches, copy sources and destinations included, lives in this one
     * bucket; the client is used as given and never closed here.
     */
    public S3File(String bucketName, String rootDir, AmazonS3 client) {
        this.s3Client = client;
        this.bucketName = bucketName;
        this.cloudRootDir = rootDir;

    }

    /**
     * Must be called before write or the read methods, which use name; mode is ignored. Example:
     * "//video/a.ts" keeps inName "//video/a.ts" and sets name to "video/a.ts".
     */
    @Override
    public void open(String path, CloudMode mode) throws CloudException {
        this.inName = path;
        name = path.replaceAll("^/+", "");

    }

    /**
     * Nothing is held between calls, so there is nothing to release.
     */
    @Override
    public void close() throws CloudException {


    }

    /**
     * size becomes the object's declared content length and should match the bytes the stream
     * yields. Returns inName, the path as passed to open, not the stripped key.
     */
    @Override
    public String write(InputStream stream, long size) throws CloudException {
        // AmazonServiceException is a subclass of AmazonClientException, so its catch clause has
        // to come first to compile and to keep the two messages apart.
        try {
            ObjectMetadata objectMeta = new ObjectMetadata();
            objectMeta.setContentLength(size);
            PutObjectResult putResult = s3Client.putObject(new PutObjectRequest(bucketName, name, stream, objectMeta));
            // A missing result or ETag counts as a failed upload.
            if (putResult == null || putResult.getETag() == null) {
                throw new CloudException(
                        "write file failed, bucketName=" + bucketName + " fileName=" + name);
            }
        } catch (AmazonServiceException ex) {
            throw new CloudException("write file AmazonServiceException, err=" + ex.getMessage() + " bucketName=" +
                    bucketName + " fileName=" + name);
        } catch (AmazonClientException ex) {
            throw new CloudException("write file AmazonClientException, err=" + ex.getMessage() + " bucketName=" +
                    bucketName + " fileName=" + name);
        }

        return inName;
    }

    @Override
    public int read(OutputStream stream, long size) throws CloudException {
        // As in OssFile, size (and the offset given to seek) is ignored and the whole object is copied.
        try (S3Object object = s3Client.getObject(bucketName, name)) {
            InputStream input = object.getObjectContent();
            int bufSize;
            // Copies in 1024-byte chunks; try-with-resources closes the S3Object and its content
            // stream even when writing to the target fails.
            byte[] buf = new byte[1024];
            while ((bufSize = input.read(buf, 0, buf.length)) != -1) {
                stream.write(buf, 0, bufSize);
            }
        } catch (Exception ex) {
            throw new CloudException("download file s3Exception, err=" + ex.getMessage() + " bucketName=" +
                    bucketName + " fileName=" + name);
        }
        // Returns 0 on success; the number of bytes copied is not reported.
        return 0;
    }

    @Override
    public int read(DownloadCallback callback) throws CloudException {
        try (S3Object object = s3Client.getObject(bucketName, name)) {
            InputStream input = object.getObjectContent();
            int bufSize;
            byte[] buf = new byte[1024];
            while ((bufSize = input.read(buf, 0, buf.length)) != -1) {
                // Each call gets the whole object's length, the shared buffer and the count filled
                // in this pass; buf is overwritten on the next pass, so the callback must use the
                // bytes before returning, and its return value is ignored.
                callback.recv(object.getObjectMetadata().getContentLength(), buf, bufSize);
            }
        } catch (Exception ex) {
            throw new CloudException("download file s3Exception, err=" + ex.getMessage() + " bucketName=" +
                    bucketName + " fileName=" + name);
        }
        return 0;
    }

    @Override
    public long copyCloudFile(String src, String dest) throws CloudException {
        // Both keys lose leading slashes as in open. The returned size is read from src after the
        // copy, and that lookup also makes src the current key.
        src = src.replaceAll("^/+", "");
        dest = dest.replaceAll("^/+", "");
        try {
            s3Client.copyObject(bucketName, src, bucketName, dest);
            return getCloudObjectSize(src);
        } catch (Exception e) {
            throw new CloudException("copy s3 File error srcName=" + src +
                    ",dest name" + dest, e.getCause());
        }

    }

    @Override
    public long getCloudObjectSize(String key) throws CloudException {
        long size = 0;

        // Calling open here replaces this instance's current key with key.
        open(key, CloudMode.READ);
        // Only the metadata is fetched, so no content stream is left open.
        ObjectMetadata meta = s3Client.getObjectMetadata(bucketName, name);
        // If no metadata comes back, the size stays 0.
        if (meta != null) {
            size = meta.getContentLength();
        }

        return size;
    }

    @Override
    public boolean deleteObject(String key) {
        // Any failure, including one from open, is logged and reported as false rather than
        // thrown.
        boolean result = false;
        try {
            open(key, CloudMode.DELETE);
            long begin = System.currentTimeMillis();
            s3Client.deleteObject(bucketName, name);
            result = true;
            // Logs the elapsed milliseconds of the single delete request.
            logger.info("Delete from aws cloud:" + key + ";time:" + (System.currentTimeMillis() - begin));
        } catch (Exception e) {
            logger.error("Delete from aws cloud failed:" + e.toString());
        }

        return result;
    }

    @Override
    public boolean delObjectsByPrefix(String prefix) throws CloudException {
        boolean result = false;
        open(prefix, CloudMode.DELETE);
        // As in OssFile, the prefix is cut at the first "." of the last segment, not at its first
        // character: "dir/clip.mp4" gives "dir/clip"; a key without one is kept whole.
        int dot = name.indexOf(".", name.lastIndexOf("/") + 2);
        prefix = dot < 0 ? name : name.substring(0, dot);
        try {
            // The first page starts with a null marker; paging stops once a page returns a null or
            // empty marker, and result becomes true only if every page succeeded.
            String nextMarker = delObjectsByPrefixOfPage(bucketName, prefix, null);
            while (nextMarker != null && !nextMarker.isEmpty()) {
                nextMarker = delObjectsByPrefixOfPage(bucketName, prefix, nextMarker);
            }
            result = true;
        } catch (Exception e) {
            logger.error("Delete object by prefix error:", e);
        }
        return result;
    }

    /**
     * Deletes one listing page under prefix, starting after marker, and returns the marker for the
     * next page, or null when the listing is complete.
     */
    public String delObjectsByPrefixOfPage(String bucketName, String prefix, String marker) {
        ObjectListing listing = s3Client.listObjects(new ListObjectsRequest().withBucketName(bucketName)
                .withPrefix(prefix).withMarker(marker).withMaxKeys(maxKeys));
        String lastKey = null;
        for (S3ObjectSummary summary : listing.getObjectSummaries()) {
            lastKey = summary.getKey();
            // Each key is deleted with its own request.
            s3Client.deleteObject(bucketName, lastKey);
        }
        // S3 sends NextMarker only with a delimiter; otherwise a truncated page goes on after its last key.
        String nextMarker = listing.getNextMarker();
        if (nextMarker == null && listing.isTruncated()) {
            // A truncated but empty page leaves lastKey null, which also ends the paging.
            nextMarker = lastKey;
        }
        return nextMarker;
    }

    @Override
    public String getHttpGetUrl(BucketMode bucketMode, String key, String sgsName, String sgsPwd, String sgsIp,
                                String sgsPort) throws CloudException {
        // bucketMode and the sgs arguments are not used; the URL is presigned whatever the
        // bucket's access mode.
        open(key, CloudMode.READ);
        // The expiry date comes from DateUtil.getExpireDate with Calendar.SECOND and
        // TOCKEN_URL_EXPIRE_TIME.
        URL httpGet = s3Client.generatePresignedUrl(bucketName, name,
                DateUtil.getExpireDate(Calendar.SECOND, TOCKEN_URL_EXPIRE_TIME));
        return httpGet.toString();

    }

    @Override
    public int read(SynDownLoadCallBack downloadCallback) throws CloudException {
        // A callback of another type fails the cast, and that ClassCastException is wrapped in
        // CloudException like any read error.
        try {
            S3Object object = s3Client.getObject(bucketName, name);
            // The callback must be an InputstreamSynDownLoadCallBack; it reads and closes the stream.
            InputstreamSynDownLoadCallBack callBack = (InputstreamSynDownLoadCallBack) downloadCallback;
            callBack.setInputStream(object.getObjectContent());
            // The callback is given the stripped key, not inName.
            callBack.setCloudName(name);
            callBack.read();
            return 0;
        } catch (Exception ex) {
            throw new CloudException("download file s3Exception, err=" + ex.getMessage() + " bucketName=" +
                    bucketName + " fileName=" + name);
        }
    }

}
