/*
 * Uploads one readable local file to the private bucket, reads it back and prints it with its size
 * and a GET address, then deletes it. initCloudAdapter has to run before any transfer, and every
 * later call uses the name that upload returns.
 */
import com.cyridex.base.cloud.storage.CloudManger;
import com.cyridex.base.cloud.storage.pojo.BucketMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Example {
	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[0]);
		if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
			System.err.println("cannot read " + file);
			System.exit(1);
		}
		CloudManger cloud = CloudManger.getInstance();
		cloud.initCloudAdapter(); // reads properties/cloud.properties
		String name;
		try (InputStream in = Files.newInputStream(file)) {
			// The stored name can differ from the requested one (the EFS tests expect a tag inside
			// it), so name is taken from the return value.
			name = cloud.upload("/example/" + file.getFileName(), in, Files.size(file), BucketMode.PRIVATE, true, "", false);
		}
		if (name == null) {
			System.err.println("nothing was uploaded: " + file + " is empty");
			System.exit(1);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cloud.download(name, out, 0, BucketMode.PRIVATE);
		System.out.println(out.toString("UTF-8"));
		System.out.println("size: " + cloud.getObjectSize(BucketMode.PRIVATE, name));
		System.out.println("url: " + cloud.getHttpGetUrl(BucketMode.PRIVATE, name, "user", "pwd", "127.0.0.1", "8080"));
		cloud.deleteObject(BucketMode.PRIVATE, name);
		System.exit(0); // the callback threads CloudManger starts never end
	}
}
