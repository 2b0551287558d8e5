/*
 * Reads detection CSV files from a directory and turns each into a DetectionSession holding one
 * DroneTrack per MAC address. loadHistory selects and orders the files. parseFile streams rows
 * into per-MAC maps for first and last seen times, position samples, names, operator position and
 * manufacturer/model, then folds those maps into tracks. An exception inside one file drops only
 * that file.
 */
package talvator.dars

import com.galdetix.coremap.log.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Loads DARS CSV history files and groups them into DetectionSession objects, each containing the
 * DroneTrack records found in that file.
 */
object DroneHistoryLoader {

    private const val TAG = "DroneID.History"
    /**
     * Parses the part of a file name between "DARS_" and ".csv". This one instance is shared by
     * every parseFile call, and SimpleDateFormat keeps mutable parse state.
     */
    private val DATE_FORMAT = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US)

    /**
     * Scan [directory] for non-empty DARS_*.csv files, parse them, and return the sessions that
     * contain tracks, sorted newest-first.
     */
    fun loadHistory(directory: File): List<DetectionSession> {
        if (!directory.exists()) return emptyList()

        // listFiles returns null when the path is not a readable directory, which also yields an
        // empty list. Zero-length files are dropped before any parsing.
        val files = directory.listFiles { f -> f.name.startsWith("DARS_") && f.name.endsWith(".csv") && f.length() > 0 }
            ?: return emptyList()

        // Files that fail to parse, or that have no accepted rows, are removed. Sessions are
        // ordered by the name timestamp, or by last-modified time when the name has none.
        return files.mapNotNull { parseFile(it) }
            .filter { it.tracks.isNotEmpty() }
            .sortedByDescending { it.sessionDate }
    }

    /**
     * Parse a single CSV detection file into a DetectionSession. Returns null on I/O or parse
     * error.
     */
    fun parseFile(file: File): DetectionSession? {
        return try {
            val nameWithoutExt = file.name.removePrefix("DARS_").removeSuffix(".csv")
            val sessionDate =
                    try {
                        // A name that does not match the pattern throws, and both the throw and a
                        // null result fall back to the file's modification time.
                        DATE_FORMAT.parse(nameWithoutExt)?.time ?: file.lastModified()
                    } catch (_: Exception) {
                        file.lastModified()
                    }

            // Every map is keyed by the upper-cased MAC. Each accepted row adds its MAC to
            // firstSeenByMac, so that key set decides which tracks exist.
            val firstSeenByMac = mutableMapOf<String, Long>()
            val lastSeenByMac = mutableMapOf<String, Long>()
            val pointsByMac = mutableMapOf<String, MutableList<TrackPoint>>()
            val uasIdByMac = mutableMapOf<String, String>()
            val operatorPosByMac = mutableMapOf<String, Triple<Double, Double, String>>()
            val manufacturerByMac = mutableMapOf<String, String>()
            val modelByMac = mutableMapOf<String, String>()

            // use closes the reader even when a row throws, and the exception then reaches the
            // outer catch.
            BufferedReader(FileReader(file)).use { reader ->
                reader.readLine() // skip header row
                while (true) {
                    val line = reader.readLine() ?: break
                    val cols = splitCsvLine(line)
                    // Columns 0–12 are required, while 13 and 14 are optional. A short row is
                    // skipped rather than failing the file.
                    if (cols.size < 13) continue

                    val ts = cols[0].toLongOrNull() ?: continue
                    val mac = cols[1].uppercase(Locale.US)
                    if (mac.isBlank()) continue

                    // Unparseable numbers become 0. For lat and lon, that drops the position
                    // sample below.
                    val rssi    = cols[2].toIntOrNull() ?: 0
                    val lat     = cols[4].toDoubleOrNull() ?: 0.0
                    val lon     = cols[5].toDoubleOrNull() ?: 0.0
                    val alt     = cols[6].toDoubleOrNull() ?: 0.0
                    val speed   = cols[7].toDoubleOrNull() ?: 0.0
                    val spoof   = cols[8]
                    val uasId   = cols[9]
                    val oprId   = cols[10]
                    val oprLat  = cols[11].toDoubleOrNull() ?: 0.0
                    val oprLon  = cols[12].toDoubleOrNull() ?: 0.0

                    // MAC timing
                    firstSeenByMac[mac] = minOf(firstSeenByMac[mac] ?: ts, ts)
                    // min and max make the window independent of row order: timestamps 500, 200,
                    // 900 give first 200 and last 900.
                    lastSeenByMac[mac]  = maxOf(lastSeenByMac[mac]  ?: ts, ts)

                    // Position sample (skip zero/zero pairs)
                    if (lat != 0.0 || lon != 0.0) {
                        // One nonzero coordinate is enough to keep a drone sample.
                        pointsByMac.getOrPut(mac) { mutableListOf() }.add(
                            TrackPoint(ts, lat, lon, alt, speed, rssi, spoof)
                        )
                    }

                    // String fields — keep the most-recently-seen non-blank value
                    if (uasId.isNotBlank()) uasIdByMac[mac] = uasId
                    // The operator position needs both coordinates nonzero, and the operator ID
                    // is kept only together with that position.
                    if (oprLat != 0.0 && oprLon != 0.0)
                        operatorPosByMac[mac] = Triple(oprLat, oprLon, oprId)
                    // Manufacturer/model at indices 13/14 when present
                    if (cols.size > 13 && cols[13].isNotBlank()) manufacturerByMac[mac] = cols[13]
                    // Later rows overwrite earlier ones, so the last non-blank value wins.
                    if (cols.size > 14 && cols[14].isNotBlank()) modelByMac[mac] = cols[14]
                }
            }

            // mutableMapOf keeps insertion order, so tracks follow each MAC's first row. Points
            // are sorted by time, and a MAC with no position samples gets an empty list.
            val tracks =
                    firstSeenByMac.keys.map { mac ->
                        val points =
                                pointsByMac[mac]?.sortedBy { it.timestampMs } ?: emptyList()
                        val opPos = operatorPosByMac[mac]
                        val mfg = manufacturerByMac[mac] ?: ""
                        val mdl = modelByMac[mac] ?: ""
                        // Manufacturer "A" with model "B" gives "A B". A model without a
                        // manufacturer is ignored, and the name falls back to column 9, then to
                        // "Drone-" plus the MAC.
                        val displayName = when {
                            mfg.isNotBlank() && mdl.isNotBlank() -> "$mfg $mdl"
                            mfg.isNotBlank() -> mfg
                            else -> uasIdByMac[mac]?.takeIf { it.isNotBlank() } ?: "Drone-$mac"
                        }
                        // getValue cannot throw here, because every row adds its MAC to both
                        // timing maps. A missing operator position becomes 0.0, 0.0 and an empty
                        // ID.
                        DroneTrack(
                                macAddress           = mac,
                                displayName          = displayName,
                                points               = points,
                                firstSeen            = firstSeenByMac.getValue(mac),
                                lastSeen             = lastSeenByMac.getValue(mac),
                                operatorLat          = opPos?.first   ?: 0.0,
                                operatorLon          = opPos?.second  ?: 0.0,
                                operatorId           = opPos?.third   ?: "",
                                manufacturer         = mfg,
                                model                = mdl
                        )
                    }

            DetectionSession(
                    file             = file,
                    sessionDate      = sessionDate,
                    tracks           = tracks
            )
        } catch (e: Exception) {
            // Only the message is logged. The null return makes loadHistory skip this file.
            Log.w(TAG, "Failed to parse ${file.name}: ${e.message}")
            null
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Minimal CSV field splitter that keeps commas inside double quotes as part of the field. */
    private fun splitCsvLine(line: String): List<String> {
        val fields = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        for (ch in line) {
            when {
                // Quote characters only toggle the state and are never kept, so a,"b,c",d splits
                // into a | b,c | d.
                ch == '"'               -> inQuotes = !inQuotes
                ch == ',' && !inQuotes  -> { fields.add(cur.toString()); cur.clear() }
                else                    -> cur.append(ch)
            }
        }
        // The last field is added after the loop, so n unquoted commas give n+1 fields and an
        // empty line gives one empty field.
        fields.add(cur.toString())
        return fields
    }
}
