// Stand-in for the Paper server API.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue {
    private final Object value;

    public FixedMetadataValue(Plugin owner, Object value) { this.value = value; }

    public String asString() { return String.valueOf(value); }
}
