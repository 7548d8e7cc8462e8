/*
 * Connects one EFileSystem client per configured address and routes each file operation to one of
 * them by tag. init splits the comma-separated address and tag lists, which must be the same
 * length, configures each client and keys it by its tag. createFile then picks a tag from the key
 * and wraps the chosen client in an EfsFile. Writes choose a client by hashing the key's first
 * path segment, while reads, deletes, URL lookups and other operations use the tag named in the
 * key's second segment.
 */
package com.cyridex.base.cloud.storage.adapter;

import com.dahuatech.efs.EFileSystem;
import com.dahuatech.efs.constants.EFSLogLevel;
import com.dahuatech.efs.constants.EFSOption;
import com.dahuatech.efs.struct.EFSConfig;
import com.cyridex.base.cloud.storage.CloudException;
import com.cyridex.base.cloud.storage.file.CloudFile;
import com.cyridex.base.cloud.storage.file.EfsFile;
import com.cyridex.base.cloud.storage.pojo.BucketMode;
import com.cyridex.base.cloud.storage.pojo.CloudOperator;
import com.cyridex.base.cloud.storage.pojo.CloudParam;
import com.cyridex.base.cloud.storage.pojo.EfsParam;
import com.cyridex.base.cloud.storage.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class EfsAdapter extends CloudAdapter {
    /**
     * Tag to client, filled by init in list order.
     */
    private Map<String, EFileSystem> efss = new HashMap<String, EFileSystem>();
    private static Logger logger = Logger.getLogger(EfsAdapter.class);
    /**
     * Tags in configuration order; the index from getRootPath and the fallback to entry 0 both
     * rely on this order.
     */
    private String[] tags = null;

    @Override
    public void init(CloudParam params, String filePath) throws CloudException {
        if (!(params instanceof EfsParam)) {
            throw new CloudException("init efs failed, param err=");
        }
        this.params = params;
        EfsParam efsParam = (EfsParam) params;


        String[] ips = efsParam.getIp().split(",");
        tags = efsParam.getCloudTag().split(",");
        // The lists pair by position: tag i names the client at address i.
        if (ips.length != tags.length) {
            throw new CloudException("base parameter error");
        }
        for (int i = 0; i < ips.length; i++) {
            EFileSystem efs = new EFileSystem();
            EFSConfig.ByReference cfg = new EFSConfig.ByReference();
            cfg.userName = efsParam.getUserName();
            cfg.address = ips[i];
            cfg.port = efsParam.getPort();
            cfg.password = efsParam.getPassword();
            if (efs != null && !efs.init(cfg)) {
                throw new CloudException("init efs failed, " + "ip=" + ips[i] + " err= "
                        + EFileSystem.getErrorMsg(EFileSystem.getLastError()));
            }
            efs.setOptions(EFSOption.efsLogOutput, efsParam.getLogDir());
            // The configured level is an ordinal into EFSLogLevel; a value outside its range
            // throws ArrayIndexOutOfBoundsException.
            efs.setOptions(EFSOption.efsLogLevel, EFSLogLevel.values()[efsParam.getLogLevel()]);

            // Zero or negative concurrency and buffer sizes leave the client's own setting
            // untouched.
            if(efsParam.getEfsConcurrent()>0) {
                efs.setOptions(EFSOption.efsConcurrent, efsParam.getEfsConcurrent());
                logger.info("EfsConcurrent:" +efs.getOptions(EFSOption.efsConcurrent).toString());
            }
            if(efsParam.getEfsBufferSize()>0){
                efs.setOptions(EFSOption.efsBufferSize, efsParam.getEfsBufferSize());
                logger.info("bigfile buffersize:"+efs.getOptions(EFSOption.efsBufferSize).toString());
            }
            if(efsParam.getEfsSmallFileBufferSize() > 0){
                // The small-file buffer size is checked twice: a failed set or a null read-back
                // aborts init with CloudException.
                boolean result = efs.setOptions(EFSOption.efsSmallFileBufferSize, efsParam.getEfsSmallFileBufferSize());
                if(!result){
                    logger.error("setEfsSmallFileBufferSize error"+ EFileSystem.getErrorMsg(EFileSystem.getLastError()));
                    throw new CloudException("init efs failed, param err=");
                }
                else{
                    Object object =  efs.getOptions(EFSOption.efsSmallFileBufferSize);
                    if(object != null){
                        logger.info("small buffersize:"+object.toString());
                    }else{
                        logger.error("setEfsSmallFileBufferSize error"+ EFileSystem.getErrorMsg(EFileSystem.getLastError()));
                        throw new CloudException("init efs failed");
                    }
                }
            }

            // A duplicate tag replaces the earlier client under that key.
            efss.put(tags[i], efs);

            logger.info("init efs success ip=" + ips[i] + " tag=" + tags[i] + " " + efs);
        }
    }

	@Override
    public void uninit() throws CloudException{
		
	}
	
	@Override
    public CloudFile createFile(CloudOperator op, BucketMode bucketMode, String suffix, boolean isOverride, String key)
            throws CloudException {
		return getEfsFile(op,bucketMode,suffix,key);
	}
	// Writes pick an instance by hashing the key's root segment; other operations use the tag stored in the key.
	private EfsFile getEfsFile(CloudOperator op,BucketMode bucketMode, String suffix,String key) {
		EfsFile efsFile = null;
		EFileSystem  efs = null;
		String tag = null;
		switch(op) {
		case MULTIPART_CLOSE:
		case WRITE_SINGLE:
		case WRITE_MULTIPART:{
			// Example: key "/1/2/3/4" with two tags gives root "1", hash 49, index 49 % 2 = 1, so
			// the write goes to the second tag.
			int index = this.getRootPath(key, tags.length);
			tag = tags[index];
			efs = efss.get(tag);
			break;
		}
		case DELETE : 
		case READ:
		case GET_URL: {
			// Example: key "/1/2/3/4" yields tag "2" only if "2" is listed in cloudTag; otherwise
			// the tag is blank.
			tag = getTag(key);
			break;
		}
		default:
			tag = getTag(key);
		}
		// A blank or unknown tag falls back to the first configured tag.
		if(StringUtil.stringIsBlank(tag) || !efss.containsKey(tag)) {
			tag = tags[0];
		}
		efs = efss.get(tag);
		efsFile = new EfsFile(getBucketName(bucketMode),
				params.getCloudRootDir(),
                (EfsParam)params,
				efs,op,suffix);
		efsFile.setTag(tag);
		return efsFile;
	}
	
	public static void main(String[] args) {
		
		EfsAdapter adapter = new EfsAdapter();
		try {
			adapter.createFile(CloudOperator.READ, null, "",false,"/1/2/3/4");
		} catch (CloudException e) {
			e.printStackTrace();
		}
	}
}
