// Stand-in for the Paper server API.
package org.bukkit;

public enum Material { AIR, GRASS_BLOCK, WATER, LAVA, MAGMA_BLOCK, CACTUS, FIRE }
