/*
 * Draws a full-width top bar with a back arrow pinned to the left edge, the given title centred
 * across the whole width, and a 1 dp separator line underneath. The back button first tries to pop
 * the NavController's back stack and otherwise finishes the hosting activity, so one tap either
 * returns to the previous destination or leaves the screen.
 */
package ai.ixritra.aibooks.accountkt.components

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.puppibook.app.R

@Composable
fun AiBooksTopAppBar(title:String, navController: NavController){
    // Read during composition because LocalContext is only available inside a composable; the
    // click lambda later casts it to Activity, so this bar has to be shown from an Activity
    // context.
    val context = LocalContext.current
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.colorBaseTopBarBG)),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start)
    {

        // A Box lets the arrow and the title overlap: the title fills the full width and centres
        // its text, so it stays centred on the screen whatever the arrow's width.
        Box(modifier = Modifier.fillMaxWidth()
        ) {
            IconButton(
                onClick = {
                    // Close the hosting activity when there is nothing left to pop
                    if (!navController.popBackStack()) {
                        (context as Activity).finish()
                    }
                },
                modifier = Modifier.align(Alignment.CenterStart),
                content = { Icon(
                    ImageVector.vectorResource(R.drawable.baseline_keyboard_arrow_left_24),
                    modifier = Modifier.size(24.dp, 24.dp),
                    tint = colorResource(R.color.colorBaseTopBarText),
                    contentDescription = "") }
            )

            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                color = colorResource(R.color.colorBaseTopBarText),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }


        // A Spacer with a background serves as a 1 dp horizontal rule below the bar row.
        Spacer(
            modifier = Modifier
                .height(1.dp)
                .fillMaxWidth()
                .background(colorResource(R.color.colorBorderSeparator))
        )
    }
}
