/*
 * Maps a caller's path to a file under a local root directory and a bucket subdirectory, and runs
 * the store's write, read, copy, size and delete operations on that file. `open` must come first:
 * it sets the resolved `name` that every other method works on, and the caller's path is kept for
 * return values. In multipart mode, two static maps keyed by `name` keep one output stream open
 * across `write` calls and count the bytes written so far, so each part appends and reports its
 * own offset. `close` closes that shared stream and drops both entries. `seek` stores an offset
 * that all three `read` overloads skip before reading.
 */
package com.cyridex.base.cloud.storage.file;

import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.callback.LocalSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.pojo.CloudOffset;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.csource.fastdfs.DownloadCallback;

public class LocalFile extends CloudFile
{
	private String localRootDir;
	private String suffix;
	/**
	 * Absolute start offset set by `seek` and skipped by each `read`. It stays 0 until `seek` is
	 * called, so reads start at the beginning of the file.
	 */
	private long seekIndex;
	private FileOutputStream os = null;
	/**
	 * Static, so it is shared by every instance. A stream created for a multipart upload on one
	 * path is reused by any instance that later writes to the same resolved path, until `close`
	 * removes it.
	 */
	private static Map<String, FileOutputStream> fileMap = new ConcurrentHashMap<String, FileOutputStream>();
	/**
	 * Running total of bytes reported by the multipart parts written so far for each resolved
	 * path. It gives the start offset of the next part.
	 */
	private static Map<String, Long> fileSeek = new ConcurrentHashMap<String, Long>();

	public String getLocalRoorDir()
	{
		return this.localRootDir;
	}

	public void setLocalRoorDir(String localRootDir)
	{
		this.localRootDir = localRootDir;
	}

	public LocalFile(String bucketName, String localRootDir)
	{
		this.bucketName = bucketName;
		this.localRootDir = localRootDir;
	}

	public LocalFile(CloudOperator operator, String bucketName, String localRootDir, String suffix)
	{
		this.operator = operator;
		this.bucketName = bucketName;
		this.localRootDir = localRootDir;
		this.suffix = suffix;
	}

	@Override
	public void open(String path, CloudMode mode)
	{
		// `inName` keeps the caller's path for the values that `write` returns. `name` becomes the
		// full local path.
		this.inName = path;
		this.name = path;
		if (!this.bucketName.isEmpty())
		{
			// Example: bucket "b", root "/data" and path "/a/clip.mp4" give "/data/b/a/clip.mp4".
			this.name = "/" + this.bucketName + path;
		}
		if (!this.localRootDir.isEmpty())
		{
			this.name = localRootDir + this.name;
		}
		// Collapses the doubled slash left when the root ends with "/" and the rest starts with
		// one, e.g. "/data/" + "/b/a" gives "/data/b/a".
		this.name = this.name.replaceAll("//", "/");
		if (!this.localRootDir.isEmpty())
		{
			// Both paths are normalized, so ".." segments are resolved before the check. With root
			// "/data" and bucket "b", the path "/../x" resolves to "/data/x" and is allowed. The
			// path "/../../x" resolves to "/x" and throws IllegalArgumentException. When no root
			// is set, no check is made.
			Path rootPath = Paths.get(this.localRootDir).toAbsolutePath().normalize();
			Path targetPath = Paths.get(this.name).toAbsolutePath().normalize();
			if (!targetPath.startsWith(rootPath))
			{
				throw new IllegalArgumentException("path outside local root dir, bucketName=" + this.bucketName + " fileName=" + path);
			}
		}
	}

	private FileOutputStream createLocalOutputStream() throws CloudException
	{
		try
		{
			String uploadPath = this.name;
			// `name` must contain a "/". Otherwise `lastIndexOf` returns -1 and `substring`
			// throws.
			String parentPath = uploadPath.substring(0, uploadPath.lastIndexOf("/"));
			File parentFile = new File(parentPath);
			if (!parentFile.exists())
			{
				// The result of `mkdirs` is not checked. If the directory cannot be made, the
				// stream constructor below fails with FileNotFoundException, which becomes a
				// CloudException.
				parentFile.mkdirs();
			}
			if (this.operator == CloudOperator.WRITE_MULTIPART)
			{
				if (fileMap.containsKey(this.name))
				{
					os = fileMap.get(this.name);
				} else
				{
					// `false` means the file is truncated. The first part of a multipart upload
					// therefore replaces any existing file, and later parts reuse this open stream
					// and append after it.
					os = new FileOutputStream(this.name, false);
					fileMap.put(this.name, os);
				}
			} else
			{
				os = new FileOutputStream(uploadPath, false);
			}
		} catch (FileNotFoundException e)
		{
			throw new CloudException("write localfile Exception FileNotFoundException, err=" + e.getMessage() + " bucketName=" + this.bucketName + " fileName=" + this.name);
		}
		return os;
	}

	@Override
	public String write(InputStream stream, long size) throws CloudException
	{
		// This is a local variable, not the field set by `seek`. It reads the part's start offset
		// before any bytes are written, and it is 0 for the first part.
		long seekIndex = fileSeek.containsKey(this.name) ? fileSeek.get(this.name) : 0;
		try
		{
			os = createLocalOutputStream();
			// Copies in 1 KB chunks until end of stream. The `size` argument does not limit the
			// copy and is used only for the offset bookkeeping below.
			byte[] buf = new byte[1024];
			int bufSize = 0;
			while ((bufSize = stream.read(buf, 0, buf.length)) != -1)
			{
				os.write(buf, 0, bufSize);
			}
			// only a multipart stream stays open for the next part
			if (this.operator != CloudOperator.WRITE_MULTIPART)
			{
				os.close();
			}
		} catch (Exception e)
		{
			throw new CloudException("write localfile Exception, err=" + e.getMessage() + " bucketName=" + this.bucketName + " fileName=" + this.name);
		} finally
		{
			// The caller's input stream is closed on both success and failure.
			if (stream != null)
			{
				try
				{
					stream.close();
				} catch (IOException e)
				{
					throw new CloudException("write localfile Exception, err=" + e.getMessage() + " bucketName=" + this.bucketName + " fileName=" + this.name);
				}
			}
		}
		String result = inName;
		// multipart writes return the name with the part's offset and length
		if (fileMap.containsKey(this.name))
		{
			// Example: with inName "/a/v" and suffix "mp4", a first part of 1000 bytes returns
			// "/a/v-0_1000.mp4" and stores 1000. A second part of 500 bytes returns
			// "/a/v-1000_500.mp4" and stores 1500. The offsets are correct only if each `size`
			// matches the bytes actually written.
			fileSeek.put(this.name, seekIndex + size);
			result = this.inName + "-" + seekIndex + "_" + size + "." + suffix;
		}
		return result;
	}

	@Override
	public void close() throws CloudException
	{
		//关闭os
		if (os == null)
		{
			// An instance that never wrote can still close a multipart stream that another
			// instance opened on the same path.
			os = fileMap.get(this.name);
		}
		if (os != null)
		{
			try
			{
				os.close();
			} catch (IOException e)
			{
				// A failed close is only printed. Both map entries are still removed, so the next
				// multipart write to this path truncates the file and starts again at offset 0.
				e.printStackTrace();
			}
		}
		fileMap.remove(this.name);
		fileSeek.remove(this.name);
	}

	@Override
	public void seek(long offset, CloudOffset whence) throws CloudException
	{
		// `whence` is ignored, so the offset always counts from the start of the file.
		this.seekIndex = offset;
	}

	@Override
	public int read(OutputStream stream, long size) throws CloudException
	{
		String downloadPath = this.name;
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(downloadPath);
			is.skip(this.seekIndex);
			if (size == -1)
			{
				// -1 means "to the end". `available()` then gives the bytes left after the skip,
				// e.g. 4000 for a 5000-byte file after `seek(1000)`.
				size = is.available();
			}
			int bufSize = 0;
			byte[] buf = new byte[1024];
			long readSize = 0;
			while ((bufSize = is.read(buf, 0, buf.length)) != -1)
			{
				readSize += bufSize;
				if (readSize >= size)
				{
					// Trims the last chunk so exactly `size` bytes are written. For size 1500, the
					// first 1024 bytes are written whole. The second read brings the total to
					// 2048, giving an excess of 548, so 476 more bytes are written. A size of 0
					// writes nothing.
					int excess = (int) (readSize - size);
					stream.write(buf, 0, bufSize - excess);
					break;
				}
				stream.write(buf, 0, bufSize);
			}
		} catch (Exception e)
		{
			throw new CloudException("download file localException" + e.getMessage() + " bucketName=" + bucketName + " fileName=" + name, e);
		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					throw new CloudException("download file localException" + e.getMessage() + " bucketName=" + bucketName + " fileName=" + name, e);
				}
			}
		}
		// Returns 0 however many bytes were copied.
		return 0;
	}

	@Override
	public long copyCloudFile(String src, String dest) throws CloudException
	{
		long size = 0;
		ByteArrayOutputStream outputStream = null;
		ByteArrayInputStream inputStream = null;
		try
		{
			// The whole source is buffered in memory before writing, so memory use grows with file
			// size. Any earlier `seek` offset also applies to this read. Afterwards `name` points
			// at `dest`.
			open(src, CloudMode.READ);
			outputStream = new ByteArrayOutputStream();
			this.read(outputStream, -1);
			open(dest, CloudMode.WRITE);
			inputStream = new ByteArrayInputStream(outputStream.toByteArray());
			this.write(inputStream, 0);
			// The returned size is the number of bytes buffered from the source.
			size = outputStream.toByteArray().length;
		} catch (Exception e)
		{
			throw new CloudException("copy local File error srcName=" + src + ",dest name" + dest, e.getCause());
		} finally
		{
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
			} catch (Exception e)
			{

			}
		}
		return size;
	}

	@Override
	public long getCloudObjectSize(String key) throws CloudException
	{
		try
		{
			open(key, CloudMode.READ);
			// `File.length()` returns 0 for a missing file, so a missing key reports size 0 rather
			// than failing.
			return new File(this.name).length();
		} catch (Exception e)
		{
			throw new CloudException("get local size error ,filename =" + key, e.getCause());
		}
	}

	@Override
	public boolean deleteObject(String key) throws CloudException
	{
		try
		{
			open(key, CloudMode.DELETE);
			File file = new File(this.name);
			// A file that is already missing counts as deleted.
			return file.delete() || !file.exists();
		} catch (Exception e)
		{
			throw new CloudException("delete local file error ,filename =" + key, e.getCause());
		}
	}

	@Override
	public boolean delObjectsByPrefix(String prefix) throws CloudException
	{
		this.open(prefix, CloudMode.DELETE);
		int index = this.name.lastIndexOf("/");
		int endIndex = this.name.lastIndexOf(".");
		// Example: "/data/b/a/clip.mp4" deletes every file in "/data/b/a" whose name starts with
		// "clip". A file name without an extension is kept whole. A missing directory makes
		// listFiles return null, which counts as success.
		if (endIndex <= index + 1)
		{
			// This check keeps the whole file name when it has no ".", when "." is its first
			// character (".cfg"), or when the only "." is in a directory ("/data/b.x/clip").
			endIndex = this.name.length();
		}
		final String filePrefix = this.name.substring(index + 1, endIndex);
		File file = new File(this.name.substring(0, index));
		File[] arr = file.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.startsWith(filePrefix);
			}
		});
		if (arr == null || arr.length == 0)
		{
			// 不存在该文件或者文件删除已经成功
			return true;
		}
		for (int i = 0; i < arr.length; i++)
		{
			// The result of each delete is ignored, so the method returns true even if a file, or
			// a non-empty directory whose name matches the prefix, is not removed.
			arr[i].delete();
		}
		return true;
	}

	@Override
	public int read(DownloadCallback callback) throws CloudException
	{
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(this.name);
			is.skip(this.seekIndex);
			// Every `recv` call gets the whole file length, not the length left after the seek
			// offset, together with the byte count of the current chunk.
			long size = is.getChannel().size();
			int bufSize = 0;
			byte[] buf = new byte[1024];
			while ((bufSize = is.read(buf, 0, buf.length)) != -1)
			{
				callback.recv(size, buf, bufSize);
			}
		} catch (IOException e)
		{
			throw new CloudException("download file localException" + e.getMessage() + " bucketName=" + bucketName + " fileName=" + name, e);
		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					throw new CloudException("download file localException" + e.getMessage() + " bucketName=" + bucketName + " fileName=" + name, e);
				}
			}
		}
		return 0;
	}

	@Override
	public int read(SynDownLoadCallBack downloadCallback) throws CloudException
	{
		// The cast is outside the try block, so a callback of another type throws
		// ClassCastException directly. The opened stream is not closed here; it is handed to the
		// callback. Casting the offset to int wraps for offsets above Integer.MAX_VALUE.
		LocalSynDownLoadCallBack localCallBack = (LocalSynDownLoadCallBack) downloadCallback;
		File file = new File(this.name);
		FileInputStream stream = null;
		try
		{
			stream = new FileInputStream(file);
			stream.skip(this.seekIndex);  
            localCallBack.setSeekIndex((int) this.seekIndex);
		} catch (Exception e)
		{
			throw new CloudException("SynDownLoadCallBack error,filename=" + this.name, e);
		}
		localCallBack.setCloudName(this.name);
		localCallBack.setFile(stream);
		localCallBack.read();
		return 0;
	}
}
