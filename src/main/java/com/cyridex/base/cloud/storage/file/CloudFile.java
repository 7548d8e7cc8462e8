/*
 * Base type for storage back ends, holding the object name set by open() along with the bucket,
 * the operator and an optional tag. Subclasses supply open, close, write, the read variants and
 * deletion; the shared methods here build them into larger tasks. deleteRecordByReadContent reads
 * an M3U or M3U8 playlist through open, read and close, then deletes each media segment the
 * playlist names and the playlist itself. getHttpGetUrl builds a download URL, signing it when the
 * bucket is private, and combineTag inserts the tag as the second path segment.
 */
package com.cyridex.base.cloud.storage.file;

import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.pojo.CloudOffset;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.FileMode;
import com.cyridex.base.cloud.storage.util.CommonUtil;
import com.cyridex.base.cloud.storage.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.csource.fastdfs.DownloadCallback;

public abstract class CloudFile {

  private static Logger logger = Logger.getLogger(CloudFile.class);

  public static final int MAX_KEYS = 500;
  
  public static final Integer TOCKEN_URL_EXPIRE_TIME = 86400;

  /**
   * Object name the back end uses; open() sets it, so every call that opens a file changes it.
   */
  protected String name;
  protected String bucketName;

  protected String cloudRootDir;

  protected String inName;
  
  protected CloudOperator operator;

  protected String tag;
  
  
  public String getTag() {
	return tag;
  }

  
  public void setTag(String tag) {
	this.tag = tag;
  }


public CloudOperator getOperator() {
    return operator;
  }

  public void setOperator(CloudOperator operator) {
    this.operator = operator;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public abstract void open(String path, CloudMode mode) throws CloudException;
  
  /**
   * The isBigFile flag is ignored here; a subclass may override this method to use it.
   */
  public void open(String path, CloudMode mode,boolean isBigFile) throws CloudException {
	  this.open(path, mode);
  }

  public abstract void close() throws CloudException;

  public abstract String write(InputStream stream,long size) throws CloudException;

  public abstract int read(OutputStream stream,long size) throws CloudException;

  public abstract int read(DownloadCallback callback) throws CloudException;
  
  public abstract int read(SynDownLoadCallBack downloadCallback) throws CloudException;

  public void seek(long offset, CloudOffset whence) throws CloudException {
  }

  public abstract long copyCloudFile(String src, String dest) throws CloudException;
  
  public abstract long getCloudObjectSize(String key)  throws CloudException;

  public abstract boolean deleteObject(String key) throws CloudException;
  
  public abstract boolean delObjectsByPrefix(String key)  throws CloudException;

  public String getHttpGetUrl(BucketMode bucketMode, String key, String sgsName, String sgsPwd,String sgsIp,String sgsPort) throws CloudException {
    String url = null;
    if(!key.startsWith("/")) {
    	key = "/" + key;
    }
    // The signed string is key?e=<seconds>&n=<7-char nonce>; the user name and password go only
    // into the SHA-1 digest, not into the URL.
    if (bucketMode == BucketMode.PRIVATE) {
      MessageDigest msgDigest = null;
      String token = null;
      StringBuilder sb = new StringBuilder();
      sb.append(key);
      sb.append("?e=" + System.currentTimeMillis() / 1000);
      sb.append("&n=" + CommonUtil.getNonce(7));
      try {
        msgDigest = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException e) {
        logger.error(e.getMessage(), e);
      }
      msgDigest.update((sb.toString() + "&u=" + sgsName + "&pwd=" + sgsPwd).getBytes());
      // Encodes the digest as Base64 without line chunking and in the standard, not URL-safe,
      // alphabet.
      token = new String(Base64.encodeBase64(msgDigest.digest(),false,false));
      sb.append("&token="+ token);
      url = "http://" + sgsIp + ":"+ sgsPort + sb.toString();
    } else {
      // The millisecond timestamp makes each public URL distinct.
      url = "http://" + sgsIp + ":"+ sgsPort + key + "?temp=" + System.currentTimeMillis();
    }
    return url;
  }
  
  public  boolean deleteRecordByReadContent(String fileName) throws CloudException {
    // The extension is everything after the first dot, so "a.b.m3u8" gives "b.m3u8" and is not
    // treated as a playlist.
    int index = fileName.indexOf(".");
    if(index > 0) {
      String mode = fileName.substring(index + 1,fileName.length());
      if(mode.equals(FileMode.M3U.toString()) || mode.equals(FileMode.M3U8.toString())) {
        deleteRecordByReadLine(fileName);
        deleteObject(fileName);
        logger.info("delete local file success filename=" + fileName);
      }
    }
    // Returns true even when the name is not a playlist and nothing is deleted.
    return true;
  }

  
  private void deleteRecordByReadLine(String fileName) throws CloudException {
    ByteArrayOutputStream outputStream = null;
    BufferedReader br = null;
    ByteArrayInputStream inputStream = null;
    InputStreamReader reader = null;
    open(fileName, CloudMode.READ);
    outputStream = new ByteArrayOutputStream();
    try {
      // The whole playlist is read into memory; close() must finish before the loop below, because
      // deleteObject() calls open() again and replaces name.
      read(outputStream, -1) ;
    } finally {
      close();
    }
    try {
        inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        reader = new InputStreamReader(inputStream);
        br = new BufferedReader(reader);
        String line = null;
        String preDelFile = null;
        while( (line = br.readLine()) != null) {
          // Only lines that contain the DAV or TS mode text are treated as segment references.
          if(line.contains(FileMode.DAV.toString()) || line.contains(FileMode.TS.toString())   ) {
            try {
              if(line.indexOf("?key=") >= 0 || line.indexOf("?path=") >= 0  ) {
                // Keeps the text between the first and second '=', e.g. "x?key=/v/a-0_500.ts"
                // becomes "/v/a-0_500.ts".
                line = (line.split("="))[1];
              }
              int dashIndex = line.lastIndexOf("-");
              if(dashIndex > 0) {
                // Cutting at the last dash turns "/v/a-0_500.ts" into "/v/a", the object that
                // holds all of a stream's segments.
                line = line.substring(0,dashIndex);
              }
              // Lines in a row that name the same object delete it only once.
              if(preDelFile != null && preDelFile.equals(line)) {
                continue;
              }
              boolean result = deleteObject(line);
              if(result) {
                preDelFile = line;
                logger.info("delete local file success filename=" + line);
              }
            } catch(Exception e) {
              logger.error(e.getMessage(),e);
            }
          }
        }
    } catch (IOException e) {
      throw new CloudException("delete local prefix error,prefix=" + fileName,e);
    } finally {
        try {
          if (outputStream != null) {
              outputStream.close();
          }
          if (inputStream != null) {
              inputStream.close();
          }
          if (reader != null) {
              reader.close();
          }
          if (br != null) {
              br.close();
          }
        } catch (IOException e) {
        }
    }
  }
 
  
  public String combineTag(String filename) {
	  // A blank tag leaves the name unchanged.
	  if(StringUtil.stringIsBlank(tag)) {
		  return filename;
	  }
	  String arr[] = filename.split("/");
	  // no segment after the first one, so no place for the tag
	  if(arr.length < (filename.startsWith("/") ? 3 : 2)) {
		  return filename;
	  }
	  String secondSegment = "";
	  if(filename.startsWith("/")) {
		  secondSegment = arr[2];
	  } else {
		  secondSegment = arr[1];
	  }
	  // A name that already has the tag as its second segment is returned unchanged.
	  if(tag.equals(secondSegment)) {
		  return filename;
	  }
	  int index = filename.indexOf("/");
	  if(index == 0) {
		  index = filename.indexOf("/",1);
	  }
	  // Example: tag "t" and "/bucket/dir/f" give "/bucket/t/dir/f"; "bucket/dir" gives
	  // "bucket/t/dir".
	  return filename.substring(0,index) + "/" + tag + filename.substring(index);
  }
}
