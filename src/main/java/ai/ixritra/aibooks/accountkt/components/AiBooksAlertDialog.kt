/*
 * Shows a modal alert as a rounded card with a colored title bar, a centered list of message lines
 * and a vertical stack of up to three optional buttons. The caller supplies all text and
 * callbacks. A button appears only when its label is non-empty, and the title icon only when a
 * nonzero resource id is given. Back-press and outside-tap dismissal share one flag and both route
 * to onDismissed. Button clicks only run their callbacks, so hiding the dialog depends on the
 * caller removing it from composition.
 */
package ai.ixritra.aibooks.accountkt.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Defaults of empty labels and no-op callbacks mean a caller that passes only a title and messages
 * gets a dialog with no buttons at all.
 */
@Composable
fun AiBooksAlertDialog(
    title: String,
    titleIconResource: Int = 0,
    messages: List<String>,
    dismissOnClickOutside: Boolean = true,
    okText: String = "",
    warningText: String = "",
    cancelText: String = "",
    onDismissed: () -> Unit = {},
    onOkCLicked: () -> Unit = {},
    onWarningCLicked: () -> Unit = {},
    onCancelClicked: () -> Unit = {}

) {
    // usePlatformDefaultWidth is off so the card's own fractional width governs sizing.
    // dismissOnBackPress reuses dismissOnClickOutside, so passing false blocks both exits and
    // onDismissed never fires.
    Dialog(
        onDismissRequest = onDismissed,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnClickOutside,
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false
        ),
    ) {
        // The card takes three quarters of the available width, for example 300dp in a 400dp-wide
        // window.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.75f),
            shape = RoundedCornerShape(12.dp),
            elevation = 5.dp
        ) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(id = com.puppibook.app.R.color.colorDialogTopBg))
                        .padding(top = 15.dp, bottom = 15.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A resource id of 0, the default, is treated as no icon, so only the centered
                    // title text is drawn.
                    if (titleIconResource != 0) {
                        Icon(
                            painter = painterResource(titleIconResource),
                            contentDescription = "Warning Icon",
                            tint = colorResource(id = com.puppibook.app.R.color.colorDialogTopText)
                        )
                    }
                    Text(
                        text = title,
                        modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                        color = colorResource(id = com.puppibook.app.R.color.colorDialogTopText),
                        fontSize = 21.33.sp,
                        textAlign = TextAlign.Center
                    )
                }
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp)) {
                    // Each string becomes its own full-width, centered paragraph in list order. An
                    // empty list leaves only the column's padding.
                    for (message in messages) {
                        Text(
                            text = message,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp),
                            color = colorResource(id = com.puppibook.app.R.color.colorDialogPageText),
                            fontSize = 16.66.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 20.dp)
                ) {
                    // Buttons stack in a fixed order (ok, warning, cancel) regardless of which are
                    // present. If all three labels are empty and dismissal is disabled, nothing in
                    // this dialog lets the user close it.
                    if (okText.isNotEmpty()) {
                        AiBooksButton(
                            text = okText,
                            style = ButtonStyle.NORMAL,
                            onClick = onOkCLicked
                        )
                    }
                    if (warningText.isNotEmpty()) {
                        AiBooksButton(
                            text = warningText,
                            style = ButtonStyle.SOLID_WARNING,
                            onClick = onWarningCLicked
                        )
                    }
                    if (cancelText.isNotEmpty()) {
                        AiBooksButton(
                            text = cancelText,
                            style = ButtonStyle.LIGHT,
                            onClick = onCancelClicked
                        )
                    }
                }
            }
        }
    }
}
