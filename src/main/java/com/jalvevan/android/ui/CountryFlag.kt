package com.jalvevan.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvevan.android.R

/**
 * Server lists use ISO alpha-2 codes, "EU", "ARKAD" and "RU-" routes; case is not guaranteed.
 */
private fun flagKindFor(country: String): FlagKind? =
    when (country.uppercase()) {
        "DE" -> FlagKind.GERMANY
        "FR" -> FlagKind.FRANCE
        "NL" -> FlagKind.NETHERLANDS
        "FI" -> FlagKind.FINLAND
        "US" -> FlagKind.UNITED_STATES
        "RU" -> FlagKind.RUSSIA
        "PL" -> FlagKind.POLAND
        "IT" -> FlagKind.ITALY
        "BE" -> FlagKind.BELGIUM
        "AM" -> FlagKind.ARMENIA
        "ES" -> FlagKind.SPAIN
        "CZ" -> FlagKind.CZECHIA
        "CH" -> FlagKind.SWITZERLAND
        "GR" -> FlagKind.GREECE
        "GE" -> FlagKind.GEORGIA
        "GB" -> FlagKind.UNITED_KINGDOM
        "SG" -> FlagKind.SINGAPORE
        "KZ" -> FlagKind.KAZAKHSTAN
        "BY" -> FlagKind.BELARUS
        "TR" -> FlagKind.TURKEY
        "RU-DE" -> FlagKind.MOSCOW_TO_GERMANY
        "RU-FR" -> FlagKind.MOSCOW_TO_FRANCE
        "RU-NL" -> FlagKind.MOSCOW_TO_NETHERLANDS
        "ARKAD" -> FlagKind.ARKAD
        "RU-ARKAD" -> FlagKind.MOSCOW_TO_ARKAD
        "EU" -> FlagKind.EUROPE
        else -> null
    }

/**
 * Only these kinds ship a picture; the others are drawn as a labelled box.
 */
private fun flagDrawable(kind: FlagKind): Int? =
    when (kind) {
        FlagKind.UNITED_STATES -> R.drawable.flag_us
        FlagKind.UNITED_KINGDOM -> R.drawable.flag_gb
        FlagKind.SINGAPORE -> R.drawable.flag_sg
        FlagKind.KAZAKHSTAN -> R.drawable.flag_kz
        FlagKind.TURKEY -> R.drawable.flag_tr
        FlagKind.BELARUS -> R.drawable.flag_by
        FlagKind.MOSCOW_TO_GERMANY -> R.drawable.flag_rude
        FlagKind.MOSCOW_TO_FRANCE -> R.drawable.flag_rufr
        FlagKind.MOSCOW_TO_NETHERLANDS -> R.drawable.flag_runl
        FlagKind.ARKAD -> R.drawable.flag_arkad
        FlagKind.MOSCOW_TO_ARKAD -> R.drawable.flag_ruarkad
        else -> null
    }

@Composable
internal fun CountryFlag(
    country: String,
    modifier: Modifier,
    alpha: Float,
) {
    val drawable = flagKindFor(country)?.let(::flagDrawable)
    if (drawable != null) {
        Image(
            painter = painterResource(drawable),
            contentDescription = country.uppercase(),
            modifier = modifier,
            contentScale = ContentScale.Crop,
            alpha = alpha,
        )
    } else {
        // The code itself is the label, so an unknown code still tells the servers apart.
        Box(
            modifier
                .alpha(alpha)
                .background(Color(0xFF3A4656)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = country.uppercase(),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun ServerProbeLoadingMark() {
    CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        color = Color.White,
        strokeWidth = 2.dp,
    )
}

@Composable
internal fun UnavailableServerMark() {
    Box(
        Modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(Color(0xFFE5484D)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "!",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
