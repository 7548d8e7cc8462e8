/*
 * Implements CloudFile on FastDFS, where names are "group/remote" with leading slashes removed and
 * each call builds its own StorageClient. A first upload creates an appender file, and later
 * writes modify the existing file at an offset. Writes also keep a fileSize metadata entry that
 * getCloudObjectSize reads back. seek only records an offset for the ranged and callback reads.
 * open must run first so that the group and remote names are set.
 */
package com.cyridex.base.cloud.storage.file;

import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.callback.InputstreamSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.pojo.CloudOffset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.DownloadCallback;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.TrackerServer;
import org.csource.fastdfs.UploadStream;

public class FdfsFile extends CloudFile {
    private static Logger logger = Logger.getLogger(FdfsFile.class);
	private final static String FILE_SIZE = "fileSize";
	private String groupName;
	private String remoteName;
	/**
	 * When false, writes go after the stored fileSize and results end in "-offset_size.suffix".
	 * When true, writes start at offset 0 and the name is returned bare.
	 */
	private boolean isOverride = false;
	/**
	 * Set when open receives a null name in WRITE mode, so write creates an appender file instead
	 * of modifying one; nothing here sets it back to false.
	 */
	private boolean isFirstUpload = false;
	private TrackerServer trackerServer = null;
	private String suffix ;
	private long seekIndex;
	
	public FdfsFile(TrackerServer trackerServer) {
		this.trackerServer = trackerServer;
	}
	
	public FdfsFile(TrackerServer trackerServer , boolean isOverride,String suffix) {
		this.trackerServer = trackerServer;
		this.isOverride = isOverride;
		this.suffix=suffix;
	
	}
	@Override
	public void open(String name, CloudMode mode) throws CloudException {
		if(name==null){
			if(mode==CloudMode.WRITE){
				isFirstUpload = true;
				return;
			}
			throw new CloudException("filename is null");
		}
			
		this.name = name;
		this.name = this.name.replaceAll("^/+", "");
		this.groupName = this.name.substring(0,this.name.indexOf("/"));
		this.remoteName = this.name.substring(this.name.indexOf("/")+1);
	}
	
	@Override
	public void seek(long offset, CloudOffset whence) throws CloudException {
	    this.seekIndex=offset;
	}

	@Override
	public void close() throws CloudException {
	}

	@Override
	public String write(InputStream is, long size) throws CloudException {
		String result[] = null;
		try{
		StorageClient client = new StorageClient(null,null);
		NameValuePair[] metaList = new NameValuePair[1]; 
		metaList[0] = new NameValuePair(FILE_SIZE,size+"");
		UploadStream uploadStream = new UploadStream(is,size);
		long index =0;
		// A first upload passes the suffix as the file extension only when override is on;
		// otherwise it passes an empty one.
		if(isFirstUpload && isOverride){
			result = client.upload_appender_file(null, size, uploadStream , suffix, metaList);
		}else if(isFirstUpload && !isOverride){
		    result = client.upload_appender_file(null, size, uploadStream , "", metaList);
		}
		else{
			if(!isOverride){
				NameValuePair[] list = client.get_metadata(groupName,remoteName);
				for(int i=0;i<list.length;i++){
					if(FILE_SIZE.equals(list[i].getName())){
						index = Long.parseLong(list[i].getValue());
					}
				}
				metaList[0] = new NameValuePair(FILE_SIZE,index+size+"");
			}
			int ret = client.modify_file(groupName, remoteName, index, size, uploadStream);
			// Metadata changes only after a successful modify, so a failed modify leaves the
			// stored size as it was.
			if(ret == 0){
				ret = client.set_metadata(groupName, remoteName, metaList, StorageClient.STORAGE_SET_METADATA_FLAG_MERGE);
			}
			if(ret != 0){
				throw new CloudException("modify fastdfs file error, code="+ret);
			}
			result = new String[2];
			result[0] = groupName;
			result[1] = remoteName;
		}

		if(!isOverride){
			result[1] = result[1]+"-"+index+"_"+size+"."+suffix;
		}
		}catch(Exception e){
			logger.error("write fastdfs file , err="+e.getMessage()+" bucketName="+bucketName+" fileName="+name,e);
			throw new CloudException("write fastdfs file , err="+e.getMessage()+" bucketName="+bucketName+" fileName="+name);
		}finally{
		    if(is!=null){
		        try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		}
		return "/"+result[0] +"/"+result[1];
	}

	@Override
	public int read(OutputStream os, long size) throws CloudException {
		StorageClient client = new StorageClient(trackerServer,null);
		try{
			if(size == -1){
			    byte[] downLoad = client.download_file(groupName, remoteName);
			    os.write(downLoad);
			}else{
			    byte[] downLoad = client.download_file(groupName, remoteName,seekIndex,size);
	            os.write(downLoad);
			}
			
		}catch(Exception e){
			throw new CloudException("download fdfs file error,bucketName="+bucketName+" fileName="+name, e);
		}
		finally{
		    if(os!=null){
		        try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
		    }
		}
		return 0;
	}

	@Override
	public int read(DownloadCallback callback) throws CloudException {
		StorageClient client = new StorageClient(trackerServer,null);
		try{
			client.download_file(groupName, remoteName, callback);
		}catch(Exception e){
			throw new CloudException("download fdfs file error,bucketName="+bucketName+" fileName="+name, e);
		}
		return 0;
	}
	@Override
    public int read(SynDownLoadCallBack downloadCallback) throws CloudException {
		StorageClient client = new StorageClient(trackerServer,null);
		try{
			InputStream input = new ByteArrayInputStream(client.download_file(groupName, remoteName));
			input.skip(seekIndex);
			InputstreamSynDownLoadCallBack callBack = (InputstreamSynDownLoadCallBack) downloadCallback;
			callBack.setInputStream(input);
			callBack.setCloudName(name);
			callBack.read();
		}catch(Exception e){
			throw new CloudException("download fdfs file error,bucketName="+bucketName+" fileName="+name, e);
		}
		return 0;
    }
	@Override
	public long copyCloudFile(String srcName, String destName) throws CloudException {
		return 0;
	}

	@Override
	public long getCloudObjectSize(String key) throws CloudException {
		try{
			name = key.replaceAll("^/+", "");
			StorageClient client = new StorageClient(trackerServer,null);
			groupName = name.substring(0,name.indexOf("/"));
			remoteName = name.substring(name.indexOf("/")+1);
			NameValuePair[] list = client.get_metadata(groupName,remoteName);
			for(int i=0;i<list.length;i++){
				if(FILE_SIZE.equals(list[i].getName())){
					return	Long.parseLong(list[i].getValue());
				}
			}
			return 0;
		}catch(Exception e){
			throw new CloudException("get fdfs file size error,bucketName="+bucketName+" fileName="+name, e);
		}
	}

	@Override
	public boolean deleteObject(String key) throws CloudException {
		try{
			name = key.replaceAll("^/+", "");
			StorageClient client = new StorageClient(trackerServer,null);
			groupName = name.substring(0,name.indexOf("/"));
			remoteName = name.substring(name.indexOf("/")+1);
			return client.delete_file(groupName,remoteName) == 0;
		}catch(Exception e){
			throw new CloudException("delete fdfs file  error,bucketName="+bucketName+" fileName="+name, e);
		}
	}

	@Override
	public boolean delObjectsByPrefix(String name) throws CloudException {
		return super.deleteRecordByReadContent(name);
	}

    public String delObjectsByPrefixOfPage(String bucketName, String prefix, String marker) {
        return "";
    }

}
