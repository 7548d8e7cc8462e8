// Stand-in for the ONEST SDK's client: buckets and their objects kept in memory, keys sorted.
package com.onest.client;

import com.onest.metainfo.ObjectListing;
import com.onest.metainfo.ObjectMetadata;
import com.onest.metainfo.OnestObject;
import com.onest.metainfo.OnestObjectSummary;
import com.onest.metainfo.PutObjectResult;
import com.onest.request.CopyObjectRequest;
import com.onest.request.ListObjectsRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Onest {

	private final Map<String, TreeMap<String, byte[]>> buckets = new HashMap<>();

	public synchronized boolean doesBucketExist(String bucketName) {
		return buckets.containsKey(bucketName);
	}

	/** Gives the bucket name; an existing bucket is a conflict. */
	public synchronized String createBucket(String bucketName) {
		if (buckets.containsKey(bucketName)) {
			throw new OnestServiceException("bucket already exists: " + bucketName, 409);
		}
		buckets.put(bucketName, new TreeMap<>());
		return bucketName;
	}

	/** Reads the declared content length from the stream (the whole stream when it is negative). */
	public PutObjectResult putObject(String bucketName, String key, InputStream input, ObjectMetadata metadata) {
		long declared = metadata.getContentLength();
		byte[] data;
		try {
			data = declared < 0 ? input.readAllBytes() : input.readNBytes((int) declared);
		} catch (IOException e) {
			throw new OnestClientException("read object stream failed: " + key, e);
		}
		if (declared >= 0 && data.length < declared) {
			throw new OnestClientException("stream ended after " + data.length + " of " + declared + " bytes: " + key);
		}
		synchronized (this) {
			bucket(bucketName).put(key, data);
		}
		return new PutObjectResult(md5Hex(data));
	}

	public synchronized OnestObject getObject(String bucketName, String key) {
		byte[] data = object(bucketName, key);
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(data.length);
		return new OnestObject(new ByteArrayInputStream(data), metadata);
	}

	public synchronized void copyObject(CopyObjectRequest request) {
		byte[] data = object(request.getSourceBucketName(), request.getSourceKey());
		bucket(request.getDestinationBucketName()).put(request.getDestinationKey(), data);
	}

	public synchronized void deleteObject(String bucketName, String key) {
		if (bucket(bucketName).remove(key) == null) {
			throw new OnestServiceException("no such key: " + key, 404);
		}
	}

	/** Keys after the marker that start with the prefix, at most maxResult; the next marker is set only when more remain. */
	public synchronized ObjectListing listObjects(ListObjectsRequest request) {
		TreeMap<String, byte[]> objects = bucket(request.getBucketName());
		String prefix = request.getPrefix() == null ? "" : request.getPrefix();
		Map<String, byte[]> after = request.getMarker() == null ? objects : objects.tailMap(request.getMarker(), false);
		List<OnestObjectSummary> summaries = new ArrayList<>();
		String nextMarker = null;
		for (String key : after.keySet()) {
			if (!key.startsWith(prefix)) {
				continue;
			}
			if (summaries.size() == request.getMaxResult()) {
				nextMarker = summaries.get(summaries.size() - 1).getKey();
				break;
			}
			summaries.add(new OnestObjectSummary(key));
		}
		return new ObjectListing(summaries, nextMarker);
	}

	private TreeMap<String, byte[]> bucket(String bucketName) {
		TreeMap<String, byte[]> objects = buckets.get(bucketName);
		if (objects == null) {
			throw new OnestServiceException("no such bucket: " + bucketName, 404);
		}
		return objects;
	}

	private byte[] object(String bucketName, String key) {
		byte[] data = bucket(bucketName).get(key);
		if (data == null) {
			throw new OnestServiceException("no such key: " + key, 404);
		}
		return data;
	}

	private static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new OnestClientException("no MD5", e);
		}
	}
}
