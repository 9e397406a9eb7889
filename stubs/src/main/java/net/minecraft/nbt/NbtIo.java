// Stand-in for Minecraft's NbtIo: gzip-compressed binary tag files (type byte, name, payload; compounds end with 0).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {}

    /** Writes the tag gzipped and closes the stream. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    /** Reads a gzipped tag and closes the stream. */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The accounter argument is ignored, so reads have no byte quota. Minecraft's NbtIo counts
        // the bytes it reads against the accounter and throws once the limit is passed.
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) out.writeByte(t.value());
        else if (tag instanceof IntTag t) out.writeInt(t.value());
        else if (tag instanceof LongTag t) out.writeLong(t.value());
        else if (tag instanceof FloatTag t) out.writeFloat(t.value());
        else if (tag instanceof DoubleTag t) out.writeDouble(t.value());
        else if (tag instanceof StringTag t) out.writeUTF(t.value());
        else if (tag instanceof ListTag t) {
            out.writeByte(t.getElementType());
            out.writeInt(t.size());
            for (int i = 0; i < t.size(); i++) writePayload(t.get(i), out);
        } else if (tag instanceof CompoundTag t) {
            for (String key : t.getAllKeys()) {
                Tag value = t.get(key);
                out.writeByte(value.getId());
                out.writeUTF(key);
                writePayload(value, out);
            }
            out.writeByte(Tag.TAG_END);
        } else {
            // Only the tag kinds tested above can be written. Any other kind, such as short or
            // array tags, fails here, while Minecraft's NbtIo writes every tag type.
            throw new IOException("Cannot write tag " + tag.getClass().getName());
        }
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                if (size < 0 || size > 0 && elementType == Tag.TAG_END) throw new IOException("Bad list: type " + elementType + ", size " + size);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, in, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(t, in, depth + 1));
                }
                return compound;
            }
            // Type ids with no case above end here with an IOException, even ids that Minecraft's
            // NbtIo reads, such as short and the array tags.
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
