// Stand-in for Minecraft's Permission: here, a permission that needs a command level (op level).
package net.minecraft.server.permissions;

public interface Permission {
    int level();
}
