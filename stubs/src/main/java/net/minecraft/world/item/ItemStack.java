// Stand-in for Minecraft's ItemStack: an item and a count, saved as {id:"minecraft:stone", count:N}.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    private static final Item AIR = BuiltInRegistries.ITEM.byId("minecraft:air");
    public static final ItemStack EMPTY = new ItemStack(AIR, 0);

    /** Reads and writes the same compound as parseOptional/saveOptional (for NbtOps/RegistryOps over Tag). */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            // Accepts only a CompoundTag and ignores the ops; Minecraft's codec decodes from any
            // DynamicOps format.
            return input instanceof CompoundTag tag ? DataResult.success(parseOptional(RegistryAccess.EMPTY, tag))
                    : DataResult.error("Not a compound tag: " + input);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            // The result is always a Tag cast to T, whatever the ops; Minecraft's codec writes in
            // the ops' own format.
            return DataResult.success((T) stack.saveOptional(RegistryAccess.EMPTY));
        }
    };

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item == null ? AIR : item;
        this.count = count;
    }

    public boolean isEmpty() { return item == AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }

    public String getDescriptionId() { return getItem().getDescriptionId(); }

    /** "[Stone]". */
    public Component getDisplayName() { return Component.literal("[" + getItem().getDescription().getString() + "]"); }

    /** {id:"minecraft:stone", count:N}, or an empty compound for an empty stack. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (!isEmpty()) {
            tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
            tag.putInt("count", count);
        }
        return tag;
    }

    /** The stack saved by saveOptional (other keys ignored); EMPTY for an unknown id or a count below 1. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        Item item = BuiltInRegistries.ITEM.byId(tag.getString("id"));
        if (item == null) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
