package com.cyridex.base.cloud.storage.pojo;

public enum BucketMode {
    /**
     * toString gives the description, e.g. "private bucket"; valueOf needs the constant name.
     */
    PRIVATE("private bucket"), PUBLIC("public bucket");


    private final String type;

    private BucketMode(String s) {
        type = s;
    }

    public String toString() {
        return type;
    }
}
