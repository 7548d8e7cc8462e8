/*
 * Maps the CloudFile operations onto an EFileSystem client. open tags and strips the name, takes
 * the bucket from its first segment and then opens, creates or reuses a file handle according to
 * the mode. The read, write, seek and close methods then act on that handle. Multipart writes
 * share two static maps keyed by the stored name: one holds the handle and the other the next
 * offset. These let several opens and writes of one name add to the same file until close() clears
 * both entries. open must therefore run before any read, write or seek.
 */
package com.cyridex.base.cloud.storage.file;

import com.dahuatech.efs.Bucket;
import com.dahuatech.efs.EFileSystem;
import com.dahuatech.efs.File;
import com.dahuatech.efs.constants.EFSFileLocation;
import com.dahuatech.efs.constants.EFSFileMode;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.callback.EfsSynDownLoadCallBack;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.pojo.CloudOffset;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.EfsParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.csource.fastdfs.DownloadCallback;

public class EfsFile extends CloudFile {
    private static Logger logger = Logger.getLogger(EfsFile.class);
    private EFileSystem efs;
    private File file;
    private String rule;
    private boolean bigFile;
    private int n;
    private int m;
    private String suffix;
    private long seekIndex=0;
    /**
     * Counts zero-byte write attempts allowed in one write() call; a negative value turns the
     * limit off. Non-multipart opens set it to -1 for big files or 6000 otherwise, while multipart
     * writes keep this 3000.
     */
    private int   uploadTryTimesLimit=3000;
    /**
     * Holds open multipart handles keyed by the slash-stripped name. Every instance shares it, so
     * separate opens of one name keep writing through the same handle until close() removes it.
     */
    private static Map<String, File> fileMap = new ConcurrentHashMap<String, File>();
    /**
     * Next write offset per multipart name. write() advances it by the declared size, or only by
     * the bytes written when the retry limit is hit or the stream fails.
     */
    private static Map<String,Long> fileSeek = new ConcurrentHashMap<String,Long>();
	/**
	 * The bucket is the first path segment, so "cams/rec/a.mp4" gives "cams". Callers strip
	 * leading slashes first, or the first segment would be empty.
	 */
	private void parseName(String name){
		String content[] = name.split("/");
		bucketName = content[0];
	}
	/**
	 * Same as the five-argument constructor, but also keeps the suffix that multipart write
	 * results end with.
	 */
	public EfsFile(String bucketName,String rootDir,EfsParam efsParam,EFileSystem efs,CloudOperator operator,String suffix){
	    this.efs = efs;
		this.bucketName  = bucketName;
		this.cloudRootDir = rootDir;
		this.rule        = efsParam.getRule();
		this.bigFile     = efsParam.isBigFile();
		this.operator    = operator;
		this.suffix      = suffix;

		// The rule is split on '+', so "4+2" gives n=4 and m=2 for big-file creation. A rule that
		// does not split into exactly two parts gives 1 and 1, and a non-numeric part throws
		// NumberFormatException.
		String rules[] = rule.split("\\+");
		if(rules.length != 2){
			this.m = 1;
			this.n = 1;
		}else{
			this.n = Integer.parseInt(rules[0]);
			this.m = Integer.parseInt(rules[1]);
		}
	}
	
	public EfsFile(String bucketName,String rootDir,EfsParam efsParam,EFileSystem efs,CloudOperator operator){
	    this.efs = efs;
		this.bucketName  = bucketName;
		this.cloudRootDir = rootDir;
		this.rule        = efsParam.getRule();
		this.bigFile     = efsParam.isBigFile();
		this.operator    = operator;
		String rules[] = rule.split("\\+");
		if(rules.length != 2){
			this.m = 1;
			this.n = 1;
		}else{
			this.n = Integer.parseInt(rules[0]);
			this.m = Integer.parseInt(rules[1]);
		}
	}
	/**
	 * READ opens an existing file and WRITE creates or reuses one. DELETE only sets the bucket.
	 * CLOSE picks up the shared multipart handle, but only for MULTIPART_CLOSE, so that close()
	 * can release it.
	 */
	public void creatEfsFile(String name,CloudMode mode,boolean bigFile) throws CloudException{
	    parseName(name);
		switch(mode){
		case READ:
			file = efs.openFile(name, EFSFileMode.fileModeRead);
			if(file == null){
				throw new CloudException("open file error, fileName="+name+" err="+EFileSystem.getErrorMsg(EFileSystem.getLastError()));
			}
			break;
		case WRITE:
			createWriteEfsFile(name,bigFile);
			break;
		case DELETE: 
		    break;
		case CLOSE: 
			if(operator==CloudOperator.MULTIPART_CLOSE){
				file = fileMap.get(name);
				logger.info("close multipart file:"+name+file);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Multipart writes reuse the handle in fileMap or create and register one, while other writes
	 * remove any old file and create it anew. On both paths a failed create with error -80004
	 * leads to one createBucket call and one retry before throwing.
	 */
	private void createWriteEfsFile(String name,boolean bigFile) throws CloudException{
		if(operator ==  CloudOperator.WRITE_MULTIPART){
			file = fileMap.get(name);
			if( file == null){
				if(bigFile){
					file = efs.createFile(name, n, m, true);
				}else{
					file = efs.createFile(name, 1, 1, false);
				}
					
				if(file == null){
				    if(EFileSystem.getLastError() == -80004){
				        efs.createBucket(bucketName);
				        if(bigFile){
				            file = efs.createFile(name, n, m, true);
				        }else{
				            file = efs.createFile(name, 1, 1, false);
				        }
				    }
				    
				    if(file == null){
				        throw new CloudException("create file error, fileName="+name+" err="+EFileSystem.getErrorMsg(EFileSystem.getLastError()));
				    }
				}
				logger.info("create multipart file:"+name);
				fileMap.put(name, file);
			}
		}else{
			if(bigFile){
			    // A negative limit lets write() retry zero-byte writes without bound.
			    uploadTryTimesLimit=-1;
			}else{
			    uploadTryTimesLimit=6000;
			}
			// The return value is ignored, so creation goes ahead whether or not a file of this
			// name existed.
			efs.removeFile(name);
			
			if(bigFile){
				file = efs.createFile(name, n, m, true);
			}else{
				file = efs.createFile(name, 1, 1, false);
			}
			
			if(file == null){
			    
                if(EFileSystem.getLastError() == -80004){
                    efs.createBucket(bucketName);
                    if(bigFile){
                        file = efs.createFile(name, n, m, true);
                    }else{
                        file = efs.createFile(name, 1, 1, false);
                    }
                }
			    if(file == null){
			        throw new CloudException("create file error, fileName="+name+" err="+EFileSystem.getErrorMsg(EFileSystem.getLastError()));
			    }
			}
		}
	}
	
	/**
	 * WRITE and CLOSE names pass through combineTag, and that tagged name is kept in inName for
	 * write() results. The stored name has its leading slashes removed. This form uses the
	 * constructor's bigFile setting and, unlike the three-argument form, also runs creatEfsFile
	 * for DELETE, which only sets the bucket.
	 */
	@Override
	public void open(String name, CloudMode mode) throws CloudException {
		if(efs == null){
			throw new CloudException("open file error(efs not init), fileName="+name);
		}
		if(mode == CloudMode.WRITE || mode == CloudMode.CLOSE){
			name=combineTag(name);
		}
		inName = name;
		this.name = name;
		this.name = this.name.replaceAll("^/+", "");
		creatEfsFile(this.name,mode,this.bigFile);
		
	}
	
	@Override
	public void open(String name, CloudMode mode, boolean bigFile) throws CloudException {
	    if(efs == null){
	        throw new CloudException("open file error(efs not init), fileName="+name);
	    }
	    if(mode == CloudMode.WRITE || mode == CloudMode.CLOSE){
	        name=combineTag(name);
	    }
	    inName = name;
	    this.name = name;
	    this.name = this.name.replaceAll("^/+", "");
	    // Skipping DELETE here means bucketName is not derived again from this name.
	    if(mode != CloudMode.DELETE){
	        creatEfsFile(this.name,mode,bigFile);
	    }
	}

	@Override
	public void close() throws CloudException {
		// The shared entries are dropped before the handle closes, even if closing then fails. A
		// later multipart write under this name therefore creates a new handle and counts from
		// offset 0.
		fileSeek.remove(name);
		fileMap.remove(name);
		if(file != null){
			boolean ret = file.close();
			if(ret == false){
				throw new CloudException("close efs file error, err="+EFileSystem.getErrorMsg(EFileSystem.getLastError()));
			}
		}
	}

	@Override
	public String write(InputStream is, long size) throws CloudException {
	    byte[] buffer = new byte[20*1024];
	    int readLen = 0;
	    long seekIndex=fileSeek.containsKey(name)?fileSeek.get(name):0;
	    int  tryTimes=0;
	    int  writeIndex=0;
	    try {
            while((readLen = is.read(buffer))!= -1){
                if(uploadTryTimesLimit>=0&&tryTimes>=uploadTryTimesLimit){
                    break;
                }
                int offset = 0;
                int less = readLen;
                while(less >0 ){
                    if(uploadTryTimesLimit>=0&&tryTimes>=uploadTryTimesLimit){
                        break;
                    }
                    // A partial write leaves the rest of the chunk, which is written from the
                    // advanced offset until nothing is left.
                    int ret =file.write(buffer, offset, readLen-offset);
                    if(ret == 0){
                        tryTimes++;
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                    }else if (ret < 0) {
                        throw new CloudException("write file error, fileName="+name+" err="+EFileSystem.getErrorMsg(EFileSystem.getLastError()), EFileSystem.getLastError());
                    }else {
                        less -= ret;
                        offset += ret;
                        writeIndex+=ret;
                    }
                }
            }
            if(uploadTryTimesLimit>0&&tryTimes>=uploadTryTimesLimit){
                if(fileMap.containsKey(name)){
                    fileSeek.put(name,seekIndex+writeIndex);
                }
                throw new CloudException("write file error ,trytimes to limit  fileName="+name);
            }
        } catch (IOException e) {
            // as at the retry limit, the offset moves only by the bytes written
            if(fileMap.containsKey(name)){
                fileSeek.put(name,seekIndex+writeIndex);
            }
            throw new CloudException("write file error, fileName="+name, e);
        }finally{
            // The input stream is closed on every path, so callers cannot reuse it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	    String result = inName;
	    if(fileMap.containsKey(name)){
	        fileSeek.put(name,seekIndex+size);
	        result = inName+"-"+seekIndex+"_"+size+"."+suffix;
	    }
		return result;
	}

	@Override
	public void seek(long offset, CloudOffset whence) throws CloudException {
		if(file == null){
			throw new CloudException("seek file error, not exist, fileName="+name);
		}
		boolean ret = file.seek(offset, EFSFileLocation.values()[whence.ordinal()]);
		this.seekIndex = offset;
		if(ret == false){
			throw new CloudException("seek file error, fileName="+name+" err="+EFileSystem.getErrorMsg(EFileSystem.getLastError()));
		}
		
	}

	@Override
	public int read(OutputStream os, long size) throws CloudException {
	    try{
    		if(file == null){
    			throw new CloudException("read file error, not exist, fileName="+name);
    		}
    		
    		if(size == -1){
    			size = file.getFileStat().totalSize;
    		}
    
    		if(size > 5*1024*1024){
    			throw new CloudException("read file error, once read >5M, fileName="+name);
    		}
    		
    		byte[] buffer = new byte[10*1024];
    		int cnt =0;
    		int totalRead = 0;
    		int retCnt = 0;
    		while(cnt<=5000){
    		    
                if( ! (size-totalRead > 0) ){
                    break;
                }
    		    retCnt = file.read(buffer, buffer.length);
    			if(retCnt == -1){
    				throw new CloudException("read file error, fileName="+name+" err="+retCnt+  EFileSystem.getErrorMsg(EFileSystem.getLastError()));
    			}else if(retCnt == -2){
    				break;
    			}else if(retCnt == 0){
            	    cnt++;
                	try{
                	    Thread.sleep(1);
                	} catch (InterruptedException e) {
            	    }
                }else{
                	try {
                		if(size-totalRead < retCnt){
                		    os.write(buffer,0,(int)(size-totalRead));
                		}else{
                			os.write(buffer,0,retCnt);
                		}
					} catch (IOException e) {
						throw new CloudException("read file error, write failed, fileName="+name, e);
					}
    				totalRead+= retCnt;
                }
    		} 
    		// Reaching the stall limit means the content is incomplete.
    		if(cnt >=5000){
    		    throw new CloudException("read file error  trytimes to limit,filename:"+name);
    		}
    		return 0;
	    }finally{
            if(os!=null){
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	
	@Override
	public int read(DownloadCallback callback) throws CloudException {
		long size = file.getFileStat().totalSize;
		byte[] buffer = new byte[10*1024];
		long totalRead = 0;
		int retCnt = 0;
		while(size-totalRead != 0){
			retCnt = file.read(buffer, buffer.length);
			if(retCnt < 0){
				throw new CloudException("read file error, fileName="+name+" err="+EFileSystem.getErrorMsg(EFileSystem.getLastError()));
			}
			else{
				totalRead+= retCnt;
				callback.recv(size,buffer,retCnt);
			}
		}
		return 0;
	}
	
	@Override
	public int read(SynDownLoadCallBack callback) throws CloudException{
	    EfsSynDownLoadCallBack efsCallBack =(EfsSynDownLoadCallBack)callback;
	    efsCallBack.setSeekIndex((int)this.seekIndex);
	    efsCallBack.setFile(this.file);
	    efsCallBack.setCloudName(this.name);
	    efsCallBack.read();
	    return 0;
	}
	
	@Override
	public long copyCloudFile(String srcName, String destName) throws CloudException {
		long size =0;
		ByteArrayOutputStream os = null;
		InputStream is = null;
		try {
			open(srcName, CloudMode.READ);
			os = new ByteArrayOutputStream();
			read(os, -1);
			// the source handle is closed before open replaces it with the destination's
			file.close();
			open(destName, CloudMode.WRITE);
			is = new ByteArrayInputStream(os.toByteArray());
			if(is!=null){
			    write(is, is.available());
			}
			size = os.size();
		}catch(Exception e){
			throw new CloudException("copy efs File error srcName="+srcName+",dest name"+destName, e.getCause());
		}finally{
		    try {
		    	if(os!=null){
		    		os.close();
		    	}
		    	if(is!=null){
		    		is.close();
		    	}
			} catch (IOException e) {

			}
			
		}
		return size;
	}

	@Override
	public long getCloudObjectSize(String name) throws CloudException {
		try{
			open(name, CloudMode.READ);
			return file.getFileStat().totalSize;
		}catch(Exception e){
			throw new CloudException("get efs size error ,filename ="+name,e.getCause());
		}
	}

	@Override
	public boolean deleteObject(String key) throws CloudException {
		open(key, CloudMode.DELETE);
		boolean result = efs.removeFile(name);
		if(result==false &&
				(EFileSystem.getLastError()==-80002
				||EFileSystem.getLastError()==-80009
				||EFileSystem.getLastError()==-80004)//Bucket不存在
				){
			result = true;
		}
		return result;
	}

	@Override
	public boolean delObjectsByPrefix(String name) throws CloudException {
		open(name, CloudMode.DELETE);
		// a dot that is not inside the last segment is no extension, and the name is kept whole
		int end = this.name.lastIndexOf(".");
		String begin = end > this.name.lastIndexOf("/") + 1 ? this.name.substring(0, end) : this.name;
		begin = begin.substring(begin.indexOf("/")+1);
		List<String> fileNames = null;
		boolean result =true;
		// listBucketFile returns null when the bucket cannot be opened, which ends the loop with
		// result still true.
		while( (fileNames = listBucketFile(begin, begin+"__", 10)) != null ){
			if(fileNames==null || fileNames.size()==0){
				break;
			}
			for(int i=0;i<fileNames.size();i++){
				String fileName="/"+bucketName+"/"+fileNames.get(i);
				boolean deleted = deleteObject(fileName);
				if(deleted == false){
					logger.error("delete file faied, filename "+fileName);
					result = false;
				}
			}
			// files that could not be deleted would be listed again
			if(fileNames.size()<10 || result == false){
				break;
			}
		}
		return result;
	}

	/**
	 * The bucket handle lives only for this listing, and the method returns null when no bucket
	 * handle is obtained.
	 */
	public List<String> listBucketFile(String begin,String end,int maxNumber){
		Bucket bucket = efs.getBucket(bucketName);
		if(bucket== null){
			return null;
		}
		List<String> list = bucket.listBucketFile(begin, end, maxNumber);
 		bucket.close();
		return list;
	}
}
