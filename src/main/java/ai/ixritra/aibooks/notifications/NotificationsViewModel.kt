/*
 * Runs the store look-ups that notification tap actions need, each as an asynchronous Retrofit
 * call that reports its result through a lambda the caller supplies. Both methods set loadingData
 * before enqueueing and clear it in both callback paths, so a Compose screen can show progress
 * while the call runs. Failures are only logged, and the lambda is not called then, nor when the
 * reply has no match. The two methods share the one flag, so when calls overlap the first to
 * finish clears it.
 */
package ai.ixritra.aibooks.notifications

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2
import ai.ixritra.aibooks.checkout.opencart.item.OrderListOrder
import ai.ixritra.aibooks.checkout.opencart.request.GetDefaultProductRequest
import ai.ixritra.aibooks.checkout.opencart.request.GetOrderListRequest
import ai.ixritra.aibooks.checkout.opencart.response.GetDefaultProductResponse
import ai.ixritra.aibooks.checkout.opencart.response.GetOrderListResponse
import ai.ixritra.aibooks.util.LocaleUtils
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Store look-ups behind the notification tap actions. loadingData is true while one runs.
 */
class NotificationsViewModel : ViewModel() {
    private val TAG = "NotificationsViewModel"

    /**
     * Backed by Compose snapshot state, so a composable that reads it recomposes when it changes.
     * Only this class writes it.
     */
    var loadingData by mutableStateOf(false)
        private set

    /**
     * Calls onOrder with the customer's order of this book when it is paid and its files are not
     * yet sent: a book status below 100 other than 2.
     */
    fun checkOrderList(email: String, bookId: String, onOrder: (OrderListOrder) -> Unit) {
        val request = GetOrderListRequest()
        request.setKey("YOUR_API_KEY")
        request.setEmail(email)
        loadingData = true
        // On Android, Retrofit delivers these callbacks on the main thread, which is where the
        // Compose state and onOrder are touched.
        OpenCartManagerV2.getInstance().getOpenCartInterface().getOrderList(request)
            .enqueue(object : Callback<GetOrderListResponse> {
                override fun onResponse(call: Call<GetOrderListResponse>, response: Response<GetOrderListResponse>) {
                    loadingData = false
                    // Takes the first order whose bookId matches. A null body or a null orders
                    // list gives null, and nothing is called.
                    val order = response.body()?.orders?.firstOrNull { it.bookId == bookId }
                    // Example: statuses 1 and 50 pass, while 2 and 100 do not.
                    if (order != null && order.bookStatusCode < 100 && order.bookStatusCode != 2) {
                        onOrder(order)
                    }
                }

                override fun onFailure(call: Call<GetOrderListResponse>, t: Throwable) {
                    // Cleared here too, so a failed call does not leave the loading state on.
                    loadingData = false
                    Log.i(TAG, "checkOrderList: error = ${t.message}")
                }
            })
    }

    /**
     * Calls onSku with the SKU of the market's default product.
     */
    fun getDefaultProduct(marketId: Int, onSku: (String) -> Unit) {
        loadingData = true
        OpenCartManagerV2.getInstance().getOpenCartInterface()
            .getDefaultProduct(GetDefaultProductRequest("YOUR_API_KEY", marketId, LocaleUtils.getLanguage()))
            .enqueue(object : Callback<GetDefaultProductResponse> {
                override fun onResponse(call: Call<GetDefaultProductResponse>, response: Response<GetDefaultProductResponse>) {
                    loadingData = false
                    // A missing body or a null sku leaves onSku uncalled.
                    response.body()?.sku?.let(onSku)
                }

                override fun onFailure(call: Call<GetDefaultProductResponse>, t: Throwable) {
                    // Only logged; the caller's lambda never runs on failure.
                    loadingData = false
                    Log.i(TAG, "getDefaultProduct: error = ${t.message}")
                }
            })
    }
}
