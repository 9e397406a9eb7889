package net.drameto;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.Main;

/**
 * Test helper: the stand-in server with one more console verb, "timer <method>", which runs that
 * method of the mod's AutoSaveTask at once (saveAllInventories, saveAllChunks, cleanupAll), as its
 * timers would after hours.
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
        Main.main(args);
    }
}
