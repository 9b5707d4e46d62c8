// Stand-in for GalveDor-Core, the plugin that loads addons.
package de.galvedor.api;

public abstract class AwdAddon {
    private AddonContext context;

    /** The core hands in its context before it calls onEnable. */
    public final void setContext(AddonContext context) { this.context = context; }

    protected final AddonContext ctx() { return context; }

    public abstract void onEnable();
}
