/*
 * Reads one MIU4 ECU value at C4145B through Miu4RaceModeManager and shows whether it is the road
 * value, the race value or something else, and also provides a card for opening that screen.
 * readMode runs once when the screen appears and again from the READ AGAIN button. It sets the
 * shared reading flag, does the read on the IO dispatcher, then fills probe, status and
 * statusError from the returned Result. The layout derives the headline, hex text and colours from
 * probe and reading, and disables both buttons while reading is true.
 */
package com.dradavia.coodiag.ui.screens.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradavia.coodiag.core.ecuprofile.profiles.miu4.Miu4RaceModeManager
import com.dradavia.coodiag.ui.theme.CardGrey
import com.dradavia.coodiag.ui.theme.ErrorRed
import com.dradavia.coodiag.ui.theme.LockedGrey
import com.dradavia.coodiag.ui.theme.SuccessGreen
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.TextGrey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun Miu4RaceModeScreen(
    onBack: () -> Unit
) {
    // Scope tied to this composition; the retry button launches readMode in it, so a pending read
    // is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until a read succeeds, and is set back to null when a later read fails.
    val probe = remember { mutableStateOf<Miu4RaceModeManager.ProbeResult?>(null) }
    // Starts true because LaunchedEffect starts a read straight away, so the first frame already
    // shows READING and disabled buttons.
    val reading = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf("Reading C4145B...") }
    val statusError = remember { mutableStateOf(false) }

    // Shared by the initial LaunchedEffect and the retry button. It resets the flags and status
    // first, so a previous error colour or message does not stay on screen during the new read.
    suspend fun readMode() {
        reading.value = true
        statusError.value = false
        status.value = "Reading C4145B..."
        // The ECU read runs off the main thread; the returned Result is then handled back in the
        // caller's context.
        withContext(Dispatchers.IO) {
            Miu4RaceModeManager.readCurrentValue()
        }.onSuccess {
            probe.value = it
            status.value = when (it.state) {
                Miu4RaceModeManager.ByteState.STOCK -> "ROAD MODE confirmed"
                Miu4RaceModeManager.ByteState.RACE -> "RACE MODE confirmed"
                Miu4RaceModeManager.ByteState.UNKNOWN -> "Unknown mode value"
            }
            // Only an UNKNOWN value counts as an error; STOCK and RACE both show the status in
            // green.
            statusError.value = it.state == Miu4RaceModeManager.ByteState.UNKNOWN
        }.onFailure {
            // Clearing the old probe stops an earlier ROAD or RACE result from showing next to the
            // failure message.
            probe.value = null
            status.value = it.message ?: "Read failed"
            statusError.value = true
        }
        reading.value = false
    }

    // Keyed on Unit, so it reads once per entry into composition and not on every recomposition.
    LaunchedEffect(Unit) { readMode() }

    val byte = probe.value
    val isReading = reading.value
    // isReading is checked first so a result from an earlier read is hidden during a re-read. For
    // example, after RACE the user taps READ AGAIN and the headline shows READING until the new
    // result arrives. A non-null probe with any other state gives UNKNOWN, and a failed read
    // (null) gives "--".
    val headline = when {
        isReading -> "READING"
        byte?.state == Miu4RaceModeManager.ByteState.STOCK -> "ROAD"
        byte?.state == Miu4RaceModeManager.ByteState.RACE -> "RACE"
        byte != null -> "UNKNOWN"
        else -> "--"
    }
    // Shows "--" both during a read and after a failure; otherwise the raw byte goes through the
    // manager's hex formatter.
    val hexValue = if (isReading || byte == null) "--" else Miu4RaceModeManager.hexByte(byte.value)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // Decorative red bars, 48dp tall, at the top and bottom edges of the screen.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(48.dp)
                .background(ErrorRed)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(48.dp)
                .background(ErrorRed)
        )

        // The large bottom padding keeps this content clear of the bottom bar and of the BACK box
        // drawn above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .padding(bottom = 116.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(82.dp))
            Text(
                "ROAD / RACE MODE",
                fontSize = 28.sp,
                color = TextBlack,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(7.dp))
            Text(
                "VESPA MIU4  •  READ ONLY",
                fontSize = 13.sp,
                color = TextGrey,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(34.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CardGrey, RoundedCornerShape(6.dp))
                    .padding(horizontal = 16.dp, vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = headline,
                    fontSize = 42.sp,
                    color = when (byte?.state) {
                        Miu4RaceModeManager.ByteState.STOCK,
                        Miu4RaceModeManager.ByteState.RACE -> SuccessGreen
                        Miu4RaceModeManager.ByteState.UNKNOWN -> ErrorRed
                        null -> TextGrey
                    },
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    "C4145B = $hexValue",
                    fontSize = 22.sp,
                    color = TextBlack,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = when (byte?.state) {
                        Miu4RaceModeManager.ByteState.STOCK -> "F2 = ROAD"
                        Miu4RaceModeManager.ByteState.RACE -> "8E = RACE"
                        Miu4RaceModeManager.ByteState.UNKNOWN -> "Expected F2 or 8E"
                        null -> "F2 = ROAD  •  8E = RACE"
                    },
                    fontSize = 13.sp,
                    color = TextGrey,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Retry button: red and clickable when idle, grey and disabled while a read is
            // running.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (!isReading) ErrorRed else LockedGrey, RoundedCornerShape(6.dp))
                    .clickable(enabled = !isReading) { scope.launch { readMode() } }
                    .padding(vertical = 17.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isReading) "READING..." else "READ AGAIN",
                    fontSize = 15.sp,
                    color = if (!isReading) Color.White else TextGrey,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            // Shows either the mapped state message or the exception message from a failed read,
            // coloured by statusError.
            Text(
                text = status.value,
                fontSize = 13.sp,
                color = if (statusError.value) ErrorRed else SuccessGreen,
                textAlign = TextAlign.Center
            )
        }

        // Declared after the column so it is drawn over it at the bottom, just above the red bar;
        // it is disabled during a read, so the user cannot leave mid-read.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 48.dp)
                .background(Color.White)
                .clickable(enabled = !isReading, onClick = onBack)
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "BACK",
                fontSize = 16.sp,
                color = if (isReading) TextGrey else TextBlack,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Clickable summary card; it only forwards the tap to onClick and performs no read itself.
 */
@Composable
fun Miu4RaceModeServiceCard(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardGrey, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "ROAD / RACE MODE",
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                color = TextBlack,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text("READ ONLY", fontSize = 12.sp, color = SuccessGreen, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text("Read MIU4 mode value at C4145B", fontSize = 13.sp, color = TextGrey)
    }
}
