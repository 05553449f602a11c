/*
 * Sends account requests to the shop server over the supplied Ktor HttpClient and decodes each
 * reply into a response object. Lookups of the customer, countries, regions and addresses post the
 * request object as JSON to api scripts. The user, password and address edits post url-encoded
 * form fields to store/index.php routes, each carrying the key and email. Every call builds its
 * URL by appending a fixed path to baseUrl, and every failure is logged and turned into null, so
 * callers must treat null as an error rather than an empty reply.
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

import android.util.Log

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType

/**
 * Holds no state besides the client, the log tag and the base URL, so the methods need no
 * particular call order.
 */
class AccountServiceImpl constructor(
    private val client: HttpClient
) : AccountService {

    /**
     * Log tag for the messages written by every catch block; only the exception message is logged,
     * not the stack trace.
     */
    private val TAG = "AccountServiceImpl"

    /**
     * The store, at the system property "puppibook.shop.url" (default https://shop.example/).
     */
    private val baseUrl = System.getProperty("puppibook.shop.url", "https://shop.example/")

    /**
     * Returns the decoded customer, or null when building the request, the HTTP exchange or
     * decoding the reply throws.
     */
    override suspend fun getCustomer(request: GetCustomerRequest): GetCustomerResponse? =
        try {
            client.post<GetCustomerResponse> {
                url("${baseUrl}api/get-customer.php")
                // The JSON content type is set so the request object assigned to body is sent as
                // JSON; getCountries, getRegions and getAddresses follow the same pattern.
                contentType(ContentType.Application.Json)
                body = request
            }
        } catch (e: Exception) {
            Log.i(TAG, "getCustomer: error = ${e.message}")
            // The exception is not rethrown, so null is the only failure signal the caller gets.
            null
        }

    /**
     * Same shape as getCustomer, aimed at the country script.
     */
    override suspend fun getCountries(request: GetCountriesRequest) : GetCountriesResponse? {
        return try {
            client.post<GetCountriesResponse> {
                url("${baseUrl}api/get-country.php")
                contentType(ContentType.Application.Json)
                body = request
            }
        } catch (e: Exception) {
            Log.i(TAG, "getCountries: error = ${e.message}")
            null
        }
    }

    /**
     * Region lists come from their own script; a null result covers both a failed call and an
     * unreadable reply.
     */
    override suspend fun getRegions(request: GetRegionsRequest): GetRegionsResponse? {
        return try {
            client.post<GetRegionsResponse> {
                url("${baseUrl}api/get-region.php")
                contentType(ContentType.Application.Json)
                body = request
            }
        } catch (e: Exception) {
            Log.i(TAG, "getRegions: error = ${e.message}")
            null
        }
    }

    override suspend fun updateUser(
        key: String,
        email: String,
        firstName: String,
        lastName: String,
        telephone: String
    ): GetCustomerResponse? {
        return try {
            // No content type is set here because FormDataContent sends its fields url-encoded
            // with its own content type.
            client.post<GetCustomerResponse> {
                url("${baseUrl}store/index.php?route=account/edit")
                body =
                    FormDataContent(
                        Parameters.build {
                            // key and email go with every form edit alongside the changed fields;
                            // the field names are the store's own spelling, such as firstname in
                            // lower case.
                            append("key", key)
                            append("email", email)
                            append("firstname", firstName)
                            append("lastname", lastName)
                            append("telephone", telephone)
                        }
                    )
            }
        } catch (e: Exception) {
            Log.i(TAG, "updateUser: error = ${e.message}")
            null
        }
    }

    override suspend fun changePassword(
        key: String,
        email: String,
        password: String,
        confirm: String
    ): GetCustomerResponse? {
        return try {
            client.post<GetCustomerResponse> {
                // password and confirm are forwarded exactly as given; this method does not
                // compare them.
                url("${baseUrl}store/index.php?route=account/password")
                body =
                    FormDataContent(
                        Parameters.build {
                            append("key", key)
                            append("email", email)
                            append("password", password)
                            append("confirm", confirm)
                        }
                    )
            }
        } catch (e: Exception) {
            Log.i(TAG, "changePassword: error = ${e.message}")
            null
        }
    }

    /**
     * Posts the JSON request and returns the decoded address response, or null on any exception.
     */
    override suspend fun getAddresses(request: GetAddressRequest): GetAddressResponse? {
        return try {
            client.post<GetAddressResponse> {
                url("${baseUrl}api/get-address.php")
                contentType(ContentType.Application.Json)
                body = request
            }
        } catch (e: Exception) {
            Log.i(TAG, "getAddresses: error = ${e.message}")
            null
        }
    }

    override suspend fun addNewAddress(key: String, email: String, firstName: String, lastName: String, address1: String, address2: String, postcode: String, city: String, countryId: Int, regionId: Int, phoneNumber: String): GetAddressResponse? {
        return try {
            client.post<GetAddressResponse> {
                url("${baseUrl}store/index.php?route=account/address/add")
                body =
                    FormDataContent(
                        Parameters.build {
                            append("key", key)
                            append("email", email)
                            append("firstname", firstName)
                            append("lastname", lastName)
                            append("address_1", address1)
                            append("address_2", address2)
                            append("postcode", postcode)
                            append("city", city)
                            // Form fields carry text, so the Int id is turned into a string:
                            // country 81 is sent as "81".
                            append("country_id", countryId.toString())
                            // A negative region id means no region was chosen
                            if (regionId > -1) {
                                // With regionId 0 the field is still sent as "0"; only values of
                                // -1 and below leave zone_id out.
                                append("zone_id", regionId.toString())
                            }
                            // The phone number travels in an address custom field rather than a
                            // plain telephone field.
                            append("custom_field[address][1]", phoneNumber)
                        }
                    )
            }
        } catch (e: Exception) {
            Log.i(TAG, "addNewAddress: error = ${e.message}")
            null
        }
    }

    /**
     * Sends the same fields as addNewAddress plus address_id, which picks the stored address to
     * change, to the edit route.
     */
    override suspend fun editAddress(key: String, addressId: Int, email: String, firstName: String, lastName: String, address1: String, address2: String, postcode: String, city: String, countryId: Int, regionId: Int, phoneNumber: String): GetAddressResponse? {
        return try {
            client.post<GetAddressResponse> {
                url("${baseUrl}store/index.php?route=account/address/edit")
                body =
                    FormDataContent(
                        Parameters.build {
                            append("address_id", addressId.toString())
                            append("key", key)
                            append("email", email)
                            append("firstname", firstName)
                            append("lastname", lastName)
                            append("address_1", address1)
                            append("address_2", address2)
                            append("postcode", postcode)
                            append("city", city)
                            append("country_id", countryId.toString())
                            // A negative region id means no region was chosen
                            if (regionId > -1) {
                                // Same rule as in addNewAddress: zone_id is only present for a
                                // region id of zero or more.
                                append("zone_id", regionId.toString())
                            }
                            append("custom_field[address][1]", phoneNumber)
                        }
                    )
            }
        } catch (e: Exception) {
            // As in every other method, the failure is logged with the method name and yields
            // null.
            Log.i(TAG, "editAddress: error = ${e.message}")
            null
        }
    }
}
