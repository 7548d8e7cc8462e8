/*
 * Holds download callbacks keyed by due time in milliseconds. An endless loop hands each due
 * callback to CloudManger.addCallbackJob, removes it, then sleeps 50 ms. The concurrent map lets
 * putCallbackPro run on other threads while the loop iterates, so a callback runs up to about 50
 * ms after its due time.
 */
package com.cyridex.base.cloud.storage.callback;

import com.cyridex.base.cloud.storage.CloudManger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DelayCallbackThread extends Thread {

    /**
     * Keys are due times; a put whose time is taken moves one millisecond later.
     */
    private Map<Long , SynDownLoadCallBack> callbackMap = new ConcurrentHashMap<Long, SynDownLoadCallBack>();


    public void  putCallbackPro(long dueTime, SynDownLoadCallBack callBack) {
        // Collisions move the callback to the next free millisecond. If 1000 and 1001 are taken,
        // it is stored at 1002.
        while (callbackMap.putIfAbsent(dueTime, callBack) != null) {
            dueTime++;
        }
    }

    @Override
    public void run() {
        while (true){
            try {
                long curTime = System.currentTimeMillis();
                Iterator<Map.Entry<Long, SynDownLoadCallBack>> it = callbackMap.entrySet().iterator();
                while (it.hasNext()){
                    try{
                    Map.Entry<Long, SynDownLoadCallBack> entry = it.next();
                    long dueTime = entry.getKey();
                    // Entries not yet due stay for a later pass.
                    if (dueTime <= curTime) {
                        CloudManger.addCallbackJob(entry.getValue());
                        it.remove();
                    }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }

            try {
                // The sleep bounds how late a callback can run. An interrupt is ignored and the
                // loop never ends.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

    }




}
