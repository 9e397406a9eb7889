// Stand-in for Minecraft's EntityType: a small fixed list of vanilla entity types.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<Player> PLAYER = new EntityType<>("player", true);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", false);
    public static final EntityType<LivingEntity> ZOMBIE = register("zombie", true);
    public static final EntityType<LivingEntity> SKELETON = register("skeleton", true);
    public static final EntityType<LivingEntity> CREEPER = register("creeper", true);
    public static final EntityType<LivingEntity> SPIDER = register("spider", true);
    public static final EntityType<LivingEntity> ENDERMAN = register("enderman", true);
    public static final EntityType<LivingEntity> COW = register("cow", true);
    public static final EntityType<LivingEntity> PIG = register("pig", true);
    public static final EntityType<LivingEntity> SHEEP = register("sheep", true);
    public static final EntityType<LivingEntity> CHICKEN = register("chicken", true);
    public static final EntityType<LivingEntity> WOLF = register("wolf", true);
    public static final EntityType<LivingEntity> VILLAGER = register("villager", true);
    public static final EntityType<LivingEntity> IRON_GOLEM = register("iron_golem", true);
    public static final EntityType<LivingEntity> WITHER = register("wither", true);
    public static final EntityType<Entity> TNT = register("tnt", false);
    public static final EntityType<Entity> FIREBALL = register("fireball", false);
    public static final EntityType<Entity> END_CRYSTAL = register("end_crystal", false);
    public static final EntityType<Entity> ARMOR_STAND = register("armor_stand", false);

    private final String path;
    private final boolean living;

    private EntityType(String path, boolean living) {
        this.path = path;
        this.living = living;
    }

    private static <T extends Entity> EntityType<T> register(String path, boolean living) {
        EntityType<T> type = new EntityType<>(path, living);
        BY_ID.put(path, type);
        return type;
    }

    /** Stand-in extra: the type of a spawnable id ("zombie" or "minecraft:zombie"), or null. */
    public static EntityType<?> byId(String id) {
        return BY_ID.get(id.startsWith("minecraft:") ? id.substring(10) : id);
    }

    /** Stand-in extra: a new entity of this type (a LivingEntity for mobs) at a position. */
    public Entity create(net.minecraft.world.level.Level level, double x, double y, double z) {
        Entity entity = living ? new LivingEntity(this, level) : new Entity(this, level);
        entity.setPos(x, y, z);
        return entity;
    }

    /**
     * English title-case literal here ("iron_golem" gives "Iron Golem"); Minecraft returns a
     * translatable component keyed by the description id.
     */
    public Component getDescription() {
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) {
            name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override
    public String toString() {
        return "entity.minecraft." + path;
    }
}
