// Stand-in for Minecraft's dedicated server main class: loads one mod, then plays the host from console verbs on standard input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class Main {
    private static final Object OUT = new Object();
    private static final Map<String, String> USAGE = new LinkedHashMap<>();
    /** Lower-case names of the operators (level 4); touched on the server thread only. */
    private static final Set<String> OPS = new HashSet<>();
    /** Verbs whose second word is not an online player. */
    private static final Set<String> NO_PLAYER = Set.of("join", "op", "deop", "setblock", "explode");
    private static MinecraftServer server;
    /** Verbs added by whoever embeds this host (the tests add one that fires the mod's timers). */
    public static final Map<String, java.util.function.Consumer<String[]>> EXTRA_VERBS = new java.util.HashMap<>();

    static {
        for (String usage : new String[] {
                "as <name> /<command>", "suggest <name> /<partial>", "join <name> [<x> <y> <z> [<dim>]]", "leave <name>",
                "op <name>", "deop <name>", "tp <name> <x> <y> <z> [<dim>]", "gamemode <name> <mode>",
                "setblock <x> <y> <z> <block> [<dim>]", "break <name> <x> <y> <z>", "place <name> <x> <y> <z> <block>",
                "use <name> <x> <y> <z>", "interact <name> <player-or-entity-type>", "kill <name> <entity-type>",
                "die <name> [<cause>]", "respawn <name>", "explode <x> <y> <z> [<radius> [<entity-type>]]",
                "give <name> <item> [<count>]", "ender <name> <item> [<count>]", "clear <name>", "drop <name> <item> [<count>]",
                "pickup <name> <item> [<count> [<age>]]", "open <name> chest|furnace|dispenser|hopper|shulker|enderchest",
                "close <name>", "chat <name> <message>", "wait <seconds>", "stop"}) {
            USAGE.put(usage.split(" ")[0], usage);
        }
    }

    /** A console input the host refuses; printed as "[Server] <message>". */
    private static class ConsoleError extends RuntimeException {
        ConsoleError(String message) {
            super(message);
        }
    }

    /** Prints one line (or a multi-line text as is) on standard output and flushes it. */
    public static void print(String text) {
        synchronized (OUT) {
            System.out.println(text);
            System.out.flush();
        }
    }

    /** A component's own text, then " {click: <command>}" if it has a click event, then its siblings. */
    public static String render(Component component) {
        StringBuilder text = new StringBuilder(component.getContents());
        ClickEvent click = component.getStyle() != null ? component.getStyle().getClickEvent() : null;
        if (click != null) {
            text.append(" {click: ").append(click.getValue()).append('}');
        }
        for (Component sibling : component.getSiblings()) {
            text.append(render(sibling));
        }
        return text.toString();
    }

    /**
     * Takes only the name of the mod entry class. Minecraft's server Main instead takes launch
     * options and reads server.properties and the EULA before it starts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: net.minecraft.server.Main <mod entry class>");
            return;
        }
        Class<?> modClass = Class.forName(args[0]);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer() { };
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        modBus.post(new FMLCommonSetupEvent());
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) {
                ((ModConfigSpec) config.getSpec()).load(Path.of("config", config.getFileName()));
            }
        }

        server = new MinecraftServer(Path.of("world"));
        server.start();
        server.runAndWait(() -> {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String raw;
        while ((raw = in.readLine()) != null) {
            // suggest keeps a trailing space: "/ecore " asks for the next word
            String line = raw.startsWith("suggest ") ? raw.replace("\r", "") : raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            guarded(line, () -> {
                if (line.split("\\s+")[0].equals("wait")) {
                    waitFor(line.split("\\s+"));
                } else {
                    server.runAndWait(() -> handle(line));
                }
            });
        }
        guarded("stop", () -> server.runAndWait(() -> {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.getPlayerList().getPlayers().forEach(Main::savePlayerData);
        }));
        server.stop();
    }

    private static void guarded(String line, Runnable verb) {
        try {
            verb.run();
        } catch (ConsoleError e) {
            print("[Server] " + e.getMessage());
        } catch (NumberFormatException e) {
            print("[Server] not a number in: " + line);
        } catch (Throwable t) {
            print("[Server] error: " + t);
        }
    }

    private static void waitFor(String[] a) {
        checkArgs(a);
        double seconds = Double.parseDouble(a[1]);
        if (seconds < 0) {
            throw new ConsoleError("usage: " + USAGE.get("wait"));
        }
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs one console verb on the server thread. */
    private static void handle(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.substring(1));
            return;
        }
        String[] a = line.trim().split("\\s+");
        if (EXTRA_VERBS.containsKey(a[0])) {
            EXTRA_VERBS.get(a[0]).accept(a);
            return;
        }
        checkArgs(a);
        ServerPlayer player = NO_PLAYER.contains(a[0]) ? null : player(a[1]);
        switch (a[0]) {
            case "as" -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest(line, 2));
            case "suggest" -> suggest(player, rest(line, 2));
            case "join" -> join(a);
            case "leave" -> leave(player);
            case "op", "deop" -> {
                boolean op = a[0].equals("op");
                if (op) {
                    OPS.add(a[1].toLowerCase(Locale.ROOT));
                } else {
                    OPS.remove(a[1].toLowerCase(Locale.ROOT));
                }
                ServerPlayer online = server.getPlayerList().getPlayerByName(a[1]);
                if (online != null) {
                    online.setPermissionLevel(op ? 4 : 0);
                }
            }
            case "tp" -> {
                ServerLevel from = player.level();
                ServerLevel to = a.length > 5 ? level(a[5]) : from;
                player.teleportTo(to, num(a[2]), num(a[3]), num(a[4]));
                if (to != from) {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.dimension(), to.dimension()));
                }
            }
            case "gamemode" -> {
                GameType mode = GameType.byName(a[2]);
                if (mode == null) {
                    throw new ConsoleError("unknown game mode: " + a[2]);
                }
                if (mode != player.getGameMode()) {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(player, player.getGameMode(), mode));
                    player.setGameMode(mode);
                }
            }
            case "setblock" -> setBlock(a.length > 5 ? level(a[5]) : server.overworld(), pos(a, 1), block(a[4]).defaultBlockState());
            case "break" -> {
                ServerLevel level = player.level();
                BlockPos pos = pos(a, 2);
                BlockState state = level.getBlockState(pos);
                if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()
                        && !NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
            case "place" -> {
                BlockPos pos = pos(a, 2);
                BlockState state = block(a[5]).defaultBlockState();
                setBlock(player.level(), pos, state);
                NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player.level(), pos, state, player));
            }
            case "use" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos(a, 2)));
            case "interact" -> {
                Entity target = server.getPlayerList().getPlayerByName(a[2]);
                if (target == null) {
                    EntityType<?> type = EntityType.byId(a[2]);
                    if (type == null) {
                        throw new ConsoleError("unknown player or entity type: " + a[2]);
                    }
                    target = besideOf(player, type);
                }
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
            }
            case "kill" -> {
                if (!(besideOf(player, entityType(a[2])) instanceof LivingEntity victim)) {
                    throw new ConsoleError("not a living entity type: " + a[2]);
                }
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource("player", player)));
                victim.setHealth(0);
            }
            case "die" -> {
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, new DamageSource(a.length > 2 ? a[2] : "generic", null)));
                player.setHealth(0);
            }
            case "respawn" -> {
                player.setHealth(player.getMaxHealth());
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(5.0F);
                // The same player object is kept and moved to 0, 64, 0 in the overworld. Minecraft
                // builds a new ServerPlayer and places it at the respawn point or the world spawn.
                player.teleportTo(server.overworld(), 0, 64, 0);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
            }
            case "explode" -> explode(a);
            case "give", "ender" -> {
                Container target = a[0].equals("give") ? player.getInventory() : player.getEnderChestInventory();
                fill(target, a[0].equals("give") ? Inventory.INVENTORY_SIZE : target.getContainerSize(), item(a[2]), count(a, 3));
            }
            case "clear" -> player.getInventory().clearContent();
            case "drop" -> {
                ItemEntity entity = new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), new ItemStack(item(a[2]), count(a, 3)));
                entity.setThrower(player);
                NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, player.level()));
            }
            case "pickup" -> {
                Item item = item(a[2]);
                int count = count(a, 3);
                ItemEntity entity = new ItemEntity(player.level(), player.getX() + 1, player.getY(), player.getZ(), new ItemStack(item, count));
                entity.setAge(a.length > 4 ? Integer.parseInt(a[4]) : 40);
                NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, entity));
                ItemStack original = entity.getItem().copy();
                // fill only uses empty slots, while Minecraft's pickup first merges into matching
                // stacks. So here a partly filled stack of the same item does not take more, and
                // items can be left over that Minecraft would have placed.
                entity.getItem().setCount(fill(player.getInventory(), Inventory.INVENTORY_SIZE, item, count));
                if (entity.getItem().getCount() < count) {
                    NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, entity, original));
                }
            }
            case "open" -> open(player, a[2]);
            case "close" -> player.closeContainer();
            case "chat" -> {
                String message = rest(line, 2);
                NeoForge.EVENT_BUS.post(new ServerChatEvent(player, message, Component.literal(message)));
            }
            default -> throw new ConsoleError("unknown verb: " + a[0]);
        }
    }

    private static void checkArgs(String[] a) {
        String usage = USAGE.get(a[0]);
        if (usage == null) {
            throw new ConsoleError("unknown verb: " + a[0]);
        }
        int needed = 0;
        for (String word : usage.split(" ")) {
            if (word.startsWith("[")) {
                break;
            }
            needed++;
        }
        if (a.length < needed) {
            throw new ConsoleError("usage: " + usage);
        }
    }

    /** The rest of the line after its first n words. */
    private static String rest(String line, int n) {
        String[] parts = line.stripLeading().split("\\s+", n + 1);
        if (parts.length <= n) {
            throw new ConsoleError("usage: " + USAGE.get(parts[0]));
        }
        return parts[n];
    }

    private static ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new ConsoleError("no such player online: " + name);
        }
        return player;
    }

    private static ServerLevel level(String id) {
        ServerLevel level = server.getLevel(id);
        if (level == null) {
            throw new ConsoleError("unknown dimension: " + id);
        }
        return level;
    }

    private static Block block(String id) {
        Block block = BuiltInRegistries.BLOCK.byId(id);
        if (block == null) {
            throw new ConsoleError("unknown block: " + id);
        }
        return block;
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.byId(id);
        if (item == null || new ItemStack(item).isEmpty()) {
            throw new ConsoleError("unknown item: " + id);
        }
        return item;
    }

    private static EntityType<?> entityType(String id) {
        EntityType<?> type = EntityType.byId(id);
        if (type == null) {
            throw new ConsoleError("unknown entity type: " + id);
        }
        return type;
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static int count(String[] a, int index) {
        int count = a.length > index ? Integer.parseInt(a[index]) : 1;
        if (count < 1) {
            throw new ConsoleError("count must be at least 1: " + count);
        }
        return count;
    }

    /** A new entity of that type one block east of the player. */
    private static Entity besideOf(ServerPlayer player, EntityType<?> type) {
        return type.create(player.level(), player.getX() + 1, player.getY(), player.getZ());
    }

    private static void setBlock(Level level, BlockPos pos, BlockState state) {
        if (!level.setBlock(pos, state, 3)) {
            throw new ConsoleError("outside the build height (" + level.getMinY() + ".." + level.getMaxY() + "): y " + pos.getY());
        }
    }

    /**
     * Puts the items into the first free slots below the limit, a full stack at most per slot; no
     * merging. Returns the count that found no free slot.
     */
    private static int fill(Container container, int slots, Item item, int count) {
        int max = new ItemStack(item).getMaxStackSize();
        for (int i = 0; i < slots && count > 0; i++) {
            if (container.getItem(i).isEmpty()) {
                int n = Math.min(count, max);
                container.setItem(i, new ItemStack(item, n));
                count -= n;
            }
        }
        if (count > 0) {
            print("[Server] no free slot for " + count + "x " + BuiltInRegistries.ITEM.getKey(item));
        }
        return count;
    }

    private static void suggest(ServerPlayer player, String partial) {
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        String input = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> texts = new ArrayList<>();
        for (Suggestion suggestion : dispatcher.getCompletionSuggestions(dispatcher.parse(input, player.createCommandSourceStack())).join().getList()) {
            texts.add(suggestion.getText());
        }
        print("[" + player.getGameProfile().getName() + "] suggestions: " + (texts.isEmpty() ? "(none)" : String.join(", ", texts)));
    }

    private static void join(String[] a) {
        String name = a[1];
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new ConsoleError(name + " is already online");
        }
        if (a.length != 2 && a.length != 5 && a.length != 6) {
            throw new ConsoleError("usage: " + USAGE.get("join"));
        }
        ServerLevel level = a.length > 5 ? level(a[5]) : server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (a.length >= 5) {
            player.setPos(num(a[2]), num(a[3]), num(a[4]));
        } else {
            // Without coordinates the player starts at 0, 64, 0 in the overworld, not at the world
            // spawn as in Minecraft.
            player.setPos(0, 64, 0);
        }
        // Operators are held only in the in-memory OPS set, so they last only until the process
        // ends. Minecraft keeps them in ops.json.
        player.setPermissionLevel(OPS.contains(name.toLowerCase(Locale.ROOT)) ? 4 : 0);
        loadPlayerData(player);
        server.getProfileCache().add(profile);
        server.getPlayerList().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private static void leave(ServerPlayer player) {
        try {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            savePlayerData(player);
        } finally {
            server.getPlayerList().remove(player);
        }
    }

    private static void explode(String[] a) {
        ServerLevel level = server.overworld();
        double x = num(a[1]), y = num(a[2]), z = num(a[3]);
        float radius = a.length > 4 ? Float.parseFloat(a[4]) : 3.0F;
        Entity source = a.length > 5 ? entityType(a[5]).create(level, x, y, z) : null;
        List<BlockPos> affected = new ArrayList<>();
        // The only candidates are the positions that level.getSetBlocks() returns inside the
        // sphere of the given radius. There is no ray casting and no blast resistance, unlike
        // Minecraft's explosions.
        for (BlockPos pos : level.getSetBlocks()) {
            double dx = pos.getX() - x, dy = pos.getY() - y, dz = pos.getZ() - z;
            if (dx * dx + dy * dy + dz * dz <= radius * radius) {
                affected.add(pos);
            }
        }
        affected.sort(Comparator.comparingInt(BlockPos::getX).thenComparingInt(BlockPos::getY).thenComparingInt(BlockPos::getZ));
        ExplosionEvent.Detonate event = new ExplosionEvent.Detonate(level, new Explosion(source), affected);
        NeoForge.EVENT_BUS.post(event);
        for (BlockPos pos : event.getAffectedBlocks()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private static void open(ServerPlayer player, String kind) {
        int id = player.nextContainerId();
        Inventory inventory = player.getInventory();
        AbstractContainerMenu menu = switch (kind) {
            case "chest" -> ChestMenu.threeRows(id, inventory, new SimpleContainer(27));
            case "furnace" -> new FurnaceMenu(id, inventory);
            case "dispenser" -> new DispenserMenu(id, inventory);
            case "hopper" -> new HopperMenu(id, inventory);
            case "shulker" -> new ShulkerBoxMenu(id, inventory);
            case "enderchest" -> ChestMenu.threeRows(id, inventory, player.getEnderChestInventory());
            default -> throw new ConsoleError("usage: " + USAGE.get("open"));
        };
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        player.openContainer(menu);
    }

    private static Path dataFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
    }

    private static void savePlayerData(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        // Only the two item lists are saved. Minecraft's player file also holds position, health
        // and the rest of the player's state, none of which survives leave and join here.
        tag.put("Inventory", saveItems(player, player.getInventory()));
        tag.put("EnderItems", saveItems(player, player.getEnderChestInventory()));
        Path file = dataFile(player);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                NbtIo.writeCompressed(tag, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ListTag saveItems(ServerPlayer player, Container container) {
        ListTag list = new ListTag();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag item = (CompoundTag) stack.saveOptional(player.registryAccess());
                item.putByte("Slot", (byte) i);
                list.add(item);
            }
        }
        return list;
    }

    private static void loadPlayerData(ServerPlayer player) {
        Path file = dataFile(player);
        if (!Files.exists(file)) {
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            loadItems(player, tag.getList("Inventory", 10), player.getInventory());
            loadItems(player, tag.getList("EnderItems", 10), player.getEnderChestInventory());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void loadItems(ServerPlayer player, ListTag list, Container container) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.getCompound(i);
            int slot = item.getByte("Slot") & 255;
            if (slot < container.getContainerSize()) {
                container.setItem(slot, ItemStack.parseOptional(player.registryAccess(), item));
            }
        }
    }
}
