/*
 * Drives the refer-a-friend screen. loadData stores the user and market, then loadCustomer fetches
 * the customer record by email inside viewModelScope. The response goes to updateReferralInfo,
 * which writes the referral id and messages into referralState and starts an asynchronous Firebase
 * Dynamic Links request. When that request succeeds, onCodeRetrieved adds the short link and turns
 * copying on. Without a user, no fetch happens and the state keeps its defaults.
 */
package ai.ixritra.aibooks.screen.referafriendkt

import ai.ixritra.aibooks.accountkt.remote.response.App
import ai.ixritra.aibooks.accountkt.remote.response.GetCustomerResponse
import ai.ixritra.aibooks.accountkt.repository.AccountRepository
import ai.ixritra.aibooks.checkout.opencart.item.Market
import ai.dalridex.ixritra.opencart.item.User
import ai.dalridex.ixritra.utils.task.DeviceUtils
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import kotlinx.coroutines.launch

class ReferAFriendViewModel : ViewModel() {

    var user: User? = null
        private set
    var market: Market? = null
        private set
    /**
     * This is Compose-observable state. Every update assigns a copy rather than mutating fields,
     * so the UI sees each change.
     */
    var referralState by mutableStateOf(ReferralState())
        private set

    private val TAG = "ReferAFriendViewModel"

    fun loadData(user: User?, market: Market?) {
        this.user = user
        this.market = market
        loadCustomer()
    }

    fun loadCustomer() {
        Log.i(TAG, "loadCustomer:")
        user?.let { it ->
            viewModelScope.launch {
                val response = AccountRepository.getCustomer(it.email)
                // A null response leaves referralState untouched.
                response?.let {
                    Log.i(TAG, "getCustomer: response = ${DeviceUtils.getObjectInJson(it)}")
                    updateReferralInfo(it)
                }
            }
        }

    }

    internal fun updateReferralInfo(it: GetCustomerResponse) {
        val refId = it.referral_id
        // Building the short link finishes later. The id and messages below are set at once, while
        // invitationUrl stays empty until the link callback runs.
        onGetRefId(refId, it.app)
        val referralMessage = it.referralMessage
        // A missing referralMessage gives empty strings for both messages.
        val socialMessage = if (referralMessage != null) referralMessage.social.toString() else ""
        val shareMessage = if (referralMessage != null) referralMessage.share.toString() else ""
        referralState = referralState.copy(
            ref_id = refId,
            socialMessage = socialMessage,
            shareMessage = shareMessage
        )
    }

    private fun onGetRefId(refId: String, app: App) {
        Log.i(TAG, "getCustomer:onGetRefId: $refId")

        // Builds a short invitation link that carries the referral id
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse("https://shop.example/store/index.php?route=account/register&referral_id=${refId}"))
            .setDomainUriPrefix("https://links.example")
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(app.apn)
                    .setMinimumVersion(100)
                    .build()
            )
            .setIosParameters(
                DynamicLink.IosParameters.Builder(app.ibi)
                    .setAppStoreId(app.isi)
                    .build()
            )
            .buildShortDynamicLink()
        // The listeners run after this method has returned, so any state change they make happens
        // in a later update.
        dynamicLink.addOnSuccessListener {
            val invitationUrl = it?.shortLink
            onCodeRetrieved(invitationUrl.toString())
            Log.i(TAG, "onSuccess: invitationUrl = $invitationUrl")
        }.addOnFailureListener {
            // On failure, invitationUrl stays empty and cobyEnabled stays false.
            Log.i(TAG, "getCustomer:onFailure: error = ${it.message}")
        }
    }

    private fun onCodeRetrieved(url: String) {
        // The URL and the flag change in one copy, so copying is enabled only once a link exists.
        referralState = referralState.copy(invitationUrl = url, cobyEnabled = true)
    }
}
