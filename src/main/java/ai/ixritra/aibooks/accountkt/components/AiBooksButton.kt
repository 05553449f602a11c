/*
 * Draws a full-width, rounded Material 3 button whose colours come from colour resources, chosen
 * by a ButtonStyle and the enabled flag. The style sets the fill, text and border colours. When
 * the button is disabled, every style uses the same inactive fill and text colours, and only the
 * border is switched here to the inactive colour so the edge blends with the fill. The caller's
 * onClick is passed straight to the Button.
 */
package ai.ixritra.aibooks.accountkt.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.puppibook.app.R

@Composable
fun AiBooksButton(
    text: String,
    enabled: Boolean = true,
    style: ButtonStyle = ButtonStyle.NORMAL,
    onClick: () -> Unit
) {
    // These two colours apply to every style once enabled is false, so a disabled danger button
    // looks the same as a disabled normal one.
    val disabledBackground = colorResource(id = R.color.colorPrimaryCTAInactive)
    val disabledTextColor = colorResource(id = R.color.colorPrimaryCTAText)

    // These are declared without values and set once in the when below, so each branch must assign
    // all three or the code will not compile.
    val containerColor: Color
    val textColor: Color
    val borderColor: Color

    when (style) {
        ButtonStyle.NORMAL -> {
            containerColor = colorResource(id = R.color.colorPrimaryCTA)
            textColor = colorResource(id = R.color.colorPrimaryCTAText)
            borderColor = if (enabled) colorResource(id = R.color.colorPrimaryCTA) else colorResource(id = R.color.colorPrimaryCTAInactive)
        }
        // For the LIGHT styles the enabled border matches the text rather than the fill. For
        // example, LIGHT_WARNING when enabled gives a white fill with a danger-coloured label and
        // border.
        ButtonStyle.LIGHT -> {
            containerColor = colorResource(id = R.color.colorWhite)
            textColor = colorResource(id = R.color.colorPrimaryCTA)
            borderColor = if (enabled) colorResource(id = R.color.colorPrimaryCTA) else colorResource(id = R.color.colorPrimaryCTAInactive)
        }
        ButtonStyle.LIGHT_WARNING -> {
            containerColor = colorResource(id = R.color.colorWhite)
            textColor = colorResource(id = R.color.colorDangerCTA)
            borderColor = if (enabled) colorResource(id = R.color.colorDangerCTA) else colorResource(id = R.color.colorPrimaryCTAInactive)
        }
        ButtonStyle.SOLID_WARNING -> {
            containerColor = colorResource(id = R.color.colorDangerCTA)
            textColor = colorResource(id = R.color.colorDangerCTAText)
            borderColor = if (enabled) colorResource(id = R.color.colorDangerCTA) else colorResource(id = R.color.colorPrimaryCTAInactive)
        }
    }

    val buttonShape = RoundedCornerShape(6.dp)
    // The 1 dp border is drawn in both states, so outline styles keep a visible edge and filled
    // styles show it in the fill colour.
    val buttonBorder = BorderStroke(1.dp, borderColor)

    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = textColor,
        disabledContainerColor = disabledBackground,
        disabledContentColor = disabledTextColor
    )

    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp),
        enabled = enabled,
        shape = buttonShape,
        colors = buttonColors,
        border = buttonBorder
    ) {
        // Filling the width lets TextAlign.Center centre the label across the whole button rather
        // than only within the text's own width.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}
