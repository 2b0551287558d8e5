/*
 * Renders the plugin's licenses and attributions screen in Jetpack Compose and, on request, the
 * full text of one bundled license. LicensesView keeps a nullable (label, asset path) pair in
 * remembered state. Each LicenseCard that has a licenseRef shows a tap target that writes its pair
 * into that state through onViewLicense. While the pair is set, LicensesView composes
 * FullLicenseText instead of the list; that view reads the asset file, and its back button clears
 * the pair again. The outer onBack is used only to leave the whole screen.
 */
package talvator.dars

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entry point of the screen. onBack is wired only to the top bar's arrow and is the caller's way
 * out. Moving between the list and a full license text stays inside this function's own state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicensesView(
    onBack: () -> Unit,
) {
    // Holds the (label, asset path) pair of the license being read, or null while the list is
    // shown. It is remembered only within this composition, so it starts at null each time the
    // screen is entered.
    val selected = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Destructures the pair set by a card, e.g. ("MIT License", "licenses/mit.txt") from the
    // usb-serial card, into the detail view's title and asset. The lambda passed as its back
    // action resets the state to null, which recomposes back to the list.
    selected.value?.let { (title, asset) ->
        FullLicenseText(title, asset) { selected.value = null }
        // Returning here skips composing the list entirely while a license is open. Because the
        // list leaves composition, its rememberScrollState is dropped too, so coming back from a
        // license shows the list scrolled to the top.
        return
    }
    // Full-screen column holding the app bar, the divider, then the scrolling card list, which
    // takes the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColors.panelBackground),
        verticalArrangement = Arrangement.Top
    ) {
        // Here the back arrow calls the caller's onBack, not the state reset used by the detail
        // view.
        TopAppBar(
            title = { Text(text = "Licenses") },
            navigationIcon = {
                IconButton(
                    onClick = onBack,
                ) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = ThemeColors.panelBackground,
                navigationIconContentColor = ThemeColors.primaryGreen,
                titleContentColor = ThemeColors.white
            )
        )
        // 1dp hairline under the top bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ThemeColors.outline)
        )
        // verticalScroll comes before padding, so the 12dp inset scrolls with the content rather
        // than framing a fixed viewport. spacedBy(10.dp) puts 10dp between cards and also before
        // the closing note and the spacer.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Disclaimer / limitations — shown first, before the attributions.
            LicenseCard(
                title = "Disclaimer",
                subtitle = "Advisory only · no warranty",
                tag = "",
                body = "D.A.R.S. shows only drones that broadcast Remote ID. Remote ID data comes from the drone itself and can be missing, wrong or spoofed. D.A.R.S. is not a certified traffic, collision-avoidance or counter-UAS system; do not rely on it for flight safety. " +
                    "The software is provided \"as is\", without warranty of any kind; you use it at your own risk. " +
                    "You are responsible for complying with the laws where you use it — radio reception, data protection, counter-UAS and drone operation rules.",
            )

            // Privacy & data.
            LicenseCard(
                title = "Privacy & data",
                subtitle = "No analytics, no tracking, no D.A.R.S. account or server",
                tag = "",
                body = "Stored on this device: detection history (CSV in atak/dars, including drone AND pilot positions), KML exports (atak/export), classifications, labels, alert zones and settings. DJI credentials and the RTMP URL are stored on this device only (the URL encrypted).\n\n" +
                    "Sent from this device: detected drones, pilots, classifications and labels to your own TAK network; drone serial numbers not in the bundled database to the FAA (uasdoc.faa.gov) and FCC IDs to the FCC (fcc.gov) to look up make and model (turn off in Settings > General > Drone model lookup); the D.A.R.S. picture, your DJI credentials (at pairing) and the RTMP URL to DJI Pilot 2 on your local network, only when you enable that output.\n\n" +
                    "Pilot positions can be personal data (e.g. under the EU GDPR). Keep and share history files only as your local rules allow, and delete them when no longer needed.",
            )

            // Cards without a licenseRef, like this one, render no VIEW FULL TEXT link and keep
            // LicenseCard's no-op onViewLicense default.
            LicenseCard(
                title = "Security & support",
                subtitle = "plugin-support.example",
                tag = "",
                body = "Report security issues or bugs through plugin-support.example. Updates, including security fixes, are delivered through Google Play and TAK.gov. " +
                    "In network mode, use the Enterprise Map output only on your own Wi-Fi or hotspot and turn on Require PIN — otherwise any device on the network can pair and receive your DJI credentials.",
            )

            // Each licensed component passes its label and asset path as a pair, and the label
            // becomes the title of the full-text view. Components under the same license point at
            // the same asset file, as the three Apache 2.0 cards do.
            LicenseCard(
                title = "OpenDroneID Android Receiver",
                subtitle = "© 2019–2021 Intel Corporation, © 2021 Skydio Inc, and OpenDroneID contributors",
                tag = "Apache License 2.0 (SPDX: Apache-2.0)",
                body = "Remote ID frame parsing, data model and the Bluetooth / Wi-Fi Beacon / Wi-Fi NaN scanners are derived from the OpenDroneID receiver-android project, and were modified for this plugin. Licensed under the Apache License, Version 2.0.",
                licenseRef = "Apache License 2.0" to "licenses/apache-2.0.txt",
                onViewLicense = { selected.value = it },
            )

            // This card uses a separate MIT asset from the usb-serial card. Each MIT entry
            // therefore opens its own text file, even though both share the label MIT License.
            LicenseCard(
                title = "FAA Remote ID serial database",
                subtitle = "Data: U.S. Federal Aviation Administration, UAS Declarations of Compliance (public). Built with faa-rid-lookup, © 2025 Pat Sample.",
                tag = "Public U.S. Government data · tool: MIT License (SPDX: MIT)",
                body = "The bundled drone serial database (manufacturer/model lookup) was compiled from the FAA's public Remote ID compliance records using the faa-rid-lookup tool. " +
                    "Online lookups query uasdoc.faa.gov and the FCC Equipment Authorization System (fcc.gov). D.A.R.S. is not affiliated with or endorsed by the FAA or FCC; data may be incomplete or out of date.",
                licenseRef = "MIT License" to "licenses/mit-faa-rid-lookup.txt",
                onViewLicense = { selected.value = it },
            )

            LicenseCard(
                title = "NanoHTTPD + NanoHTTPD-WebSocket",
                subtitle = "© 2012–2016 nanohttpd",
                tag = "BSD 3-Clause License (SPDX: BSD-3-Clause)",
                body = "Used for the local DJI Pilot 2 map connection (HTTP + WebSocket).",
                licenseRef = "BSD 3-Clause License" to "licenses/bsd-3-clause.txt",
                onViewLicense = { selected.value = it },
            )

            // Trademark notices carry a tag but no licenseRef, so they show title, subtitle, tag
            // and body only.
            LicenseCard(
                title = "DJI Pilot 2 interoperability",
                subtitle = "\"DJI\" and \"DJI Pilot 2\" are trademarks of SZ DJI Technology Co., Ltd.",
                tag = "Trademark notice",
                body = "D.A.R.S. is not affiliated with, endorsed by, or sponsored by DJI. " +
                    "The DJI Pilot 2 output uses the publicly documented DJI Cloud API with the user's own DJI developer credentials.",
            )

            LicenseCard(
                title = "usb-serial-for-android",
                subtitle = "© Chris Sample and contributors",
                tag = "MIT License (SPDX: MIT)",
                body = "Used for the USB serial transport.",
                licenseRef = "MIT License" to "licenses/mit.txt",
                onViewLicense = { selected.value = it },
            )

            LicenseCard(
                title = "Jetpack Compose & AndroidX",
                subtitle = "© The Android Open Source Project",
                tag = "Apache License 2.0",
                body = "UI toolkit, Lifecycle and supporting libraries.",
                licenseRef = "Apache License 2.0" to "licenses/apache-2.0.txt",
                onViewLicense = { selected.value = it },
            )

            LicenseCard(
                title = "Kotlin & kotlinx.coroutines",
                subtitle = "© JetBrains s.r.o. and contributors",
                tag = "Apache License 2.0",
                body = "Kotlin standard library and coroutines.",
                licenseRef = "Apache License 2.0" to "licenses/apache-2.0.txt",
                onViewLicense = { selected.value = it },
            )

            LicenseCard(
                title = "ATAK / TAK",
                subtitle = "ATAK and TAK are trademarks of the TAK Product Center (U.S. Government).",
                tag = "Trademark notice",
                body = "This is an independent plugin for use with ATAK-CIV. " +
                    "It is not endorsed by, sponsored by, or affiliated with the TAK Product Center or the U.S. Government.",
            )

            // With an empty tag and body, LicenseCard draws only the title and subtitle here,
            // because both blocks are skipped by their isNotEmpty checks.
            LicenseCard(
                title = "D.A.R.S. - Drone Awareness Relay System",
                subtitle = "© 2026 Alex Example - examplestudio",
                tag = "",
                body = "",
            )

            // Closing note that points readers to the per-card links above it.
            Text(
                text = "Full license texts are bundled with this app — tap “VIEW FULL TEXT” on a component above. Trademarks are the property of their respective owners.",
                style = MaterialTheme.typography.labelSmall,
                color = ThemeColors.mutedText
            )

            // Adds room after the note. With the 10dp spacedBy gap before it and the 12dp bottom
            // padding after it, the list ends 10 + 8 + 12 = 30dp below the note.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws one attribution card. Title and subtitle always appear; tag and body appear only when
 * non-empty, and the link appears only when licenseRef is non-null. The link hands the pair back
 * through onViewLicense, so the card keeps no state of its own.
 */
@Composable
private fun LicenseCard(
    title: String,
    subtitle: String,
    tag: String,
    body: String,
    licenseRef: Pair<String, String>? = null,
    onViewLicense: (Pair<String, String>) -> Unit = {},
) {
    // One shape instance is shared by clip and border, so the outline follows the same 14dp
    // corners as the clipped area.
    val shape = RoundedCornerShape(14.dp)
    // Clipping first means the 1dp grey border and the card fill both follow the rounded
    // outline instead of a square box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, ThemeColors.outline, shape)
            .background(ThemeColors.cardBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Stacks the decorative top line above the padded content without any spacing between
        // them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // A 1dp line across the top of the card that fades from transparent at both edges to
            // primaryGreen in the middle. It sits outside the padding, so it spans the card's full
            // width.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                ThemeColors.primaryGreen,
                                Color.Transparent
                            )
                        )
                    )
            )
            // Inner content gets 14dp padding on all sides and 6dp between consecutive rows.
            // Optional rows that are skipped leave no gap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = ThemeColors.white,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = ThemeColors.valueText
                )
                // An empty tag suppresses the monospace tag row, as on the disclaimer, privacy and
                // security cards.
                if (tag.isNotEmpty()) {
                    Text(
                        text = tag,
                        style = MaterialTheme.typography.labelSmall,
                        color = ThemeColors.primaryGreen,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // Body is optional too; only the final app card passes an empty body.
                if (body.isNotEmpty()) {
                    Text(
                        text = body,
                        style = MaterialTheme.typography.labelSmall,
                        color = ThemeColors.mutedText
                    )
                }
                // Shown only when licenseRef is given. clickable sits on the link text alone, so
                // only its bounds react to taps, not the whole card. The pair passed on is rebuilt
                // from its parts and carries the same label and asset.
                licenseRef?.let { (label, asset) ->
                    Text(
                        text = "VIEW FULL TEXT →",
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .clickable { onViewLicense(label to asset) },
                        style = MaterialTheme.typography.labelSmall,
                        color = ThemeColors.primaryGreen,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** Shows a license's full text (read from the plugin assets) in place of the attributions list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FullLicenseText(title: String, asset: String, onBack: () -> Unit) {
    // The context from composition is needed to reach the app's AssetManager.
    val ctx = LocalContext.current
    // Keyed by asset path, so the file is read once per selection rather than on every
    // recomposition. Opening another license goes back through the list, which removes this
    // composable, so the text is read again.
    val text = remember(asset) {
        try {
            // use closes the reader after the whole file has been read into one string. Any
            // failure, such as an asset path that does not exist, falls back to a message naming
            // that path, so the screen still shows text instead of crashing.
            ctx.assets.open(asset).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            "Unable to load license text ($asset)."
        }
    }
    // Same frame as the list view (background, app bar, divider), so switching between the two
    // keeps the bar and background in place.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColors.panelBackground),
        verticalArrangement = Arrangement.Top
    ) {
        // The title comes from the card's label. Its explicit primaryGreen color overrides the
        // bar's white titleContentColor.
        TopAppBar(
            title = {
                Text(
                    text = title, color = ThemeColors.primaryGreen,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall
                )
            },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = ThemeColors.panelBackground,
                navigationIconContentColor = ThemeColors.primaryGreen,
                titleContentColor = ThemeColors.white
            )
        )
        // Divider matching the one under the list view's bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ThemeColors.outline)
        )
        // The whole file is one Text inside a vertical scroll. Monospace at 10sp keeps a
        // plain-text license's line breaks and indentation aligned. fillMaxSize lets the text take
        // all the height below the divider, so the scroll area covers the rest of the screen.
        Text(
            text = text,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            style = MaterialTheme.typography.labelSmall,
            color = ThemeColors.valueText,
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp
        )
    }
}
