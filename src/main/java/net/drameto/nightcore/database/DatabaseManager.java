/*
 * Empty deprecated placeholder class with no fields or methods.
 */
package net.drameto.nightcore.database;

@Deprecated
public class DatabaseManager {}
