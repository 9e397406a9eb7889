package net.drameto;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;

/**
 * Test helper: the stand-in server with two more console verbs: "timer <method>", which runs that
 * method of the mod's AutoSaveTask at once (saveAllInventories, saveAllChunks, cleanupAll), as its
 * timers would after hours, and "click <name> <slot>", a shift-click of that player on a slot of
 * the menu they have open.
 */
public final class TestHost {
    public static void main(String[] args) throws Exception {
        Main.EXTRA_VERBS.put("timer", a -> {
            try {
                Object mod = Class.forName(args[0]).getMethod("getInstance").invoke(null);
                Field field = mod.getClass().getDeclaredField("autoSaveTask");
                field.setAccessible(true);
                Object task = field.get(mod);
                Method method = task.getClass().getDeclaredMethod(a[1]);
                method.setAccessible(true);
                method.invoke(task);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        Main.EXTRA_VERBS.put("click", a -> {
            try {
                Field field = Main.class.getDeclaredField("server");
                field.setAccessible(true);
                ServerPlayer player = ((MinecraftServer) field.get(null)).getPlayerList().getPlayerByName(a[1]);
                player.containerMenu.clicked(Integer.parseInt(a[2]), 0, ClickType.QUICK_MOVE, player);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        Main.main(args);
    }
}
