/*
 * Declares suspend calls that read the customer, countries, regions and addresses, and calls that
 * update the customer, the password and addresses. The reading calls take a request object, while
 * the writing calls take flat parameters that start with the key and the customer's email.
 * Updating the user and changing the password both return GetCustomerResponse. Adding and editing
 * an address return GetAddressResponse, the same type that getAddresses returns.
 */
package ai.ixritra.aibooks.accountkt.remote

import ai.ixritra.aibooks.accountkt.remote.request.GetAddressRequest
import ai.ixritra.aibooks.accountkt.remote.request.GetCountriesRequest
import ai.ixritra.aibooks.accountkt.remote.request.GetCustomerRequest
import ai.ixritra.aibooks.accountkt.remote.request.GetRegionsRequest
import ai.ixritra.aibooks.accountkt.remote.response.GetAddressResponse
import ai.ixritra.aibooks.accountkt.remote.response.GetCountriesResponse
import ai.ixritra.aibooks.accountkt.remote.response.GetCustomerResponse
import ai.ixritra.aibooks.accountkt.remote.response.GetRegionsResponse

/**
 * The store's account calls. Each returns null when the call fails.
 */
interface AccountService {
    /**
     * Must be called from a coroutine. Because any failure gives null, a caller cannot tell a
     * network error apart from a rejected request.
     */
    suspend fun getCustomer(request: GetCustomerRequest): GetCustomerResponse?

    suspend fun getCountries(request: GetCountriesRequest): GetCountriesResponse?

    suspend fun getRegions(request: GetRegionsRequest): GetRegionsResponse?

    suspend fun updateUser(key: String, email: String, firstName: String, lastName: String, telephone: String): GetCustomerResponse?

    suspend fun changePassword(key: String, email: String, password: String, confirm: String): GetCustomerResponse?

    suspend fun getAddresses(request: GetAddressRequest): GetAddressResponse?

    suspend fun addNewAddress(key: String, email: String, firstName: String, lastName: String, address1: String, address2: String, postcode: String, city: String, countryId: Int, regionId: Int, phoneNumber: String): GetAddressResponse?

    suspend fun editAddress(key: String, addressId: Int, email: String, firstName: String, lastName: String, address1: String, address2: String, postcode: String, city: String, countryId: Int, regionId: Int, phoneNumber: String): GetAddressResponse?
}
