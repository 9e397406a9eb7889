// Stand-in for FML's FMLCommonSetupEvent: posted once on the mod bus after the mod is constructed.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
