/*
 * Stores files as objects in one OSS bucket through a shared client. `open` strips leading slashes
 * to form the object key and keeps the caller's path for `write` to return. Reads stream the
 * object's content to an output stream or a callback. Prefix deletion walks the listing page by
 * page with a marker. `getHttpGetUrl` builds either a presigned URL for a private bucket or a
 * plain public URL from the bucket name and endpoint. No state is kept between calls beyond the
 * current key.
 */
package com.cyridex.base.cloud.storage.file;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.oss.OSSClient;
import com.aliyun.openservices.oss.OSSException;
import com.aliyun.openservices.oss.model.ListObjectsRequest;
import com.aliyun.openservices.oss.model.OSSObject;
import com.aliyun.openservices.oss.model.OSSObjectSummary;
import com.aliyun.openservices.oss.model.ObjectListing;
import com.aliyun.openservices.oss.model.ObjectMetadata;
import com.aliyun.openservices.oss.model.PutObjectResult;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.callback.InputstreamSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.util.DateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.csource.fastdfs.DownloadCallback;

public class OssFile extends CloudFile
{
	private static Logger logger = Logger.getLogger(OssFile.class);

	private OSSClient ossClient;
	/**
	 * Host name used only to build public download URLs in `getHttpGetUrl`.
	 */
	private String endpoint;

	public OssFile(String bucketName, String rootDir, OSSClient client, String endpoint)
	{
		this.ossClient = client;
		this.bucketName = bucketName;
		this.cloudRootDir = rootDir;
		this.endpoint = endpoint;
	}

	@Override
	public void open(String path, CloudMode mode) throws CloudException
	{
		this.inName = path;
		// Only leading slashes are removed, e.g. "/a/clip.mp4" becomes the key "a/clip.mp4".
		this.name = path.replaceAll("^/+", "");
	}

	@Override
	public void close() throws CloudException
	{
	}

	@Override
	public String write(InputStream stream, long size) throws CloudException
	{
		try
		{
			// 创建上传Object的Metadata
			ObjectMetadata objectMeta = new ObjectMetadata();
			objectMeta.setContentLength(size);
			PutObjectResult putResult = this.ossClient.putObject(bucketName, name, stream, objectMeta);
			// A missing result or a missing ETag is treated as a failed upload even when the
			// client raised no error.
			if (putResult == null || putResult.getETag() == null)
				throw new CloudException("write file failed, bucketName=" + bucketName + " fileName=" + name);
		} catch (OSSException ex)
		{
			throw new CloudException("write file ossException, err=" + ex.getMessage() + " bucketName=" + bucketName + " fileName=" + name);
		} catch (ClientException ex)
		{
			throw new CloudException("write file ClientException, err=" + ex.getMessage() + " bucketName=" + this.bucketName + " fileName=" + this.name);
		}
		// Returns the caller's path as given, not the stripped key.
		return inName;
	}

	@Override
	public int read(OutputStream stream, long size) throws CloudException
	{
		InputStream input = null;
		try
		{
			// 获取Object，返回结果为OSSObject对象
			OSSObject object = this.ossClient.getObject(this.bucketName, this.name);
			input = object.getObjectContent();
			int bufSize = 0;
			// Copies the whole object in 10-byte chunks. The `size` argument is not used.
			byte[] buf = new byte[10];
			while ((bufSize = input.read(buf, 0, buf.length)) != -1)
			{
				stream.write(buf, 0, bufSize);
			}
		} catch (Exception ex)
		{
			throw new CloudException("download file ossException, err=" + ex.getMessage() + " bucketName=" + bucketName + " fileName=" + name);
		} finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public int read(DownloadCallback callback) throws CloudException
	{
		InputStream input = null;
		try
		{
			OSSObject object = this.ossClient.getObject(this.bucketName, this.name);
			input = object.getObjectContent();
			int bufSize = 0;
			byte[] buf = new byte[1024];
			while ((bufSize = input.read(buf, 0, buf.length)) != -1)
			{
				// Every chunk is reported with the object's full content length.
				callback.recv(object.getObjectMetadata().getContentLength(), buf, bufSize);
			}
		} catch (Exception ex)
		{
			throw new CloudException("download file ossException, err=" + ex.getMessage() + " bucketName=" + bucketName + " fileName=" + name);
		} finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public int read(SynDownLoadCallBack downloadCallback) throws CloudException
	{
		InputStream input = null;
		try
		{
			OSSObject object = this.ossClient.getObject(this.bucketName, this.name);
			input = object.getObjectContent();
			// The callback must be an InputstreamSynDownLoadCallBack. A different type fails the
			// cast and becomes a CloudException. The content stream is handed to the callback and
			// is not closed here.
			InputstreamSynDownLoadCallBack callBack = (InputstreamSynDownLoadCallBack) downloadCallback;
			callBack.setInputStream(input);
			callBack.setCloudName(this.name);
			callBack.read();
			return 0;
		} catch (Exception ex)
		{
			throw new CloudException("download file ossException, err=" + ex.getMessage() + " bucketName=" + bucketName + " fileName=" + name);
		}
	}

	@Override
	public long copyCloudFile(String src, String dest) throws CloudException
	{
		src = src.replaceAll("^/+", "");
		dest = dest.replaceAll("^/+", "");
		try
		{
			// The copy stays within this bucket. The returned size is read from the source's
			// metadata, and because that call runs `open`, the current key afterwards is `src`.
			this.ossClient.copyObject(bucketName, src, bucketName, dest);
			return this.getCloudObjectSize(src);
		} catch (Exception e)
		{
			throw new CloudException("copy oss File error srcName=" + src + ",dest name" + dest, e.getCause());
		}
	}

	@Override
	public long getCloudObjectSize(String key) throws CloudException
	{
		this.open(key, CloudMode.READ);
		long size = 0;
		// Only the metadata is fetched, so no content stream is left open.
		ObjectMetadata meta = this.ossClient.getObjectMetadata(bucketName, name);
		if (meta != null)
		{
			size = meta.getContentLength();
		}
		return size;
	}

	@Override
	public boolean deleteObject(String key)throws CloudException
	{
		this.open(key, CloudMode.DELETE);
		// Always returns true. Errors are not handled here, so any exception from the client
		// reaches the caller unchanged.
		this.ossClient.deleteObject(bucketName, name);
		return true;
	}

	@Override
	public boolean delObjectsByPrefix(String prefix)throws CloudException
	{
		boolean result = false;
		this.open(prefix, CloudMode.DELETE);
		// The prefix is cut at the first "." of the last segment, not at its first character, so
		// "dir/clip.mp4" becomes "dir/clip". A key without one is kept whole.
		int dot = name.indexOf(".", name.lastIndexOf("/") + 2);
		prefix = dot < 0 ? name : name.substring(0, dot);
		String nextMarker = null;
		try
		{
			// Pages are deleted until the marker is null or empty. Any exception ends the loop
			// with false, and pages already deleted stay deleted.
			nextMarker = this.delObjectsByPrefixOfPage(bucketName, prefix, null);
			while (nextMarker != null && nextMarker.isEmpty() == false)
			{
				nextMarker = this.delObjectsByPrefixOfPage(bucketName, prefix, nextMarker);
			}
			result = true;
		} catch (Exception e)
		{
			logger.error("Delete object by prefix error:", e);
		}
		return result;
	}

	/**
	 * 删除bucket下的指定objects,根据前缀
	 * @param bucketName
	 * @param prefix
	 * @param marker
	 */
	public String delObjectsByPrefixOfPage(String bucketName, String prefix, String marker)
	{
		// Handles one page: lists the keys that match the prefix, deletes each of them, and
		// returns the next marker for the following page.
		ObjectListing listing = null;
		List<OSSObjectSummary> listDeletes = null;
		// 列举objects,根据前缀
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucketName);
		// An empty prefix sets no filter, so the page covers every key in the bucket.
		if (prefix != null && prefix.isEmpty() == false)
		{
			listObjectsRequest.setPrefix(prefix);
		}
		if (marker != null && marker.isEmpty() == false)
		{
			listObjectsRequest.setMarker(marker);
		}
		// Each page lists at most MAX_KEYS keys. The marker carries the listing on to the next page.
		listObjectsRequest.setMaxKeys(MAX_KEYS);
		// 列举objects
		listing = ossClient.listObjects(listObjectsRequest);
		// 遍历所有个object
		if (listing != null)
		{
			listDeletes = listing.getObjectSummaries();
			for (int i = 0; i < listDeletes.size(); i++)
			{
				String objectName = listDeletes.get(i).getKey();
				// 删除object
				ossClient.deleteObject(bucketName, objectName);
			}
		}
		return listing.getNextMarker();
	}

	/**
	 * 获取OSS object的下载地址
	 */
	@Override
	public String getHttpGetUrl(BucketMode bucketMode,String key, String sgsName, String sgsPwd, String sgsIp, String sgsPort)throws CloudException
	{
		this.open(key, CloudMode.READ);
		// A private bucket gets a presigned URL. Its expiry date comes from DateUtil, built from
		// `Calendar.SECOND` and `TOCKEN_URL_EXPIRE_TIME`.
		if(bucketMode == BucketMode.PRIVATE )
		{
			URL httpGet = this.ossClient.generatePresignedUrl(this.bucketName, this.name, DateUtil.getExpireDate(Calendar.SECOND, CloudFile.TOCKEN_URL_EXPIRE_TIME));
			return httpGet.toString();
		}
		return "http://" + this.bucketName + "." + this.endpoint + "/" + this.name+"?temp="+System.currentTimeMillis();
	}
}
