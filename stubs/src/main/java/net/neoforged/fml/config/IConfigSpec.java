// Stand-in for FML's IConfigSpec: the type of a config specification (ModConfigSpec implements it).
package net.neoforged.fml.config;

public interface IConfigSpec {
}
