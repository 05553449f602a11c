/*
 * Shows the notifications stored for this device as a pull-to-refresh Compose list, and turns a
 * tapped notification into navigation to another screen. onCreate builds a NotificationRepository
 * over the application's notification database and observes its LiveData, keyed by the Firebase
 * device id. Each row click goes to onNotificationClicked, which chooses a helper by the action
 * string and passes it the notification's reference. The helpers look up projects, carts, orders
 * or stories, often through NotificationsViewModel callbacks, and then start the matching
 * activity. The edit flows share state through storyApplication.selectedProduct and
 * IxriTraUiEngine, which are set before the target activity starts.
 */
package ai.ixritra.aibooks.notifications

import ai.ixritra.aibooks.account.OrderHistoryActivity
import ai.ixritra.aibooks.accountkt.components.AiBooksLoadingDialog
import ai.ixritra.aibooks.accountkt.components.AiBooksTopAppBar
import ai.ixritra.aibooks.calendar.ui.ArrangeCalActivity
import ai.ixritra.aibooks.checkout.CheckoutActivity
import ai.ixritra.aibooks.checkout.UploadActivity
import ai.ixritra.aibooks.database.PrintProject
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper
import ai.ixritra.aibooks.dialog.FeedbackDialog
import ai.ixritra.aibooks.dialog.SubmitFeedbackDialog
import ai.ixritra.aibooks.dialog.ThankYouDialog
import ai.ixritra.aibooks.edit.EditPhotosActivityV2
import ai.ixritra.aibooks.notifications.local.entity.NotificationEntity
import ai.ixritra.aibooks.products.ProductUtils
import ai.ixritra.aibooks.products.item.Product
import ai.ixritra.aibooks.screen.ArrangeActivity
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity
import ai.ixritra.aibooks.screen.QuikPrintsActivity
import ai.dalridex.ixritra.opencart.OpenCartManager
import ai.dalridex.ixritra.screen.BookEditActivity
import ai.dalridex.ixritra.story.StoryApplication
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Divider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.rememberNavController
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase
import com.puppibook.app.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NotificationActivity : ComponentActivity() {
    private val TAG = "NotificationActivity"
    private val viewModel: NotificationsViewModel by viewModels()

    /**
     * Casts on every access, so it throws ClassCastException if the application object is not a
     * StoryApplication.
     */
    val storyApplication: StoryApplication
        get() =
            this.application as StoryApplication

    @OptIn(ExperimentalMaterialApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            val notificationsRepo = NotificationRepository(storyApplication.notificationDatabase)
            // observeAsState yields null until the LiveData first emits, so nothing is listed
            // until the query result arrives.
            val notificationsState = notificationsRepo.getNotifications(storyApplication.firebaseDeviceId).observeAsState()
            val scope = rememberCoroutineScope()
            var refreshing by remember { mutableStateOf(false) }

            // Refresh does not reload anything. It only keeps the indicator visible for 1500 ms,
            // and the list content keeps coming from the observed LiveData.
            fun refresh() = scope.launch {
                refreshing = true
                delay(1500)
                refreshing = false
            }

            // The state reads the current refreshing value and calls refresh once the user pulls
            // past the threshold.
            val state = rememberPullRefreshState(refreshing, ::refresh)
            Scaffold(
                topBar = {
                    AiBooksTopAppBar(stringResource(R.string.txt_notifications), navController)
                }
            ) {
                // This runs during composition of the scaffold content, so it is called again each
                // time this content recomposes, for example when the list or the refreshing flag
                // changes.
                notificationsRepo.markAllAsRead()
                Box(
                    modifier = Modifier
                        .pullRefresh(state)
                        .fillMaxSize()
                        .padding(it)
                        .background(color = colorResource(id = R.color.colorBasePageBG)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A null value draws no list at all, while an empty list draws a LazyColumn
                    // with no rows.
                    val list = notificationsState.value
                    if (list != null) {
                        LazyColumn {
                            items(list) { item ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            onNotificationClicked(item)
                                        }
                                        .padding(15.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // dateFormat is declared at the bottom of the class, but
                                    // property initializers run when the activity is constructed,
                                    // before onCreate, so it is ready here. The pattern zero-pads
                                    // the day and month, so the fifth of March renders as 05/03
                                    // followed by the four-digit year.
                                    Text(
                                        text = dateFormat.format(item.sentAt),
                                        modifier = Modifier.fillMaxWidth(),
                                        color = colorResource(id = R.color.colorPrimaryCTA),
                                        fontSize = 14.sp,
                                        textAlign = TextAlign.End
                                    )

                                    Text(
                                        text = item.subject,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(top = 10.dp, bottom = 10.dp),
                                        color = colorResource(id = R.color.colorPrimaryCTA),
                                        fontSize = 16.sp
                                    )

                                    Text(
                                        text = item.message,
                                        modifier = Modifier.fillMaxWidth(),
                                        color = colorResource(id = R.color.colorBasePageLightText),
                                        fontSize = 14.sp
                                    )
                                }
                                Divider(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = colorResource(id = R.color.colorBorderSeparator)
                                )
                            }
                        }
                    }

                    // The indicator is drawn after the list in the same Box, so it stacks above
                    // the rows at the top centre.
                    PullRefreshIndicator(refreshing, state, Modifier.align(Alignment.TopCenter))

                    // The loading dialog covers the content for as long as the view model reports
                    // loadingData as true.
                    if (viewModel.loadingData) {
                        AiBooksLoadingDialog {}
                    }
                }
            }
        }
    }

    /**
     * The match is exact and case-sensitive. Any action other than these seven is logged and then
     * ignored, and the reference is passed through unparsed.
     */
    private fun onNotificationClicked(notification: NotificationEntity) {
        Log.i(TAG, "onNotificationClicked: action = ${notification.action}")
        when (notification.action) {
            "home" -> {
                goToHome()
            }
            "cart" -> {
                openCart(notification.reference)
            }
            "project" -> {
                openProject(notification.reference)
            }
            "upload" -> {
                uploadFiles(notification.reference)
            }
            "feedback" -> {
                openFeedback()
            }
            "history" -> {
                openOrderDetails(notification.reference)
            }
            "story" -> {
                openStory(notification.reference)
            }
        }
    }

    private fun openProject(projectId: String) {
        try {
            Log.i(TAG, "openProject: projectId = $projectId")
            // A non-numeric reference makes toLong throw NumberFormatException, which the catch
            // below only logs. A missing project also leads to no navigation.
            val project = PrintProjectDatabaseHelper.getProjectById(this, projectId.toLong())
            if (project != null) {
                Log.i(TAG, "openProject: project state = ${project.state}")
                Log.i(TAG, "openProject: printType = ${project.product?.printType}")

                if (ProductUtils.isIxriTra(project.product)) {
                    val ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.ixritraId)
                    val collection = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.sourceCollectionId, true)
                    // If the source collection is not found, the click is silently ignored, even
                    // though the ixritra was already looked up.
                    if (collection != null) {
                        // The engine receives the book before BookEditActivity starts, because
                        // neither branch below names the book in the intent extras.
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra)

                        // Only a completed collection sets selectedProduct and the extras. Any
                        // other status opens the editor with no extras and leaves selectedProduct
                        // as it was.
                        if (collection.currentStatus == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                            storyApplication.selectedProduct = project.product
                            val intent = Intent(this, BookEditActivity::class.java)
                            intent.putExtra("hide_book_category", true)

                            // Paid projects open without open_saved_project. Every other state
                            // asks the editor to reopen the saved project.
                            if (project.state != PrintProject.State.PAID) {
                                intent.putExtra("open_saved_project", true)
                            }

                            startActivity(intent)
                        } else {
                            val intent = Intent(this, BookEditActivity::class.java)
                            startActivity(intent)
                        }
                    }
                } else {
                    storyApplication.selectedProduct = project.product

                    // Because && binds tighter than ||, this reads as isMPSS or (isTemplates and
                    // isSPSS). A templates product that is not SPSS therefore falls through to the
                    // QuikPrints, calendar and default checks, and the first match wins.
                    val intent: Intent = if (ProductUtils.isMPSS(project.product) || ProductUtils.isTemplates(project.product) && ProductUtils.isSPSS(project.product)) {
                        Intent(this, ArrangeActivity::class.java)
                    } else if (ProductUtils.isQuikPrints(project.product)) {
                        Intent(this, QuikPrintsActivity::class.java)
                    } else if (ProductUtils.isCalendar(project.product)) {
                        Intent(this, ArrangeCalActivity::class.java)
                    } else {
                        Intent(this, EditPhotosActivityV2::class.java)
                    }

                    // All four target activities receive the same project id and load request
                    // code.
                    intent.putExtra("project_id", project.id)
                    intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD)
                    startActivity(intent)
                }
            }
        } catch (ex: Exception) {
            // Any failure in the lookups or the launch is only logged, so the tap has no visible
            // effect.
            Log.i(TAG, "onNotificationClicked: error = ${ex.message}")
        }
    }

    private fun openCart(orderId: String) {
        try {
            Log.i(TAG, "openCart: orderId = $orderId")
            // The comparison is plain string equality on the reference. For example, a stored
            // order 42 matches "42" but not "042". A mismatch or an empty cart opens nothing.
            val currentOrderId = storyApplication.orderId.toString()
            val cartItems = storyApplication.getShoppingCartItems()

            Log.i(TAG, "openCart: currentOrderId = $currentOrderId")
            Log.i(TAG, "openCart: shoppingCartItems.size = ${cartItems.size}")

            if (currentOrderId == orderId) {
                if (cartItems.isNotEmpty()) {
                    val intent = Intent(this, CheckoutActivity::class.java)
                    intent.action = "ACTION_SHOW_CART"

                    startActivity(intent)
                }
            }
        } catch (ex: Exception) {
            Log.i(TAG, "openCart: error = ${ex.message}")
        }
    }

    private fun uploadFiles(bookId: String) {
        Log.i(TAG, "uploadFiles: bookId = $bookId")

        // With no current user nothing happens. Otherwise the view model is asked for a matching
        // order and reports it through the callback.
        OpenCartManager.getCurrentUser(this)?.let {
            val email = it.email

            viewModel.checkOrderList(email, bookId) { order ->
                Log.i(TAG, "uploadFiles: orderId = ${order.orderId}")

                // The upload screen opens only if a local project exists for this book id.
                // Otherwise the callback ends silently.
                if (PrintProjectDatabaseHelper.getProjectByGPSBookId(applicationContext, bookId) != null) {
                    val intent = Intent(this, UploadActivity::class.java)
                    intent.putExtra("orderId", order.orderId);
                    // The single book id is wrapped in a one-element array under bookIds.
                    intent.putExtra("bookIds", arrayOf(bookId))

                    startActivity(intent)
                }
            }
        }
    }

    private fun openOrderDetails(orderId: String) {
        Log.i(TAG, "openOrderDetails: orderId = $orderId")

        // No lookup happens here. The raw reference goes straight to the order history screen as
        // orderId.
        val intent = Intent(this@NotificationActivity, OrderHistoryActivity::class.java).apply {
            putExtra("orderId", orderId)
        }

        startActivity(intent)
    }

    private fun openStory(storyId: String) {
        Log.i(TAG, "openStory: storyId = $storyId")

        // A null market, or a sku that is absent from the product map, leaves the tap without
        // effect.
        storyApplication.market?.let { market ->
            viewModel.getDefaultProduct(market.marketId) { sku ->
                Log.i(TAG, "openStory: sku = $sku")

                ProductUtils.getProductSkuMap().get(sku)?.let { product ->
                    try {
                        storyApplication.selectedProduct = product

                        // The story reference is used directly as the collection id. The
                        // collection is set on the engine before the editor starts, and failures
                        // from either step are only logged.
                        val ixriTra = CollectionMediaDescriptorDatabase.Collections.query(this, storyId, true)
                        IxriTraUiEngine.getInstance().setCurrentCollection(this, ixriTra, true)

                        val intent = Intent(this, BookEditActivity::class.java)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.i(TAG, "openStory: error = ${e.message}")
                    }
                }
            }
        }
    }

    private fun openFeedback() {
        val feedbackDialog = FeedbackDialog(this, object : FeedbackDialog.ClickListener {
            override fun onClickLoveIt() {
                // The market URI opens this package's store page. If no installed app handles it,
                // ActivityNotFoundException is caught and logged.
                val rateURL = "market://details?id=$packageName"
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rateURL)))
                } catch (ex: ActivityNotFoundException) {
                    Log.i(TAG, "onClickLoveIt: error = ${ex.message}")
                }
            }

            override fun onClickGiveFeed() {
                // Sending feedback chains three dialogs: FeedbackDialog opens
                // SubmitFeedbackDialog, whose listener then shows ThankYouDialog.
                val listener = SubmitFeedbackDialog.ClickListener {
                    val thankYouDialog = ThankYouDialog(this@NotificationActivity)
                    thankYouDialog.show()
                }
                val feedbackFeedbackDialog = SubmitFeedbackDialog(this@NotificationActivity, listener)
                feedbackFeedbackDialog.show()
            }
        })

        feedbackDialog.show()
    }

    private fun goToHome() {
        val intent = Intent(this, LaunchPhotocardActivity::class.java)
        // If LaunchPhotocardActivity is already in the task, CLEAR_TOP finishes the activities
        // above it. SINGLE_TOP then delivers this intent to the existing instance through
        // onNewIntent instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("closeMenu", true)
        startActivity(intent)
    }

    /**
     * SimpleDateFormat is not thread-safe, and here it is only used from composition on the main
     * thread. The default locale decides how the digits are rendered.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
}
