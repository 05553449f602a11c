/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.dranoto.v3.collection;

public class CollectionStore {
}
