/*
 * Public static final constants: string labels for bucket access and a token URL lifetime in
 * seconds.
 */
package com.cyridex.base.cloud.storage.util;

public class Constant {
    
    // 公私有权限
    public static final String BUCKET_PRIVATE = "private";
    public static final String BUCKET_PUBLIC = "public";
    //令牌过期url时效 3600s；
    public static final int TOCKEN_URL_EXPIRE_TIME=1*60*60;
    
    
    
}
