package org.csource.fastdfs;

// Stand-in for the FastDFS client's tracker connection; the in-memory storage needs no socket.
public class TrackerServer {
}
