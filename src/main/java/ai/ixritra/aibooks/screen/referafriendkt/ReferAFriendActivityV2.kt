/*
 * Shows a refer-a-friend screen built with Compose: a top bar, a promotional banner, and a panel
 * holding the user's referral code, a copy button and a share button. On creation it reads the
 * current user and market from the application and passes them to ReferAFriendViewModel.loadData.
 * The composables and click handlers then read fields of the view model's referralState: ref_id,
 * cobyEnabled, invitationUrl and shareMessage. Copy puts ref_id on the clipboard, while Share
 * builds an invite text and opens a system chooser through startActivityForResult.
 * onActivityResult turns a return under REQUEST_CODE into an InviteDialog built from the same
 * fields, and for request code 3006 either reloads the customer or closes the screen.
 */
package ai.ixritra.aibooks.screen.referafriendkt

import ai.ixritra.aibooks.accountkt.components.AiBooksButton
import ai.ixritra.aibooks.accountkt.components.AiBooksTopAppBar
import ai.ixritra.aibooks.dialog.InviteDialog
import ai.ixritra.aibooks.util.ToastUtils
import ai.dalridex.ixritra.opencart.OpenCartManager
import ai.dalridex.ixritra.story.StoryApplication
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.compose.rememberNavController
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareButton
import com.puppibook.app.R

/**
 * Request code for the share chooser. onActivityResult shows InviteDialog whenever the chooser
 * returns under this code, whatever its result code.
 */
class ReferAFriendActivityV2 : ComponentActivity() {
    /**
     * Public and mutable, and read both when the chooser is started and when its result is
     * matched, so both sides see whatever value it holds at that moment.
     */
    var REQUEST_CODE = 9985
    /**
     * The viewModels() delegate creates the view model lazily on first access and scopes it to
     * this activity, so it outlives configuration changes such as rotation.
     */
    private val referralViewModel: ReferAFriendViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val user = OpenCartManager.getCurrentUser(this)
            // The as cast throws ClassCastException if the application object is not a
            // StoryApplication.
            val markets = application.let {
                it as StoryApplication
            }.markets
            val market = application.let {
                it as StoryApplication
            }.market

            // Runs inside the setContent lambda, so it runs on the first composition and again
            // whenever this scope recomposes. It fills the referralState fields that BottomText,
            // CopyButton and the click handlers read.
            referralViewModel.loadData(user, market)

            // The children stack from top to bottom: title bar, banner, then the white code panel,
            // which fills the remaining height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            )
            {
                AiBooksTopAppBar(
                    stringResource(R.string.txt_invite_friends),
                    rememberNavController()
                )
                UpperImage()
                BottomText()
            }
        }
    }

    @Composable
    fun UpperImage() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(id = R.color.colorPrimaryCTA)),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The text is centred, but the 20dp end padding shifts it 10dp left of the
                // banner's centre.
                Text(
                    text = "Give \u00a310. Get \u00a310",
                    modifier = Modifier
                        .padding(start = 0.dp, top = 30.dp, end = 20.dp, bottom = 0.dp)
                        .align(Alignment.CenterHorizontally),
                    color = colorResource(id = R.color.color_white),
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center
                )

                // The 150dp size is applied before the 30dp end padding, so the picture is fitted
                // into a 120 by 150 area. Centring the whole 150dp slot places the picture's
                // centre 15dp left of the banner's centre.
                Image(
                    painter = painterResource(id = R.drawable.ic_refer_a_friend),
                    contentDescription = "Promotion",
                    modifier = Modifier
                        .width(150.dp)
                        .height(150.dp)
                        .padding(start = 0.dp, top = 0.dp, end = 30.dp, bottom = 0.dp)
                        .align(Alignment.CenterHorizontally),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }

    @Composable
    fun CopyButton(modifier: Modifier) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The button stays clickable while copying is disabled. The click checks cobyEnabled
            // at the moment of the tap and does nothing when it is false.
            IconButton(
                onClick = {
                    if (referralViewModel.referralState.cobyEnabled) {
                        onCopyClicked()
                    } },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            ) {
                // Drawn at half opacity while copying is disabled, which is the only visual cue,
                // since the button itself is never disabled.
                Icon(
                    painter = painterResource(id = R.drawable.ic_copy),
                    contentDescription = "Copy Icon",
                    modifier = Modifier
                        .alpha(if (referralViewModel.referralState.cobyEnabled) 1f else 0.5f)
                        .align(Alignment.CenterHorizontally)
                        .padding(0.dp)
                        .width(30.dp)
                        .height(30.dp),
                    tint = colorResource(id = R.color.color_white)
                )
            }
            Text(
                text = "Copy",
                modifier = Modifier
                    .padding(0.dp)
                    .align(Alignment.CenterHorizontally),
                color = colorResource(id = R.color.color_white),
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    @Composable
    fun FacebookShareButton(modifier: Modifier, contentUrl: String, quote: String) {
        // The factory lambda is rebuilt only when contentUrl or quote changes.
        val facebookView = remember(contentUrl, quote) {
            { ctx: Context ->
                ShareButton(ctx).apply {
                    setText(R.string.txt_share_to_facebook)
                    shareContent = ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(contentUrl))
                        .setQuote(quote)
                        .build()
                }
            }
        }
        // AndroidView calls the factory only when it creates the view, and no update block is
        // passed, so the share content is set on the ShareButton only at creation.
        AndroidView(factory = facebookView, modifier = modifier)
    }

    @Composable
    fun BottomText() {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .background(colorResource(id = R.color.color_white)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Text(
                text = "How does it work?",
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 12.dp),
                color = colorResource(id = R.color.colorPrimaryCTA),
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )

            Text(
                text = stringResource(id = R.string.txt_refer_list),
                modifier = Modifier.padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 12.dp),
                fontSize = 13.sp,
                textAlign = TextAlign.Start
            )

            // Of the fixed 150dp height, the 12dp bottom padding leaves 138dp, and the coupon
            // image and the Row below share that space.
            Box(
                modifier = Modifier
                    .height(150.dp)
                    .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 12.dp),
                contentAlignment = Alignment.TopStart
            ) {

                Image(
                    painter = painterResource(id = R.drawable.coupon_bg),
                    contentDescription = "Coupon Bg",
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds
                )

                // Stroke width and dash lengths are in pixels, not dp: 10px dashes with 10px gaps,
                // starting at phase 0.
                val stroke = Stroke(
                    width = 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                )

                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {

                    // The weights split the Row's width 77 to 23. For example, a 300dp row gives
                    // 231dp to the code cell and 69dp to the copy cell.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(0.77f)
                            .padding(20.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // This 20dp padding adds to the Box's own 20dp, so the white rectangle
                        // sits 40dp inside each edge of the code cell.
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(20.dp),
                        ) {
                            drawRect(Color.White)
                        }

                        // This Canvas shares the first one's padding and is drawn after it, so the
                        // dashed black outline falls exactly on the edge of the white fill.
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(20.dp),
                        ) {
                            drawRect(
                                color = Color.Black,
                                style = stroke
                            )
                        }

                        // Shows ref_id centred over both canvases. The chained paddings add up,
                        // giving 10dp of inset in total.
                        Text(
                            text = referralViewModel.referralState.ref_id,
                            modifier = Modifier
                                .padding(0.dp)
                                .padding(10.dp)
                                .align(alignment = Alignment.Center),
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(0.23f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // CopyButton receives the centring modifier from this Box, so it sits in
                        // the middle of the narrow right-hand cell.
                        CopyButton(Modifier.align(alignment = Alignment.Center))
                    }
                }
            }

            Text(
                text = "Your personal referral code",
                modifier = Modifier.padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 12.dp),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            Box(
                modifier = Modifier
                    .width(300.dp)
                    .padding(top = 20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Share goes through onInviteClicked. The InviteDialog appears only later, when
                // the chooser returns to onActivityResult.
                AiBooksButton(stringResource(id = R.string.txt_share), true) {
                    onInviteClicked()
                }
            }
        }
    }

    /**
     * The clip carries the label ref_id and the plain-text referral code, and it replaces the
     * current primary clip. The toast confirms the copy.
     */
    private fun onCopyClicked() {
        val clipboard: ClipboardManager =
            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData =
            ClipData.newPlainText("ref_id", referralViewModel.referralState.ref_id)
        clipboard.setPrimaryClip(clip)
        ToastUtils.showToast(this, getString(R.string.txt_copied))
    }


    private fun onInviteClicked() {
        val sendIntent: Intent = Intent().apply {
            // Fills the format string in the order invitationUrl, shareMessage, ref_id, so the
            // placeholders in that string resource must expect three arguments in this order.
            val inviteTxt = String.format(
                getString(R.string.i_just_made_a_ixritra),
                referralViewModel.referralState.invitationUrl,
                referralViewModel.referralState.shareMessage,
                referralViewModel.referralState.ref_id
            )
            // ACTION_SEND with a text/plain type lets any app that accepts shared text appear in
            // the chooser.
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, inviteTxt)
            type = "text/plain"
        }
        // The chooser is created with a null title. Starting it for a result under REQUEST_CODE is
        // what makes onActivityResult show the InviteDialog afterwards.
        startActivityForResult(
            Intent.createChooser(sendIntent, null),
            REQUEST_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Logs the result code, request code and intent, joined with colons, at verbose level.
        Log.v("onActivityResult", "" + resultCode + ":" + requestCode + ":" + data)
        // Dispatch is by result code first and request code second. The chooser hands back the
        // picked app's result, for a send nearly always RESULT_CANCELED, so under REQUEST_CODE any
        // result counts as RESULT_OK. Any other result code does nothing.
        when (if (requestCode == REQUEST_CODE) Activity.RESULT_OK else resultCode) {
            // Example: a return with requestCode 9985 and resultCode 0 is mapped to RESULT_OK and
            // opens the dialog. A return with requestCode 3006 and resultCode -1 (RESULT_OK)
            // reaches the loadCustomer branch.
            Activity.RESULT_OK -> {
                if (requestCode == REQUEST_CODE) {
                    // The dialog gets the same ref_id, invitationUrl and shareMessage that went
                    // into the shared text.
                    InviteDialog(
                        this,
                        referralViewModel.referralState.ref_id,
                        referralViewModel.referralState.invitationUrl,
                        referralViewModel.referralState.shareMessage
                    ).show()
                } else if (requestCode == 3006) {
                    // Reloads the customer in the view model. Only request code 3006 reaches this
                    // call, and only with RESULT_OK.
                    referralViewModel.loadCustomer()
                }
            }

            // REQUEST_CODE never reaches this branch because it is always mapped to RESULT_OK, so
            // only other request codes can land here.
            Activity.RESULT_CANCELED -> {
                if (requestCode == 3006) {
                    // Example: requestCode 3006 with resultCode 0 (RESULT_CANCELED) closes this
                    // activity, while RESULT_CANCELED for any other request code is ignored.
                    finish()
                }
            }
        }
    }
}
