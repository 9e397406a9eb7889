// Stand-in for Minecraft's ResourceLocation [nc]: a "namespace:path" id (namespace defaults to minecraft).
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The id, or null when it is not a valid "namespace:path" or "path". */
    public static ResourceLocation tryParse(String id) {
        String[] parts = split(id);
        return parts == null ? null : new ResourceLocation(parts[0], parts[1]);
    }

    /** {namespace, path} of a valid id, else null; shared with Identifier and ResourceKey. */
    static String[] split(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        String namespace = colon <= 0 ? "minecraft" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new String[] {namespace, path} : null;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && toString().equals(r.toString()); }

    @Override public int hashCode() { return toString().hashCode(); }
}
