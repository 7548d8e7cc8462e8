/*
 * Single-step read contract that a download callback implements.
 */
package com.cyridex.base.cloud.storage.callback;

import com.cyridex.base.cloud.storage.CloudException;

public interface SynDownLoadCallBack extends Cloneable {

  void read() throws CloudException;


}
