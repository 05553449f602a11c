/*
 * Implementations build and return an object from a parsed Node.
 */
package com.dranoto.common.xml;

public interface Parsable {
    public Parsable parse(Node node);

}
