/*
 * Operation modes passed to open, each with a readable toString label; S3File's open ignores the
 * mode it receives.
 */
package com.cyridex.base.cloud.storage.pojo;

public enum CloudMode {
    RESERVED("reserved operator"), READ("read Operator"), WRITE("write operator"),
    DELETE("delete operator"), CLOSE("close file");


    private final String type;

    private CloudMode(String s) {
        type = s;
    }

    public String toString() {
        return type;
    }

}
