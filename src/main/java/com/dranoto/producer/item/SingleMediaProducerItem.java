/*
 * Declares an empty type with no fields or methods.
 */
package com.dranoto.producer.item;

@Deprecated
public class SingleMediaProducerItem {
}
