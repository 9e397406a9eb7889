// Stand-in for Minecraft's Identifier [ec] (the later name of ResourceLocation): a "namespace:path" id.
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The id, or null when it is not a valid "namespace:path" or "path". */
    public static Identifier tryParse(String id) {
        String[] parts = ResourceLocation.split(id);
        return parts == null ? null : new Identifier(parts[0], parts[1]);
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) { return o instanceof Identifier r && toString().equals(r.toString()); }

    @Override public int hashCode() { return toString().hashCode(); }
}
