// Stand-in for the Paper server API.
package org.bukkit;

import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;

/** A flat world: every column is topped by the same block at the same height. */
public final class World {
    private final String name;
    private final Material top;
    private final int surface;

    public World(String name, Material top, int surface) {
        this.name = name;
        this.top = top;
        this.surface = surface;
    }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getHighestBlockYAt(int x, int z) { return surface; }
    public Block getBlockAt(int x, int y, int z) { return new Block(y > surface ? Material.AIR : top); }

    /** A flat world has nothing to load, so the chunk is there at once. */
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz) { return CompletableFuture.completedFuture(new Chunk()); }
}
