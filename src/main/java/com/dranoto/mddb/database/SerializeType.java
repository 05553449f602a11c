package com.dranoto.mddb.database;

/**
 * Choices for Column.serializeType, where NONE is the default.
 */
public enum SerializeType {
    NONE, JSON
}
