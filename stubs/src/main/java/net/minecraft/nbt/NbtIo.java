// Stand-in for Minecraft's NbtIo: reads and writes a compound tag as a gzipped binary NBT file (the .dat files of a world).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    /** readCompressed. */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file.toPath()))))) {
            if (in.readByte() != CompoundTag.ID) {
                throw new IOException("Root tag must be a named compound tag");
            }
            in.readUTF();
            return (CompoundTag) read(CompoundTag.ID, in);
        }
    }

    /** writeCompressed. */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file.toPath()))))) {
            out.writeByte(CompoundTag.ID);
            out.writeUTF("");
            write(tag, out);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        switch (tag.m_7060_()) {
            case NumericTag.BYTE -> out.writeByte(((NumericTag) tag).value.byteValue());
            case NumericTag.INT -> out.writeInt(((NumericTag) tag).value.intValue());
            case NumericTag.LONG -> out.writeLong(((NumericTag) tag).value.longValue());
            case NumericTag.DOUBLE -> out.writeDouble(((NumericTag) tag).value.doubleValue());
            case StringTag.ID -> out.writeUTF(tag.m_7916_());
            case ListTag.ID -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.elementType);
                out.writeInt(list.size());
                for (Tag element : list) {
                    write(element, out);
                }
            }
            case CompoundTag.ID -> {
                CompoundTag compound = (CompoundTag) tag;
                for (String key : compound.m_128431_()) {
                    Tag element = compound.m_128423_(key);
                    out.writeByte(element.m_7060_());
                    out.writeUTF(key);
                    write(element, out);
                }
                out.writeByte(0);
            }
            case IntArrayTag.ID -> {
                int[] values = ((IntArrayTag) tag).values;
                out.writeInt(values.length);
                for (int value : values) {
                    out.writeInt(value);
                }
            }
            // Types 2, 5, 7 and 12 (short, float, byte array, long array) end here, though
            // Minecraft reads and writes them.
            default -> throw new IOException("Unknown tag type " + tag.m_7060_());
        }
    }

    /**
     * Lists and compounds recurse with no depth limit; Minecraft fails once nesting passes 512.
     */
    private static Tag read(byte type, DataInput in) throws IOException {
        switch (type) {
            case NumericTag.BYTE:
                return new NumericTag(NumericTag.BYTE, in.readByte());
            case NumericTag.INT:
                return new NumericTag(NumericTag.INT, in.readInt());
            case NumericTag.LONG:
                return new NumericTag(NumericTag.LONG, in.readLong());
            case NumericTag.DOUBLE:
                return new NumericTag(NumericTag.DOUBLE, in.readDouble());
            case StringTag.ID:
                return StringTag.m_129297_(in.readUTF());
            case ListTag.ID: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int index = 0; index < size; index++) {
                    list.add(read(elementType, in));
                }
                return list;
            }
            case CompoundTag.ID: {
                CompoundTag compound = new CompoundTag();
                for (byte elementType = in.readByte(); elementType != 0; elementType = in.readByte()) {
                    String key = in.readUTF();
                    compound.m_128365_(key, read(elementType, in));
                }
                return compound;
            }
            case IntArrayTag.ID: {
                int[] values = new int[in.readInt()];
                for (int index = 0; index < values.length; index++) {
                    values[index] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            // Reading likewise fails on those types.
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
