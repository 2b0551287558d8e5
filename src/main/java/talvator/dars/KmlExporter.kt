/*
 * Builds KML 2.2 documents as plain strings from either live drone snapshots or a recorded
 * detection session, then writes each to a timestamped file. Each public writer calls one private
 * builder, and that builder assembles the output with a StringBuilder. Every builder emits the
 * style blocks first, then one Placemark per drone and per known operator, and each Placemark
 * points back to a style by its id. Text from broadcast data passes through escapeXml for element
 * text, or is wrapped in CDATA for descriptions, so the output stays well-formed XML.
 */
package talvator.dars

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Generates KML files from drone detections and tracks.
 */
object KmlExporter {

    /**
     * Shared by both writers; Locale.US keeps the digits in file names ASCII on every device
     * locale.
     */
    private val DATE_FORMAT = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    /**
     * Build a KML Document with all drones that have a known position.
     */
    private fun buildDronesKml(drones: List<AircraftSnapshot>): String {
        // Emits the current position of each drone, plus its operator's position when one is
        // known, with no track lines.
        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.appendLine("""<kml xmlns="http://www.opengis.net/kml/2.2">""")
        sb.appendLine("""<Document>""")
        sb.appendLine("""<name>Remote ID Detections</name>""")

        // Styles
        sb.appendLine(droneStyleXml())
        // Styles must come before the Placemarks because the styleUrl values #droneStyle and
        // #operatorStyle refer to these ids.
        sb.appendLine(operatorStyleXml())

        for (drone in drones) {
            // A drone without location data gets no Placemark, and so no operator Placemark
            // either.
            val loc = drone.locationData ?: continue
            // A fix is skipped only when both values are zero, so a point at latitude 0 and
            // longitude 5 is still exported.
            if (loc.latitude == 0.0 && loc.longitude == 0.0) continue

            val name = drone.displayName
            val desc = describeDrone(drone)
            // An altitudeAgl of exactly -1000.0 is written as 0.0; any other value is kept as it
            // is.
            val alt = if (loc.altitudeAgl != -1000.0) loc.altitudeAgl else 0.0

            sb.appendLine("<Placemark>")
            sb.appendLine("<name>${escapeXml(name)}</name>")
            sb.appendLine("<styleUrl>#droneStyle</styleUrl>")
            sb.appendLine(desc)
            sb.appendLine("<Point>")
            sb.appendLine("<altitudeMode>relativeToGround</altitudeMode>")
            // KML orders coordinates as longitude, latitude, altitude, so lat 40.5, lon -105.2,
            // alt 30.0 is written as "-105.2,40.5,30.0".
            sb.appendLine("<coordinates>${loc.longitude},${loc.latitude},${alt}</coordinates>")
            sb.appendLine("</Point>")
            sb.appendLine("</Placemark>")

            // Operator position
            val sys = drone.systemInfo
            // Unlike the drone check, the operator is written only when both latitude and
            // longitude are nonzero.
            if (sys != null && (sys.latitude != 0.0 && sys.longitude != 0.0)) {
                sb.appendLine("<Placemark>")
                sb.appendLine("<name>${escapeXml(name)} Operator</name>")
                sb.appendLine("<styleUrl>#operatorStyle</styleUrl>")
                sb.appendLine("<Point>")
                sb.appendLine("<coordinates>${sys.longitude},${sys.latitude},0</coordinates>")
                sb.appendLine("</Point>")
                sb.appendLine("</Placemark>")
            }
        }

        sb.appendLine("</Document>")
        sb.appendLine("</kml>")
        return sb.toString()
    }

    /**
     * Build a session KML with flight tracks.
     */
    private fun buildSessionKml(session: DetectionSession): String {
        // Emits one line per track, a marker at the track's last point, and an optional operator
        // marker, all under a session-named Document.
        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.appendLine("""<kml xmlns="http://www.opengis.net/kml/2.2">""")
        sb.appendLine("""<Document>""")
        sb.appendLine("""<name>Remote ID Session ${escapeXml(session.dateTimeText)}</name>""")

        // trackStyle is defined only here, because only session exports draw LineStrings.
        sb.appendLine(trackStyleXml())
        sb.appendLine(droneStyleXml())
        sb.appendLine(operatorStyleXml())

        for (track in session.tracks) {
            // A track with fewer than two points gets no line, no final-position marker and no
            // operator marker.
            if (track.points.size < 2) continue

            // Track LineString
            sb.appendLine("<Placemark>")
            sb.appendLine("<name>${escapeXml(track.displayName)} Track</name>")
            sb.appendLine("<styleUrl>#trackStyle</styleUrl>")
            sb.appendLine("<LineString>")
            sb.appendLine("<tessellate>1</tessellate>")
            sb.appendLine("<altitudeMode>relativeToGround</altitudeMode>")
            sb.append("<coordinates>")
            for (p in track.points) {
                // Tuples are separated by spaces, as KML requires; the trailing space before the
                // closing tag is allowed.
                sb.append("${p.longitude},${p.latitude},${p.altitudeAgl} ")
            }
            sb.appendLine()
            sb.appendLine("</coordinates>")
            sb.appendLine("</LineString>")
            sb.appendLine("</Placemark>")

            // Final drone position
            val lastPt = track.points.last()
            // last() cannot throw here, because the size check above guarantees at least two
            // points.
            sb.appendLine("<Placemark>")
            sb.appendLine("<name>${escapeXml(track.displayName)}</name>")
            sb.appendLine("<styleUrl>#droneStyle</styleUrl>")
            sb.appendLine(describeTrack(track))
            sb.appendLine("<Point>")
            sb.appendLine("<altitudeMode>relativeToGround</altitudeMode>")
            sb.appendLine("<coordinates>${lastPt.longitude},${lastPt.latitude},${lastPt.altitudeAgl}</coordinates>")
            sb.appendLine("</Point>")
            sb.appendLine("</Placemark>")

            // Operator
            if (track.operatorLat != 0.0 && track.operatorLon != 0.0) {
                sb.appendLine("<Placemark>")
                sb.appendLine("<name>${escapeXml(track.displayName)} Operator</name>")
                sb.appendLine("<styleUrl>#operatorStyle</styleUrl>")
                sb.appendLine("<Point>")
                sb.appendLine("<coordinates>${track.operatorLon},${track.operatorLat},0</coordinates>")
                sb.appendLine("</Point>")
                sb.appendLine("</Placemark>")
            }
        }

        sb.appendLine("</Document>")
        sb.appendLine("</kml>")
        return sb.toString()
    }

    /**
     * Builds the description lines in a fixed order and skips a blank manufacturer, model or
     * operator key; MAC, point count and duration are always included.
     */
    private fun describeTrack(track: DroneTrack): String {
        val parts = mutableListOf<String>()
        if (track.manufacturer.isNotBlank()) parts.add("Manufacturer: ${track.manufacturer}")
        if (track.model.isNotBlank()) parts.add("Model: ${track.model}")
        parts.add("MAC: ${track.macAddress}")
        parts.add("Points: ${track.points.size}")
        parts.add("Duration: ${track.durationText}")
        if (track.operatorId.isNotBlank()) parts.add("Operator ID: ${track.operatorId}")
        // Keep broadcast values from closing the CDATA section early
        val body = parts.joinToString("") { "$it<br/>" }.replace("]]>", "]]]]><![CDATA[>")
        // For example, a value "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser reads back
        // as "a]]>b" spread over two CDATA sections.
        return "<description><![CDATA[$body]]></description>"
    }

    /**
     * Each optional part of the snapshot adds its lines only when it is non-null, so a snapshot
     * with none of them yields an empty CDATA body.
     */
    private fun describeDrone(drone: AircraftSnapshot): String {
        val parts = mutableListOf<String>()
        drone.faaRecord?.let { faa ->
            if (!faa.make.isNullOrBlank()) parts.add("Manufacturer: ${faa.make}")
            if (!faa.model.isNullOrBlank()) parts.add("Model: ${faa.model}")
        }
        drone.connectionDetails?.let { conn ->
            parts.add("MAC: ${conn.address}")
            parts.add("RSSI: ${conn.rssi} dBm")
            parts.add("Transport: ${conn.transport}")
        }
        // A non-null identity string is added even when it is blank.
        drone.identityString?.let { parts.add("UAS ID: $it") }
        drone.locationData?.let { loc ->
            parts.add("Speed: ${"%.1f".format(loc.speedMs)} m/s")
            parts.add("Status: ${loc.status}")
        }
        drone.operatorIdData?.let { op ->
            val operatorId = op.payloadText
            // A null or blank payload text adds no Operator ID line.
            if (!operatorId.isNullOrBlank()) parts.add("Operator ID: $operatorId")
        }
        // Keep broadcast values from closing the CDATA section early
        val body = parts.joinToString("") { "$it<br/>" }.replace("]]>", "]]]]><![CDATA[>")
        return "<description><![CDATA[$body]]></description>"
    }

    // Style definitions
    private fun droneStyleXml() = """<Style id="droneStyle">
  <IconStyle><color>ff41ff00</color><scale>1.2</scale>
    <Icon><href>http://maps.google.com/mapfiles/kml/shapes/airports.png</href></Icon>
  </IconStyle>
</Style>"""

    private fun operatorStyleXml() = """<Style id="operatorStyle">
  <IconStyle><color>ff00a5ff</color><scale>1.0</scale>
    <Icon><href>http://maps.google.com/mapfiles/kml/shapes/man.png</href></Icon>
  </IconStyle>
</Style>"""

    private fun trackStyleXml() = """<Style id="trackStyle">
  <LineStyle><color>ff3c3cff</color><width>2</width></LineStyle>
</Style>"""

    /**
     * & is replaced first so the entities created by the later replacements are not escaped again;
     * "A&B<1>" becomes "A&amp;B&lt;1&gt;".
     */
    private fun escapeXml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Build and save a KML file from drone detections.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeDronesKml(drones: List<AircraftSnapshot>, outputDir: File): File {
        // The result of mkdirs is ignored; if the directory still does not exist, writeText throws
        // the declared IOException.
        outputDir.mkdirs()
        val timestamp = DATE_FORMAT.format(Date())
        // Names have second resolution, so two exports within the same second share a name, and
        // writeText replaces the earlier file.
        val filename = "remoteid_${timestamp}.kml"
        val outputFile = File(outputDir, filename)
        // writeText encodes as UTF-8 by default, which matches the encoding stated in the XML
        // declaration.
        outputFile.writeText(buildDronesKml(drones))
        return outputFile
    }

    /**
     * Build and save a KML file from a session.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeSessionKml(session: DetectionSession, outputDir: File): File {
        // Works like writeDronesKml except for the builder and the "remoteid_session_" prefix, so
        // session and live files never share a name.
        outputDir.mkdirs()
        val timestamp = DATE_FORMAT.format(Date())
        val filename = "remoteid_session_${timestamp}.kml"
        val outputFile = File(outputDir, filename)
        outputFile.writeText(buildSessionKml(session))
        return outputFile
    }
}
