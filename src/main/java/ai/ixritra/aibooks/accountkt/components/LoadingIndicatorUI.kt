/*
 * Draws a circular progress spinner in the primary call-to-action colour, centred in an 80 dp
 * square box, so it takes the same space wherever it is placed.
 */
package ai.ixritra.aibooks.accountkt.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.puppibook.app.R

@Composable
fun LoadingIndicatorUI() {
    Box(modifier = Modifier.size(80.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = colorResource(id = R.color.colorPrimaryCTA))
    }
}
