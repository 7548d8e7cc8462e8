/*
 * Stores files as objects in one bucket through a shared Onest client. `open` only strips leading
 * slashes from the path to form the object key and keeps the caller's path for `write` to return.
 * Each other operation works on that key, or strips its own arguments the same way. Reads stream
 * the object's content to an output stream or a callback. Prefix deletion walks the bucket's
 * listing page by page with a marker. No state is kept between calls beyond the current key, and
 * `close` does nothing.
 */
package com.cyridex.base.cloud.storage.file;

import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.callback.InputstreamSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.onest.client.Onest;
import com.onest.client.OnestClientException;
import com.onest.client.OnestServiceException;
import com.onest.metainfo.ObjectListing;
import com.onest.metainfo.ObjectMetadata;
import com.onest.metainfo.OnestObject;
import com.onest.metainfo.OnestObjectSummary;
import com.onest.metainfo.PutObjectResult;
import com.onest.request.CopyObjectRequest;
import com.onest.request.ListObjectsRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.csource.fastdfs.DownloadCallback;

public class OnestFile extends CloudFile
{
	private Onest onest = null;
	private static Logger logger = Logger.getLogger(OnestFile.class);

	public OnestFile(String bucketName, String rootDir, Onest onest)
	{
		this.onest = onest;
		this.bucketName = bucketName;
		this.cloudRootDir = rootDir;
	}

	@Override
	public void open(String path, CloudMode mode) throws CloudException
	{
		this.inName = path;
		// Only leading slashes are removed, e.g. "//a/b.mp4" becomes the key "a/b.mp4".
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
			ObjectMetadata objectMeta = new ObjectMetadata();
			// `size` is sent as the object's content length, so it should equal the number of
			// bytes the stream supplies.
			objectMeta.setContentLength(size);
			String fileName = this.name.replaceAll("^/+", "");
			PutObjectResult objectResult = onest.putObject(this.bucketName, fileName, stream, objectMeta);
			// A null result only skips the log line and is not treated as an error.
			if (null != objectResult)
			{
				logger.info("Create object success, object etag: " + objectResult.getETag());
			}
		} catch (OnestServiceException e)
		{
			throw new CloudException("write file OnestServiceException, err=" + e.getMessage() + " bucketName=" + bucketName + " fileName=" + name);
		} catch (OnestClientException ex)
		{
			throw new CloudException("write file OnestClientException, err=" + ex.getMessage() + " bucketName=" + this.bucketName + " fileName=" + this.name);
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
			OnestObject object = onest.getObject(this.bucketName, this.name);
			input = object.getObjectContent();
			int bufSize = 0;
			// Copies the whole object in 10-byte chunks. The `size` argument is not used.
			byte[] buf = new byte[10];
			while ((bufSize = input.read(buf, 0, buf.length)) != -1)
			{
				stream.write(buf, 0, bufSize);
			}
		} catch (Exception e)
		{
			// Any failure, including one while writing to the caller's stream, becomes a
			// CloudException without the original exception attached.
			throw new CloudException("download file OnestServiceException, err=" + e.getMessage() + " bucketName=" + bucketName + " fileName=" + name);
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
			OnestObject object = onest.getObject(this.bucketName, this.name);
			input = object.getObjectContent();
			int bufSize = 0;
			byte[] buf = new byte[1024];
			while ((bufSize = input.read(buf, 0, buf.length)) != -1)
			{
				// Every chunk is reported with the object's full content length.
				callback.recv(object.getObjectMetadata().getContentLength(), buf, bufSize);
			}
		} catch (Exception e)
		{
			throw new CloudException("download file OnestServiceException, err=" + e.getMessage() + " bucketName=" + bucketName + " fileName=" + name);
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
	public long copyCloudFile(String src, String dest) throws CloudException
	{
		src = src.replaceAll("^/+", "");
		dest = dest.replaceAll("^/+", "");
		try
		{
			// The copy stays within this bucket. The size then comes from a second request on the
			// source, and because that request calls `open`, the current key afterwards is `src`.
			onest.copyObject(new CopyObjectRequest(this.bucketName, src, this.bucketName, dest));
			return this.getCloudObjectSize(src);
		} catch (Exception e)
		{
			throw new CloudException("copy onest File error srcName=" + src + ",dest name" + dest, e.getCause());
		}
	}

	@Override
	public long getCloudObjectSize(String key) throws CloudException
	{
		long size = 0;
		this.open(key, CloudMode.READ);
		// `getObject` returns the object with its content stream, from which only the metadata
		// length is used.
		OnestObject obj = onest.getObject(bucketName, name);
		if (obj != null)
		{
			size = obj.getObjectMetadata().getContentLength();
			// The content is not read, but its stream must be closed.
			try
			{
				obj.getObjectContent().close();
			} catch (IOException e)
			{
				logger.error("close onest object error, filename=" + name, e);
			}
		}
		return size;
	}

	@Override
	public boolean deleteObject(String key) throws CloudException
	{
		try
		{
			this.open(key, CloudMode.DELETE);
			onest.deleteObject(bucketName, name);
		} catch (OnestServiceException e)
		{
			// A 404 means the object is already gone, so it is logged and counted as deleted.
			// Other service errors are rethrown.
			if (e.getStatusCode() == 404)
			{
				logger.error("delete object error filename" + name + "not found");
				return true;
			}
			throw new CloudException("delete object error filename" + name, e);
		} catch (Exception e)
		{
			throw new CloudException("delete object error filename" + name, e);
		}
		return true;
	}

	@Override
	public boolean delObjectsByPrefix(String prefix) throws CloudException
	{
		this.open(prefix, CloudMode.DELETE);
		boolean result = false;
		// The prefix is cut at the first "." of the last segment, not at its first character, so
		// "dir/clip.mp4" becomes "dir/clip". A key without one is kept whole.
		int dot = name.indexOf(".", name.lastIndexOf("/") + 2);
		prefix = dot < 0 ? name : name.substring(0, dot);
		String nextMarker = null;
		try
		{
			// Pages are deleted until the returned marker is null or empty. Any exception stops
			// the loop and makes the method return false, but pages already deleted stay deleted.
			nextMarker = this.delObjectsByPrefixOfPage(bucketName, prefix, null);
			while (nextMarker != null && nextMarker.isEmpty() == false)
			{
				nextMarker = delObjectsByPrefixOfPage(bucketName, prefix, nextMarker);
			}
			result = true;
		} catch (Exception e)
		{
			logger.error("Delete object by prefix error:", e);
		}
		return result;
	}

	public String delObjectsByPrefixOfPage(String bucketName, String prefix, String marker)
	{
		// Lists one page of keys that match the prefix, deletes each listed key, and returns the
		// listing's next marker so the caller can request the following page.
		ObjectListing listing = null;
		List<OnestObjectSummary> listDeletes = null;
		// 列举objects,根据前缀
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
		listObjectsRequest.setBucketName(bucketName);
		// An empty prefix sets no filter, so the page covers every key in the bucket.
		if (prefix != null && prefix.isEmpty() == false)
		{
			listObjectsRequest.setPrefix(prefix);
		}
		if (marker != null && marker.isEmpty() == false)
		{
			// The marker makes the listing resume after the last key of the previous page.
			listObjectsRequest.setMarker(marker);
		}
		// Each page lists at most MAX_KEYS objects.
		listObjectsRequest.setMaxResult(MAX_KEYS);
		// 列举objects
		listing = onest.listObjects(listObjectsRequest);
		// 遍历所有个object
		if (listing != null)
		{
			listDeletes = listing.getObjectSummaries();
			for (int i = 0; i < listDeletes.size(); i++)
			{
				String objectName = listDeletes.get(i).getKey();
				// 删除object
				onest.deleteObject(bucketName, objectName);
				logger.error("Delete object by prefix success filename=" + objectName + "bucketName=" + bucketName);
			}
		}
		return listing.getNextMarker();
	}

	@Override
	public int read(SynDownLoadCallBack downloadCallback) throws CloudException
	{
		try
		{
			OnestObject object = onest.getObject(this.bucketName, this.name);
			// The callback must be an InputstreamSynDownLoadCallBack; it reads and closes the stream.
			InputstreamSynDownLoadCallBack callBack = (InputstreamSynDownLoadCallBack) downloadCallback;
			callBack.setInputStream(object.getObjectContent());
			callBack.setCloudName(this.name);
			callBack.read();
			return 0;
		} catch (Exception e)
		{
			throw new CloudException("download file OnestServiceException, err=" + e.getMessage() + " bucketName=" + bucketName + " fileName=" + name);
		}
	}
}
