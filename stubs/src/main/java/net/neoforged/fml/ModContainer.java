// Stand-in for FML's ModContainer: what the host hands a mod; here it only records the configs the mod registers.
package net.neoforged.fml;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ModContainer {
    private final List<ModConfig> configs = new ArrayList<>();

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /** Stand-in: the configs registered so far, for the host to load. */
    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }
}
