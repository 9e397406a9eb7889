// Stand-in for DataFixerUpper's DynamicOps: names the data format (T) a Codec reads and writes.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
