/*
 * Renders the recording bar by reading the transcript preview, error and input levels from a
 * Dictation and showing them above a row of cancel, stop and send controls. VoiceBar keeps no
 * state of its own apart from a scroll position, so each recomposition redraws from whatever the
 * dictation holds at that moment. Taps are passed straight to the onCancel, onStop and onSend
 * callbacks, and send is blocked while canSend is false. RoundButton draws each circular control,
 * and Waveform paints the level history on a Canvas with the newest sample at the right edge.
 */
package com.alteria.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alteria.app.voice.Dictation

/**
 * The dictation bar shown while recording.
 *
 * A live transcript preview (top, auto-scrolling) sits above a capsule
 * toolbar: cancel ✕ on the left, the live waveform filling the middle,
 * then stop ■ and send ↑ on the right.
 */
@Composable
fun VoiceBar(
  dictation: Dictation,
  canSend: Boolean,
  onCancel: () -> Unit,
  onStop: () -> Unit,
  onSend: () -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  Column(modifier = Modifier.fillMaxWidth()) {
    // Live transcript preview. Capped in height; once it outgrows the cap it
    // scrolls to keep the newest text visible.
    val scroll = rememberScrollState()
    val preview = dictation.preview
    // Keyed on the preview text, so the effect restarts on every transcript change and jumps to
    // the bottom. Without it, a preview taller than the 180dp cap would leave the newest words
    // hidden below.
    LaunchedEffect(preview) { scroll.scrollTo(scroll.maxValue) }
    Box(
      modifier =
        Modifier.fillMaxWidth()
          .heightIn(max = 180.dp)
          .verticalScroll(scroll)
          .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
      val error = dictation.error
      // An error takes precedence over the transcript. An empty preview with no error shows the
      // placeholder instead of a blank box.
      val transcript =
        error ?: dictation.preview.ifEmpty { "Listening…" }
      // The branch order matches the text choice above: error colour first, then dimmed onSurface
      // for real transcript text, and the variant colour for the placeholder.
      val color =
        when {
          error != null -> colors.error
          dictation.preview.isNotEmpty() -> colors.onSurface.copy(alpha = 0.75f)
          else -> colors.onSurfaceVariant
        }
      Text(
        transcript,
        color = color,
        fontSize = 18.sp,
        fontStyle = if (error != null) FontStyle.Normal else FontStyle.Italic,
        lineHeight = 26.sp,
      )
    }

    Row(
      modifier =
        Modifier.fillMaxWidth()
          .clip(RoundedCornerShape(30.dp))
          .background(colors.surfaceContainerHigh)
          .border(1.dp, colors.outlineVariant, RoundedCornerShape(30.dp))
          .padding(6.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      RoundButton(
        icon = Icons.Default.Close,
        label = "Cancel",
        containerColor = colors.surfaceContainerHighest,
        contentColor = colors.onSurface,
        onClick = onCancel,
      )
      // weight(1f) gives the waveform whatever width is left after the three fixed 44dp buttons
      // and the 6dp spacer.
      Waveform(
        levels = dictation.levels,
        modifier = Modifier.weight(1f).height(32.dp).padding(horizontal = 12.dp),
      )
      RoundButton(
        icon = Icons.Default.Stop,
        label = "Stop",
        containerColor = colors.surfaceContainerHighest,
        contentColor = colors.onSurface,
        onClick = onStop,
      )
      Spacer(Modifier.width(6.dp))
      // Always visible, but dimmed and disabled until sending is possible.
      RoundButton(
        icon = Icons.Default.ArrowUpward,
        label = "Send",
        containerColor = if (canSend) colors.primary else colors.surfaceVariant,
        contentColor = if (canSend) colors.onPrimary else colors.onSurfaceVariant,
        enabled = canSend,
        onClick = onSend,
      )
    }
  }
}

@Composable
private fun RoundButton(
  icon: ImageVector,
  label: String,
  containerColor: Color,
  contentColor: Color,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  // The clip comes before the background and clickable, so both the fill and the touch ripple are
  // circular. When enabled is false, clickable ignores taps.
  Box(
    modifier =
      Modifier.size(44.dp)
        .clip(CircleShape)
        .background(containerColor)
        .clickable(enabled = enabled, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    Icon(icon, contentDescription = label, tint = contentColor)
  }
}

/** Minimal scrolling waveform — bars for recent input levels, dots for quiet ones. */
@Composable
private fun Waveform(levels: List<Float>, modifier: Modifier = Modifier) {
  val barColor = MaterialTheme.colorScheme.onSurface
  val dotColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
  Canvas(modifier) {
    val barWidth = 6.dp.toPx()
    val gap = 3.dp.toPx()
    // This is the number of 6dp slots that fit across the canvas, for example 20 on a 120dp width.
    // It is at least 1, so a zero-width canvas still counts one slot.
    val count = (size.width / barWidth).toInt().coerceAtLeast(1)
    // takeLast keeps only the newest samples that fit. Older levels scroll off the left side.
    val visible = levels.takeLast(count)
    val centerY = size.height / 2f
    repeat(count) { i ->
      val x = size.width - (count - i) * barWidth + barWidth / 2f
      // This offset right-aligns a short history. With count 20 and 5 samples, slots 0–14 get
      // negative indices, fall back to 0f and become dots, while slot 15 shows the oldest sample.
      val sample = visible.getOrNull(i - (count - visible.size)) ?: 0f
      if (sample < 0.12f) {
        drawCircle(dotColor, radius = 1.5.dp.toPx(), center = Offset(x, centerY))
      } else {
        // A sample is mapped to between 20% and 100% of the canvas height. For example, 0.5 gives
        // (0.4 + 0.2) = 0.6, which is a 19.2dp line on the 32dp bar. The 3dp stroke width leaves
        // 3dp of space inside each 6dp slot.
        val half = (sample * 0.8f + 0.2f) * size.height / 2f
        drawLine(
          color = barColor,
          start = Offset(x, centerY - half),
          end = Offset(x, centerY + half),
          strokeWidth = gap,
          cap = StrokeCap.Round,
        )
      }
    }
  }
}
