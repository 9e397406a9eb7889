// Stand-in for Minecraft's ClickType: how a player clicked a slot of a menu.
package net.minecraft.world.inventory;

public enum ClickType { QUICK_MOVE }
