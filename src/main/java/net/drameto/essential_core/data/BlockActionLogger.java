/*
 * Declares a class with no fields or methods, so it holds no behavior.
 */
package net.drameto.essential_core.data;

public class BlockActionLogger {
}
