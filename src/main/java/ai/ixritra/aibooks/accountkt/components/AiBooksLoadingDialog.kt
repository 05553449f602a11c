/*
 * Shows the loading indicator inside a dialog that neither the back button nor a tap outside can
 * dismiss.
 */
package ai.ixritra.aibooks.accountkt.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun AiBooksLoadingDialog(
    onDismissRequest: () -> Unit,
) {
    // With both dismiss flags false, the caller must remove this dialog from composition to hide
    // it.
    Dialog(
        onDismissRequest = { onDismissRequest() },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        ) ,
    ) {
        LoadingIndicatorUI()
    }
}
