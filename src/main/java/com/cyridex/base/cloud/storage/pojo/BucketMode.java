/*
 * Two bucket access modes; toString returns a readable label, such as "private bucket" for
 * PRIVATE.
 */
package com.cyridex.base.cloud.storage.pojo;

public enum BucketMode {
    PRIVATE("private bucket"), PUBLIC("public bucket");


    private final String type;

    private BucketMode(String s) {
        type = s;
    }

    public String toString() {
        return type;
    }
}
