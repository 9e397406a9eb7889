// Stand-in for Minecraft's DamageSource: a cause of death (message id) and the entity behind it, if any.
package net.minecraft.world.damagesource;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private static final Map<String, String> MESSAGES = Map.of(
            "fall", "%s hit the ground too hard",
            "lava", "%s tried to swim in lava",
            "inFire", "%s went up in flames",
            "onFire", "%s burned to death",
            "drown", "%s drowned",
            "starve", "%s starved to death",
            "outOfWorld", "%s fell out of the world",
            "explosion", "%s blew up");

    private final String msgId;
    private final Entity entity;

    public DamageSource(String msgId, Entity entity) {
        this.msgId = msgId;
        this.entity = entity;
    }

    public String getMsgId() {
        return msgId;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Gives fixed English literal text here; Minecraft builds a translatable death.attack.<msgId>
     * component, so wording and language differ.
     */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String name = victim.getName().getString();
        if (entity != null) {
            return Component.literal(name + " was slain by " + entity.getName().getString());
        }
        return Component.literal(String.format(MESSAGES.getOrDefault(msgId, "%s died"), name));
    }
}
