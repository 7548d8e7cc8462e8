/*
 * Stores and reads objects in a Ceph RADOS pool named "pool", addressing each object by a name
 * built from the bucket and path. Two static maps keyed by object name are shared by all
 * instances: fileSeek tracks how many bytes have been appended so far, and cacheBuf holds the
 * bytes of a multipart upload that do not yet fill a 4096-byte block. open() must run before
 * write(), read() or close() because it sets the object name. write() fills both maps, and close()
 * flushes the cached remainder and clears both entries for the name. Each operation creates its
 * own IoCTX and destroys it in a finally block.
 */
package com.cyridex.base.cloud.storage.file;

import com.ceph.rados.IoCTX;
import com.ceph.rados.Rados;
import com.ceph.rados.exceptions.RadosException;
import com.ceph.rados.jna.RadosObjectInfo;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.callback.CephSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.pojo.CloudOffset;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.csource.fastdfs.DownloadCallback;

public class CephFile extends CloudFile {
	
	private static Logger logger = Logger.getLogger(CephFile.class);
	
	private Rados cluster = null;
	private boolean isOverride = false;
	private String suffix;
	/**
	 * Start position for reads, set by seek().
	 */
	long offset = 0;
	
	/**
	 * Bytes written so far per object name; used both to append rather than overwrite and to
	 * number the segment names that write() returns.
	 */
	private static Map<String,Long> fileSeek = new ConcurrentHashMap<String,Long>();
	private static Map<String,ByteBuf> cacheBuf = new ConcurrentHashMap<String,ByteBuf>();
	
	public CephFile(CloudOperator op,String bucketName,Rados cluster,boolean isOverride,String suffix) {
		this.operator = op;
	    this.bucketName = bucketName;
		this.cluster = cluster;
		this.isOverride = isOverride;
		this.suffix = suffix;
	}
		
	public CephFile(CloudOperator op,String bucketName,Rados cluster,boolean isOverride) {
		this.operator = op;
		this.bucketName = bucketName;
		this.cluster = cluster;
		this.isOverride = isOverride;
	}
	
	@Override
	public void open(String path, CloudMode mode) throws CloudException {
		this.inName = path;
		this.name = path;
		if(!this.bucketName.isEmpty()) {
			// Example: bucket "b" and path "/x/y" give "/b/x/y", which the leading-slash strip
			// turns into "b/x/y".
			this.name = "/" + this.bucketName + path;
		}
		this.name = this.name.replaceAll("^/+", "");
	}



	@Override
	public void close() throws CloudException {
		// The seek entry is removed first, so the next write() to this name starts from offset 0
		// again.
		fileSeek.remove(name);
		IoCTX io = null;
		try {
			if(cacheBuf.containsKey(name)) {
				io = cluster.ioCtxCreate("pool");
				ByteBuf buf = cacheBuf.get(name);
				int readable = buf.readableBytes();
				// Multipart data left under 4096 bytes after the last write() is appended here.
				if(readable > 0) {
					byte arr[] = new byte[readable];
					buf.readBytes(arr);
					io.append(name, arr);
				}
			}
		} catch (RadosException e) {
			throw new CloudException("ceph close file error name=" + name,e);
        } finally {
        	if (io != null) {
            	cluster.ioCtxDestroy(io); 
        	}
        	 cacheBuf.remove(name);
        }		
		
	}


	@Override
	public String write(InputStream stream, long size) throws CloudException {
		String outName = "";
		IoCTX io = null;
		int readLen = 0;
		long start = 0;
    	boolean isWrite = true;
    	// The multipart cache is created once per name and kept across write() calls until
    	// close().
    	if(operator == CloudOperator.WRITE_MULTIPART && !cacheBuf.containsKey(name)) {
    		ByteBuf buf = Unpooled.buffer();
    		cacheBuf.put(name, buf);
    	}
		try {
			io = cluster.ioCtxCreate("pool");
	    	// When not overriding and bytes were already written under this name, the new data is
	    	// appended instead of replacing the object.
	    	if(!isOverride && fileSeek.containsKey(name)) {
	    		isWrite = false;
	    	}
	    	int byteSize = (int) ((size % 4096 + 1) * 4096);
	    	if(size > 1048576) {
	    		byteSize = 1048576;
	    	}
	    	byte []buffer = new byte[byteSize];
	        while ((readLen = stream.read(buffer, 0, buffer.length)) != -1) {
	        	if(operator == CloudOperator.WRITE_MULTIPART) {
	        		ByteBuf buf = cacheBuf.get(name);
	        		buf.writeBytes(buffer,0,readLen);
	        		int cachedLen = buf.readableBytes();
	        		// only whole 4096-byte blocks are written; the remainder stays cached
	        		int writeLen = cachedLen / 4096 * 4096;
	        		int lessLen = cachedLen % 4096;
        			byte arr[] = new byte[writeLen];
        			buf.readBytes(arr);  
        			if(isWrite) {
	        			io.write(name,arr);
	        			isWrite = false;
	        		} else {
	        			io.append(name,arr);
	        		}
	        		if(lessLen != 0) {
	        			byte arr2[] = new byte[lessLen];
	        			buf.readBytes(arr2);
	        			buf.clear();
	        			buf.writeBytes(arr2);
	        		} else {
	        			buf.clear();
	        		}
	        	} else {
	        		// Non-multipart writes send each buffer directly: the first call replaces the
	        		// whole object and later calls append.
	        		if(isWrite) {
	        			io.writeFull(name,buffer,readLen);
	        			isWrite = false;
	        		} else {
	        			io.append(name,buffer,readLen);
	        		}
	        	}
	        }
	        if(isOverride) {
	        	outName = inName;
	        } else {
	        	if(fileSeek.containsKey(name)) {
	            	start = fileSeek.get(name);
	            }
		        // Example: inName "/v/a", start 0, size 500 and suffix "ts" give "/v/a-0_500.ts";
		        // fileSeek then holds 500, so the next segment starts at 500.
		        outName = inName + "-" + start + "_" + size + "." + suffix;
		        fileSeek.put(name, start + size) ;
	        }
		} catch (Exception e) {
			throw new CloudException("ceph write file error",e);
		} finally {
           if (io != null) {
        	   cluster.ioCtxDestroy(io); 
           }
           if(null != stream) {
               try {
        		   stream.close();
			    } catch (IOException e) {
				    e.printStackTrace();
			    }
		    }
		}
        return outName ;
	}

	@Override
	public void seek(long offset, CloudOffset whence) throws CloudException {
		// Only the offset is stored; whence is not used, so the offset is always from the start of
		// the object.
		this.offset = offset;
	}

	@Override
	public int read(OutputStream stream, long size) throws CloudException {
		IoCTX io = null;
        try {
        	io = cluster.ioCtxCreate("pool");
        	// A size of -1 reads from offset to the end of the object, using the size from stat().
        	if(size == -1) {
                RadosObjectInfo objectinfo = io.stat(name);
        		size = objectinfo.getSize() - offset;
        	}
            // The whole range is read into one array in a single call, and the stream is closed
            // afterwards.
            byte []arr=new byte[(int)size];
            io.read(name, (int)size, offset, arr);
            stream.write(arr);
        } catch (Exception e) {
			throw new CloudException("read file error",e);
        } finally {
            if (io != null) {
            	cluster.ioCtxDestroy(io);
            }
            if(null != stream) {
                try {
    			    stream.close();
    		    } catch (IOException e) {
    			    e.printStackTrace();
    		    }
    		}
        }
		return 0;
	}

	@Override
	public int read(DownloadCallback callback) throws CloudException {
		IoCTX io = null;
		try {
			io = cluster.ioCtxCreate("pool");
			// The callback gets the total object size with each chunk, even when reading starts at
			// a non-zero offset.
			long size = io.stat(name).getSize();
			byte[] buffer = new byte[64 * 1024];
			long totalRead = offset;
			while(totalRead < size) {
				int retCnt = io.read(name, buffer.length, totalRead, buffer);
				// A zero or negative read stops the loop with an error; it is thrown directly
				// because the catch below handles only RadosException.
				if(retCnt <= 0) {
					throw new CloudException("read file error, fileName=" + name);
				}
				totalRead += retCnt;
				callback.recv(size, buffer, retCnt);
			}
		} catch (RadosException e) {
			throw new CloudException("read file error, fileName=" + name, e);
		} finally {
			if (io != null) {
				cluster.ioCtxDestroy(io);
			}
		}
		return 0;
	}
	
	@Override
	public long copyCloudFile(String src, String dest) throws CloudException {
		return 0;
	}

    @Override
    public long getCloudObjectSize(String key)  throws CloudException {
    	// open() is called only to turn the key into an object name.
    	open(key, CloudMode.READ);
    	IoCTX io = null;
		try {
			io = cluster.ioCtxCreate("pool");
			RadosObjectInfo objectinfo = io.stat(name);
			return objectinfo.getSize();
		} catch (RadosException e) {
			throw new CloudException("get file size error",e);
        } finally {
        	if (io != null) {
            	cluster.ioCtxDestroy(io); 
        	}
        }
    }

	@Override
	public boolean deleteObject(String key) throws CloudException {
		open(key, CloudMode.DELETE);
		IoCTX io = null;
		try {
			io = cluster.ioCtxCreate("pool");
			io.remove(name);
		} catch (Exception e) {
			throw new CloudException("deleteObject size error",e);
		} finally {
        	if (io != null) {
            	cluster.ioCtxDestroy(io); 
        	}
        }
		// Returns true whenever remove() did not throw.
		return true;
	}

	public String delObjectsByPrefixOfPage(String bucketName, String prefix,String marker) {
		return "0";
	}

	@Override
	public int read(SynDownLoadCallBack downloadCallback) throws CloudException {
		// The callback must be a CephSynDownLoadCallBack; it gets the object name, offset and
		// cluster here, and its read() is started once.
		CephSynDownLoadCallBack cephCallBack = (CephSynDownLoadCallBack)downloadCallback;
		cephCallBack.setCloudName(name);
		cephCallBack.setSeekIndex((int)offset);
		cephCallBack.setCluster(cluster);
		cephCallBack.read();
		return 0;
	}

	@Override
	public boolean delObjectsByPrefix(String prefix) throws CloudException {
		return deleteRecordByReadContent(prefix);
	}
}
