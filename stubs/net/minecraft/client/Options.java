// Stand-in for Minecraft client: the options the mod reads; fields declared here for reflection.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public boolean fancyGraphics = true;
    public boolean fabulousGraphics;
    public KeyMapping keyAttack = new KeyMapping("key.attack", -100, "key.categories.gameplay");
}
