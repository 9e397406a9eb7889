package net.drameto.nightcore.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Field codecs for the storage records. Each value is an int length followed by its bytes, so a
 * read consumes exactly what the matching write wrote.
 */
public final class BinaryStorageIO {

	private BinaryStorageIO() {
	}

	// UTF-8 with an int length, so unlike writeUTF there is no 64 KB limit.
	public static void writeString(DataOutputStream out, String value) throws IOException {
		writeBytes(out, value.getBytes(StandardCharsets.UTF_8));
	}

	public static String readString(DataInputStream in) throws IOException {
		return new String(readBytes(in), StandardCharsets.UTF_8);
	}

	public static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}

	/**
	 * A negative length or a value cut short throws, and readRecords then keeps the records read
	 * before it.
	 */
	public static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Negative length " + length);
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}
}
