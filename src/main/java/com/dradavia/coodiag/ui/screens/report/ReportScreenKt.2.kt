package com.dradavia.coodiag.ui.screens.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradavia.coodiag.core.report.ReportValueFormatter
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.TextGrey
import unnamed.ab1
import unnamed.c3
import unnamed.x00

private val AppFont = ab1.a

@Composable
private fun ReportRow(label: String, value: String) {
    // A blank value hides the whole row, divider included, so empty fields leave no gap in the
    // report.
    if (value.isBlank()) return
    // The length limits below are checked against the cleaned text, not the raw label and value.
    val cleanLabel = ReportValueFormatter.cleanLabel(label)
    val cleanValue = ReportValueFormatter.cleanDisplayText(value)
    // Short single-line pairs sit side by side; longer ones stack label over value.
    val inlinePair = !cleanValue.contains("\n") && cleanValue.length <= 28 && cleanLabel.length <= 24

    if (inlinePair) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 9.dp),
            verticalAlignment = c3.o,
        ) {
            // The label takes 44% of the row width and the value 56%. The 12dp end padding comes
            // out of the label's share.
            Text(
                text = cleanLabel,
                fontSize = 11.sp,
                color = TextGrey,
                fontFamily = AppFont,
                modifier = Modifier
                    .weight(0.44f)
                    .padding(end = 12.dp),
            )
            Text(
                text = cleanValue,
                fontSize = 13.sp,
                color = TextBlack,
                fontFamily = AppFont,
                modifier = Modifier.weight(0.56f),
                textAlign = TextAlign.End,
            )
        }
        DividerLine()
        // Returning here stops the stacked layout from also drawing, so each row gets exactly one
        // divider.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
    ) {
        Text(
            text = cleanLabel,
            fontSize = 11.sp,
            fontWeight = x00.g,
            color = TextGrey,
            fontFamily = AppFont,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = cleanValue,
            fontSize = 13.sp,
            color = TextBlack,
            fontFamily = AppFont,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    DividerLine()
}
