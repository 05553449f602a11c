/*
 * Converts a response Address into the checkout OCAddress model by copying every field one to one;
 * JvmName keeps the Java facade class named AddressKt.
 */
@file:JvmName("AddressKt")

package ai.ixritra.aibooks.accountkt.remote.response

import ai.ixritra.aibooks.checkout.opencart.item.OCAddress

fun Address.toOCAddress(): OCAddress {
    // Starts from an empty OCAddress and sets each property, mapping snake_case names to
    // camelCase, such as address_1 to address1.
    val result = OCAddress()
    result.addressId = address_id
    result.firstname = firstname
    result.lastname = lastname
    result.address1 = address_1
    result.address2 = address_2
    result.city = city
    result.state = state
    result.postcode = postcode
    result.country = country
    result.company = company
    result.telephone = telephone
    result.countryId = country_id
    result.stateId = state_id
    result.isoCode2 = isoCode2
    result.isoCode3 = isoCode3

    return result
}
