/*
 * Keeps one AccountService for the whole app, built on a Ktor HttpClient with the OkHttp engine
 * and Gson for JSON bodies. Callers use getCustomer, which wraps an email in a GetCustomerRequest
 * for the prod environment and passes it to the service.
 */
package ai.ixritra.aibooks.accountkt.repository

import ai.ixritra.aibooks.accountkt.remote.AccountService
import ai.ixritra.aibooks.accountkt.remote.AccountServiceImpl
import ai.ixritra.aibooks.accountkt.remote.request.GetCustomerRequest
import ai.ixritra.aibooks.accountkt.remote.response.GetCustomerResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.features.json.GsonSerializer
import io.ktor.client.features.json.JsonFeature

/**
 * The customer's account on the store, through AccountServiceImpl with JSON bodies.
 */
object AccountRepository {
    /**
     * Created when the object is first used and then shared by every caller; the client is not
     * closed here.
     */
    private val service: AccountService = AccountServiceImpl(HttpClient(OkHttp) {
        install(JsonFeature) {
            serializer = GsonSerializer()
        }
    })

    suspend fun getCustomer(email: String): GetCustomerResponse? =
        service.getCustomer(GetCustomerRequest(key = "YOUR_API_KEY", env = "prod", email = email))
}
