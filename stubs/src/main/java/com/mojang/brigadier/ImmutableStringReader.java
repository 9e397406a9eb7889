// Stand-in for Brigadier's ImmutableStringReader: read-only view of a command being parsed.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
