// Stand-in for Minecraft's CompoundTag: named tags, with the old value getters [nc] and the ...Or/...OrEmpty ones [ec].
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, whereas Minecraft's CompoundTag is backed by a HashMap, so
     * the iteration order can differ there.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }
    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    // Numeric getters read any numeric tag; a missing or non-numeric entry gives the default.
    private Number number(String key) { return tags.get(key) instanceof NumericTag n ? n.box() : null; }

    public byte getByte(String key) { return getByteOr(key, (byte) 0); }
    public byte getByteOr(String key, byte def) { Number n = number(key); return n == null ? def : n.byteValue(); }
    public int getInt(String key) { return getIntOr(key, 0); }
    public int getIntOr(String key, int def) { Number n = number(key); return n == null ? def : n.intValue(); }
    public long getLong(String key) { return getLongOr(key, 0L); }
    public long getLongOr(String key, long def) { Number n = number(key); return n == null ? def : n.longValue(); }
    public float getFloat(String key) { return getFloatOr(key, 0f); }
    public float getFloatOr(String key, float def) { Number n = number(key); return n == null ? def : n.floatValue(); }
    public double getDouble(String key) { return getDoubleOr(key, 0d); }
    public double getDoubleOr(String key, double def) { Number n = number(key); return n == null ? def : n.doubleValue(); }

    public String getString(String key) { return getStringOr(key, ""); }
    public String getStringOr(String key, String def) { return tags.get(key) instanceof StringTag s ? s.value() : def; }

    /** The compound under key, or a new empty one (not stored). */
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key); }

    /** The list under key if its elements are of that type id (or it is empty), else a new empty list. */
    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type) ? l : new ListTag();
    }
    public ListTag getListOrEmpty(String key) { return tags.get(key) instanceof ListTag l ? l : new ListTag(); }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "")
                .append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(v));
        return sb.append('}').toString();
    }
}
