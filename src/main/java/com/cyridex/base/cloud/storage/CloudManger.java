/*
 * Routes file storage calls to one storage adapter chosen from configuration, and runs the thread
 * pool and delay threads that deliver download callbacks. A caller first gets the singleton
 * through getInstance, which also starts the callback threads, then calls initCloudAdapter to
 * build and initialise the adapter. Every upload, download, delete, size and URL method then asks
 * that adapter for a CloudFile tagged with a CloudOperator and works through it. Multipart uploads
 * and closeFile for the same name are serialised through a shared map of read-write locks, whose
 * entry is removed when closeFile finishes. The callback thread counts are static, so
 * setDownLoadThread only matters before the first getInstance.
 */
package com.cyridex.base.cloud.storage;

import com.cyridex.base.cloud.storage.adapter.CephAdapter;
import com.cyridex.base.cloud.storage.adapter.CloudAdapter;
import com.cyridex.base.cloud.storage.adapter.EfsAdapter;
import com.cyridex.base.cloud.storage.adapter.FdfsAdapter;
import com.cyridex.base.cloud.storage.adapter.LocalAdapter;
import com.cyridex.base.cloud.storage.adapter.OnestAdapter;
import com.cyridex.base.cloud.storage.adapter.OssAdapter;
import com.cyridex.base.cloud.storage.adapter.S3Adapter;
import com.cyridex.base.cloud.storage.callback.CallbackRunnable;
import com.cyridex.base.cloud.storage.callback.DelayCallbackThread;
import com.cyridex.base.cloud.storage.callback.SynDownLoadCallBack;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudMode;
import com.cyridex.base.cloud.storage.pojo.CloudOffset;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.CloudType;
import com.cyridex.base.cloud.storage.pojo.EfsParam;
import com.cyridex.base.cloud.storage.pojo.FdfsParam;
import com.cyridex.base.cloud.storage.pojo.LocalParam;
import com.cyridex.base.cloud.storage.pojo.OssParam;
import com.cyridex.base.cloud.storage.pojo.S3Param;
import com.cyridex.base.cloud.storage.util.PropertyUtil;
import com.cyridex.base.cloud.storage.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.csource.fastdfs.DownloadCallback;

/**
 * One instance holds the adapter, while the callback pool, the delay thread list and the lock map
 * are static and shared by the whole process.
 */
public class CloudManger {
    private static Logger logger = Logger.getLogger(CloudManger.class);

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to threads that skip the lock.
     */
    private static volatile CloudManger instance = null;

    /**
     * Null until an initCloudAdapter call succeeds and again after uninitCloud; the file methods
     * use it directly, so one of the init methods must have succeeded first.
     */
    private CloudAdapter adapter;

    // 读取内容并回调线程池
    private static ThreadPoolExecutor callbackThreadPool = null;

    /**
     * Filled once by initDownLoadThread and never shrunk; its size is the divisor
     * allocateDelayCallback uses, so that method relies on getInstance having run.
     */
    private static List<DelayCallbackThread> delayThreadList = new ArrayList<>();

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * instances and starting the callback threads twice.
     */
    public static CloudManger getInstance() {
        if (instance == null) {
            synchronized (CloudManger.class) {
                if (instance == null) {
                    instance = new CloudManger();
                    // 初始化下载线程
                    initDownLoadThread();
                }
            }
        }
        return instance;
    }

    private static int callbackThreadNum = 10;
    private static int delayCallbackThreadNum = 10;

    /**
     * 将此次下载的回调交给线程池异步处理，避免阻塞调用线程
     *
     * @param callBack 下载回调
     */
    public static void addCallbackJob(SynDownLoadCallBack callBack) {
        // Before getInstance has created the pool, the job is dropped without error. Once the
        // queue holds 10485760 waiting jobs, the AbortPolicy makes execute throw
        // RejectedExecutionException to the caller.
        if (callbackThreadPool != null) {
            callbackThreadPool.execute(new CallbackRunnable(callBack));
        }
    }

    /* 按回调的hashCode分配到各个延迟回调线程 */
    public static void allocateDelayCallback(long time, SynDownLoadCallBack callBack){
        if(callBack!=null){
            // The index is the callback's hashCode modulo the number of started delay threads, so
            // the same callback object always lands on the same delay thread. For example,
            // hashCode 23 with 10 threads goes to thread 3.
            delayThreadList.get(callBack.hashCode()%delayThreadList.size()).putCallbackPro(time, callBack);
        }
    }
    /**
     * Both counts are read only inside initDownLoadThread, which runs once from getInstance, so
     * values set here after the first getInstance change nothing.
     */
    public static void setDownLoadThread(int callbackThreadNum, int delayCallbackThreadNum) {
        CloudManger.callbackThreadNum = callbackThreadNum;
        CloudManger.delayCallbackThreadNum = delayCallbackThreadNum;
    }

    private static void initDownLoadThread() {
        if (callbackThreadPool == null) {
            // Core and maximum sizes are equal, so the pool stays at callbackThreadNum threads;
            // the 1000-second keep-alive would apply only to threads above the core size, and
            // there are none.
            callbackThreadPool = new ThreadPoolExecutor(callbackThreadNum, callbackThreadNum,
                    1000, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(10485760),
                    new ThreadPoolExecutor.AbortPolicy());
        }

        // Each delay thread is started as soon as it is added, and the list keeps them so that
        // allocateDelayCallback can pick one by index.
        for(int i=0; i<delayCallbackThreadNum; i++){
            DelayCallbackThread callbackThread = new DelayCallbackThread();
            delayThreadList.add(callbackThread);
            callbackThread.start();
        }
    }

    /**
     * 针对相同文件的写入锁
     */
    private static Map<String, ReentrantReadWriteLock> rwLocks = new ConcurrentHashMap<>();

    /**
     * Returns null for a blank key, and callers then run with no lock at all. The containsKey and
     * get pair is a fast path for names already seen; when two threads miss together, both return
     * the one lock that putIfAbsent stored.
     */
    private ReentrantReadWriteLock getRWLock(String key) {
        if (StringUtil.stringIsBlank(key)) {
            return null;
        }
        if (rwLocks.containsKey(key)) {
            return rwLocks.get(key);
        }
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        // 并发时只保留先放入的锁
        ReentrantReadWriteLock existing = rwLocks.putIfAbsent(key, lock);
        return existing != null ? existing : lock;

    }

    /**
     * Called from closeFile after the unlock, so the next upload of that name starts with a fresh
     * lock object.
     */
    private void deleteRWLock(String key) {
        rwLocks.remove(key);
    }

    /**
     * The cloud.type property is used as an index into CloudType.values(), so 0 picks the first
     * declared constant and a value outside the range throws ArrayIndexOutOfBoundsException.
     * Type-specific fields are filled first, then the root dir, buckets, tag and type are set on
     * whichever object was built.
     */
    private CloudParam initCloudParam() {
        CloudType type = CloudType.values()[PropertyUtil.getPropertyAsInt("cloud.type")];

        CloudParam params = null;

        switch (type) {
            case LOCAL:
                params = new LocalParam();
                ((LocalParam) params).setLocalRootPath(PropertyUtil.getProperty("local.root.path"));
                break;
            case FASTDFS:
                // The anti-steal flag is on only for the exact lowercase string "true". The
                // tracker list is the property trimmed at both ends and split on commas, so "x,y"
                // gives two entries, while spaces next to a comma stay inside the entries.
                params = new FdfsParam();
                ((FdfsParam) params).setConnectTimeout(PropertyUtil.getPropertyAsInt("fdfs.connect.timeout"));
                ((FdfsParam) params).setNetworkTimeout(PropertyUtil.getPropertyAsInt("fdfs.network.timeout"));
                ((FdfsParam) params).setCharset(PropertyUtil.getProperty("fdfs.charset"));
                ((FdfsParam) params).setFdfsTrackerHttpPort(PropertyUtil.getPropertyAsInt("fdfs.http.tracker.http.port"));
                ((FdfsParam) params).setAntiStealToken("true".equals(PropertyUtil.getProperty("fdfs.http.anti.steal.token")));
                ((FdfsParam) params).setFdfsSecretKey(PropertyUtil.getProperty("fdfs.http.secret.key"));
                ((FdfsParam) params).setTrackerServers(PropertyUtil.getProperty("fdfs.tracker.server").trim().split(","));
                break;
            case EFS:
                // The big-file flag is true only when efs.bigfile equals 1; any other number
                // leaves it false.
                params = new EfsParam();
                ((EfsParam) params).setIp(PropertyUtil.getProperty("efs.ip"));
                ((EfsParam) params).setPort(PropertyUtil.getPropertyAsInt("efs.port"));
                ((EfsParam) params).setUserName(PropertyUtil.getProperty("efs.username"));
                ((EfsParam) params).setPassword(PropertyUtil.getProperty("efs.password"));
                ((EfsParam) params).setRule(PropertyUtil.getProperty("efs.rule"));
                ((EfsParam) params).setBigFile(PropertyUtil.getPropertyAsInt("efs.bigfile") == 1);
                ((EfsParam) params).setLogDir(PropertyUtil.getProperty("efs.log.dir"));
                ((EfsParam) params).setLogLevel(PropertyUtil.getPropertyAsInt("efs.log.level"));
                ((EfsParam) params).setEfsConcurrent(PropertyUtil.getPropertyAsInt("efs.concurrent"));
                ((EfsParam) params).setEfsBufferSize(PropertyUtil.getPropertyAsInt("efs.big.buffersize"));
                ((EfsParam) params).setEfsSmallFileBufferSize(PropertyUtil.getPropertyAsInt("efs.small.buffersize"));
                break;
            case S3:
                // The endpoint property is stored as the region here, while the OSS branch stores
                // the same property as the endpoint.
                params = new S3Param();
                ((S3Param) params).setAccessKeyId(PropertyUtil.getProperty("key.id"));
                ((S3Param) params).setSecretAccessKey(PropertyUtil.getProperty("key.secret"));
                ((S3Param) params).setRegion(PropertyUtil.getProperty("endpoint"));
                break;
            case OSS:
                params = new OssParam();
                ((OssParam) params).setAccessKeyId(PropertyUtil.getProperty("key.id"));
                ((OssParam) params).setSecretAccessKey(PropertyUtil.getProperty("key.secret"));
                ((OssParam) params).setEndPoint(PropertyUtil.getProperty("endpoint"));
                break;
            // These three types get a plain CloudParam with only the common fields set below.
            case Hdfs:
            case ONEST:
            case CEPH:
                params = new CloudParam();
                break;
            default:
                break;
        }
        params.setCloudRootDir(PropertyUtil.getProperty("cloud.root.dir"));
        params.setPrivateBucket(PropertyUtil.getProperty("private.bucket"));
        params.setPublicBucket(PropertyUtil.getProperty("public.bucket"));
        params.setCloudTag(PropertyUtil.getProperty("cloud.tag"));
        params.setCloudType(type);

        return params;
    }


    /**
     * When an adapter already exists, the call returns at once and ignores all three arguments, so
     * switching type needs uninitCloud first. Hdfs has no adapter branch and throws here.
     */
    public void initCloudAdapter(CloudType type, CloudParam params, String filePath) throws CloudException {
        if (adapter != null) {
            return;
        }
        switch (type) {
            case CEPH:
                adapter = new CephAdapter();
                break;
            case EFS:
                adapter = new EfsAdapter();
                break;
            case OSS:
                adapter = new OssAdapter();
                break;
            case S3:
                adapter = new S3Adapter();
                break;
            case FASTDFS:
                adapter = new FdfsAdapter();
                break;
            case LOCAL:
                adapter = new LocalAdapter();
                break;
            case ONEST:
                adapter = new OnestAdapter();
                break;
            case Hdfs:
            default:
                throw new CloudException("no support cloud type, type= " + type.toString());
        }
        try {
            adapter.init(params, filePath);
        } catch (CloudException e) {
            // a failed init leaves no adapter, so a later call can try again
            adapter = null;
            throw e;
        }
    }

    /**
     * Builds the same adapters as the three-argument overload, but takes the type and parameters
     * from properties. Only the CEPH branch passes a config file path; the others pass null.
     */
    public void initCloudAdapter() throws CloudException {
        if (adapter != null) {
            return;
        }
        // The type is read here and again inside initCloudParam from the same property, so the
        // adapter and its parameter object agree.
        CloudType type = CloudType.values()[PropertyUtil.getPropertyAsInt("cloud.type")];
        CloudParam params = initCloudParam();
        String filePath = null;
        switch (type) {
            case CEPH:
                adapter = new CephAdapter();
                filePath = "properties/ceph.conf";
                break;
            case EFS:
                adapter = new EfsAdapter();
                break;
            case OSS:
                adapter = new OssAdapter();
                break;
            case S3:
                adapter = new S3Adapter();
                break;
            case FASTDFS:
                adapter = new FdfsAdapter();
                break;
            case LOCAL:
                adapter = new LocalAdapter();
                break;
            case ONEST:
                adapter = new OnestAdapter();
                break;
            case Hdfs:
            default:
                throw new CloudException("no support cloud type, type= " + type.toString());
        }
        try {
            adapter.init(params, filePath);
        } catch (CloudException e) {
            // a failed init leaves no adapter, so a later call can try again
            adapter = null;
            throw e;
        }
    }

    /**
     * The adapter field is cleared after uninit, so a later initCloudAdapter initialises again.
     */
    public void uninitCloud() throws CloudException {
        if (adapter != null) {
            adapter.uninit();
            adapter = null;
        } else {
            // A second uninitCloud in a row lands here, because the first call cleared the field.
            throw new CloudException("no cloud adapter");
        }
    }

    /**
     * Returns null without writing when stream is null or size is 0, though the file is still
     * created, opened and closed. Failures in createFile, open or write propagate to the caller. A
     * close failure is only logged, so it cannot replace an exception already thrown by write.
     */
    public String upload(String name, InputStream stream, long size, BucketMode bucketMode,
                         boolean isUploadOverride, String suffix, boolean isBigFile) throws CloudException {
        CloudFile file = null;
        String outName = null;
        try {
            file = adapter.createFile(CloudOperator.WRITE_SINGLE, bucketMode, suffix, isUploadOverride, name);
            file.open(name, CloudMode.WRITE, isBigFile);
            if (stream != null && size != 0) {
                outName = file.write(stream, size);
            }
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (CloudException e) {
                    logger.error(
                            "close file error,filename=" + name + ",bucketMode=" + bucketMode, e);
                }
            }
        }
        return outName;
    }

    /**
     * @param suffix 文件后缀，如avi
     */
    public String uploadByMultipart(String name, InputStream stream, long size, BucketMode bucketMode,
                                    String suffix) throws CloudException {
        CloudFile file = null;
        String outName = null;
        // The write lock on the name keeps this upload, the other multipart overload and closeFile
        // from running at once for the same name. The file is opened as a big file and is not
        // closed here; closeFile later opens the same name with MULTIPART_CLOSE and closes it.
        ReentrantReadWriteLock readWriteLock = getRWLock(name);
        try {
            if (readWriteLock != null) {
                readWriteLock.writeLock().lock();
            }
            file = adapter.createFile(CloudOperator.WRITE_MULTIPART, bucketMode, suffix, false, name);
            file.open(name, CloudMode.WRITE, true);
            if (stream != null && size != 0) {
                outName = file.write(stream, size);
            }
        } catch (CloudException e) {
            // Wrapping puts the name and bucket mode into the message and keeps the original
            // exception as the cause.
            throw new CloudException("uploadByMultipart file error,filename=" + name + ",bucketMode=" + bucketMode, e);
        } finally {
            if (readWriteLock != null) {
                readWriteLock.writeLock().unlock();
            }
        }
        return outName;
    }

    /**
     * Works like the overload above, except that the caller picks the big-file flag and a
     * CloudException passes through unwrapped.
     */
    public String uploadByMultipart(String name, InputStream stream, long size, BucketMode bucketMode,
                                    String suffix, boolean isBigFile) throws CloudException {
        CloudFile file = null;
        String outName = null;
        ReentrantReadWriteLock readWriteLock = getRWLock(name);
        try {
            if (readWriteLock != null) {
                readWriteLock.writeLock().lock();
            }
            file = adapter.createFile(CloudOperator.WRITE_MULTIPART, bucketMode, suffix, false, name);
            file.open(name, CloudMode.WRITE, isBigFile);
            if (stream != null && size != 0) {
                outName = file.write(stream, size);
            }
        } finally {
            if (readWriteLock != null) {
                readWriteLock.writeLock().unlock();
            }
        }
        return outName;
    }

    /**
     * Errors are logged, not thrown. The lock entry for the name is removed in finally after the
     * unlock, whether or not the close succeeded, so a following upload of that name gets a new
     * lock.
     */
    public void closeFile(String fileName, BucketMode bucketMode) {
        ReentrantReadWriteLock readWriteLock = getRWLock(fileName);
        try {
            if (readWriteLock != null) {
                readWriteLock.writeLock().lock();
            }
            CloudFile file = adapter.createFile(CloudOperator.MULTIPART_CLOSE, bucketMode, "", false, fileName);
            file.open(fileName, CloudMode.CLOSE);
            file.close();
        } catch (CloudException e) {
            logger.error("close file error,filename=" + fileName + ",bucketMode=" + bucketMode, e);
        } finally {
            if (readWriteLock != null) {
                readWriteLock.writeLock().unlock();
            }
            deleteRWLock(fileName);
        }
    }

    /**
     * 从origin部分获得内容
     *
     * @param offset 0为起始字节偏移
     */
    public boolean download(String name, OutputStream stream, long offset, long size, BucketMode bucketMode) {
        // Seeks to offset counted from the start, then reads into the caller's stream; for
        // example, offset 100 and size 50 asks for 50 bytes starting at byte 100. Any
        // CloudException, including one raised by close, turns into a false result instead of an
        // exception.
        boolean result = false;
        CloudFile file = null;
        try {
            file = adapter.createFile(CloudOperator.READ, bucketMode, "", false, name);
            file.open(name, CloudMode.READ);
            file.seek(offset, CloudOffset.SET);
            file.read(stream, size);
            result = true;
        } catch (CloudException e) {
            logger.error("download file error,filename=" + name + ",bucketMode=" + bucketMode, e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (CloudException e) {
                    result = false;
                    logger.error("close file error,filename=" + name + ",bucketMode=" + bucketMode, e);
                }
            }
        }
        return result;
    }

    /* 重载方法，从origin部分获得内容 */
    public boolean download(String name, OutputStream stream, long offset, BucketMode bucketMode) {
        // Differs from the sized overload only in passing -1 as the read size instead of a caller
        // value.
        boolean result = false;
        CloudFile file = null;
        try {
            file = adapter.createFile(CloudOperator.READ, bucketMode, "", false, name);
            file.open(name, CloudMode.READ);
            file.seek(offset, CloudOffset.SET);
            file.read(stream, -1);
            result = true;
        } catch (CloudException e) {
            logger.error("download file error,filename=" + name + ",bucketMode=" + bucketMode, e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (CloudException e) {
                    result = false;
                    logger.error("close file error,filename=" + name + ",bucketMode=" + bucketMode, e);
                }
            }
        }
        return result;
    }

    /**
     * The read hands the data to the library's DownloadCallback. True is returned once read
     * returns, and the file is closed in finally, as in the other download methods.
     */
    public boolean downloadByAsynByCallBack(String name, DownloadCallback downloadCallback, BucketMode bucketMode) {
        boolean result = false;
        CloudFile file = null;
        try {
            file = adapter.createFile(CloudOperator.READ, bucketMode, "", false, name);
            file.open(name, CloudMode.READ);
            file.read(downloadCallback);
            result = true;
            logger.info("downloadByCallBack file success,filename=" + name + ",bucketMode=" + bucketMode);
        } catch (CloudException e) {
            logger.error("downloadByCallBack file error,filename=" + name + ",bucketMode=" + bucketMode, e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (CloudException e) {
                    result = false;
                    logger.error("close file error,filename=" + name + ",bucketMode=" + bucketMode, e);
                }
            }
        }
        return result;
    }
    /**
     * On success the file is left open after read returns; it is closed here only when a step
     * throws. Nothing is returned, and errors are logged rather than thrown.
     */
    public void downloadBySynCallBack(String name, SynDownLoadCallBack synDownloadCallback, BucketMode bucketMode) {
        CloudFile file = null;
        try {
            file = adapter.createFile(CloudOperator.READ, bucketMode, "", false, name);
            file.open(name, CloudMode.READ);
            file.read(synDownloadCallback);
        } catch (CloudException e) {
            logger.error("downloadByCallBack file error,filename=" + name + ",bucketMode=" + bucketMode, e);
            if (file != null) {
                try {
                    file.close();
                } catch (CloudException e1) {
                    logger.error("close file error,filename=" + name + ",bucketMode=" + bucketMode, e1);
                }
            }
        }
    }

    /* 从offset处开始读取 */
    public void downloadBySynCallBack(String name, SynDownLoadCallBack synDownloadCallback, BucketMode bucketMode, long offset) {
        CloudFile file = null;
        try {
            file = adapter.createFile(CloudOperator.READ, bucketMode, "", false, name);
            file.open(name, CloudMode.READ);
            // An offset of 0 or less skips the seek, so reading starts at the beginning.
            if(offset>0){
                file.seek(offset, CloudOffset.SET);
            }
            file.read(synDownloadCallback);
        } catch (CloudException e) {
            logger.error("downloadByCallBack file error,filename=" + name + ",bucketMode=" + bucketMode, e);
            if (file != null) {
                try {
                    file.close();
                } catch (CloudException e1) {
                    logger.error("close file error,filename=" + name + ",bucketMode=" + bucketMode, e1);
                }
            }
        }
    }

    // 得到object的容量
    public long getObjectSize(BucketMode bucketMode, String key) throws CloudException {
        // Unlike the downloads, errors from createFile, the size query and close all propagate.
        // The file is still closed in finally when the size query fails.
        CloudFile file = null;
        long size = 0L;
        try {
            file = adapter.createFile(CloudOperator.READ, bucketMode, "", false, key);
            size = file.getCloudObjectSize(key);
        }finally{
            if(file!=null){
                file.close();
            }
        }
        return size;

    }

    public boolean deleteObject(BucketMode bucketMode, String key) throws CloudException {
        // The result is the adapter's own return value, and the CloudFile is not closed after the
        // delete.
        CloudFile file = adapter.createFile(CloudOperator.DELETE, bucketMode, "", false, key);
        logger.info("deleteObject file success,filename=" + key + ",bucketMode=" + bucketMode);
        return file.deleteObject(key);
    }

    /**
     * @param prefix 删除由prefix打头的所有文件
     */
    public boolean delObjectsByPrefix(BucketMode bucketMode, String prefix) throws CloudException {
        // createFile sits outside the try, so its CloudException propagates unwrapped. Any
        // exception from the prefix delete, checked or unchecked, is logged and rethrown as a
        // CloudException. A false result is logged as an error but still returned.
        CloudFile file = adapter.createFile(CloudOperator.DELETE, bucketMode, "", false, prefix);
        boolean result = true;
        try {
            result = file.delObjectsByPrefix(prefix);
        } catch (Exception e) {
            logger.error("delObjectsByPrefix error  filename=" + prefix, e);
            throw new CloudException("delObjectsByPrefix error  filename=" + prefix, e);
        }
        if (result) {
            logger.info("delObjectsByPrefix file success,filename=" + prefix + ",bucketMode=" + bucketMode);
        } else {
            logger.error("delObjectsByPrefix file error,filename=" + prefix + ",bucketMode=" + bucketMode);
        }
        return result;
    }

    public boolean deleteRecordByReadContent(String fileName,
                                             BucketMode bucketMode) {
        // Errors are logged and not rethrown; a failed delete returns false.
        boolean result = true;
        try {
            // This deletes by prefix, so every object whose key starts with fileName goes too; for
            // example "a/b" would also remove "a/bc".
            CloudFile file = adapter.createFile(CloudOperator.DELETE, bucketMode, "", false, fileName);
            result = file.delObjectsByPrefix(fileName);
        } catch (CloudException e) {
            result = false;
            logger.error("deleteRecordByReadContent file error filename:" + fileName + "bucketMode:" + bucketMode, e);
        }
        return result;
    }

    /**
     * 获取文件的HTTP下载地址
     */
    public String getHttpGetUrl(BucketMode bucketMode, String key, String sgsName, String sgsPwd, String sgsIp,
                                String sgsPort) throws CloudException {
        // The bucket mode and key go both to createFile and to getHttpGetUrl, and the four sgs
        // values are passed on unchanged; a CloudException from either step propagates.
        CloudFile file = adapter.createFile(CloudOperator.GET_URL, bucketMode, "", false, key);
        String url = file.getHttpGetUrl(bucketMode, key, sgsName, sgsPwd, sgsIp, sgsPort);
        logger.info("getHttpGetUrl file success,filename=" + key + ",bucketMode=" + bucketMode + "url=" + url);
        return url;
    }
}
