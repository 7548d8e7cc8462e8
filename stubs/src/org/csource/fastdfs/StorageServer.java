package org.csource.fastdfs;

// Stand-in for the FastDFS client's storage server handle; only passed (as null) to StorageClient.
public class StorageServer {
}
