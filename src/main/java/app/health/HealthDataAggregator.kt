/*
 * Reads health records from Health Connect for the span from the first day of the previous month
 * up to now, and folds them into per-day values keyed by ISO date strings in the Asia/Tokyo zone.
 * Point readings such as weight, body fat, blood pressure and temperature come from one request
 * per metric and are keyed by each record's day. Steps, distance, calories and sleep are read one
 * day-long window at a time. For steps, distance and calories, each package's daily total is
 * reduced by the amount recorded inside selected exercise sessions, and the largest package value
 * wins each day; for sleep, stage minutes are summed per package and the package with the longest
 * total wins. aggregateAllIntoDays gathers the series into one map, and buildLifelogJson turns
 * per-day maps into a JSON document of per-date records.
 */
package app.health

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.google.gson.Gson
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state besides the lazily built client, so every aggregate method re-reads Health
 * Connect from scratch and can be called in any order. Each per-metric method catches any
 * Exception, logs it at debug level under its own name as tag, and returns an empty result instead
 * of throwing.
 */
class HealthDataAggregator(context: Context) {

    /**
     * Per-day sleep summary produced by aggregateSleepsIntoDaysForBackground and read by
     * buildLifelogJson. The fields are Any? because they are copied out of untyped maps; as filled
     * there, the four stage fields hold minutes as Double and sleepStart and sleepEnd hold ISO
     * date-time strings in Asia/Tokyo local time.
     */
    data class SleepData(
        val date: String?,
        val sleepAwake: Any?,
        val sleepLight: Any?,
        val sleepDeep: Any?,
        val sleepRem: Any?,
        val sleepStart: Any?,
        val sleepEnd: Any?,
        val packageName: String?
    )

    /**
     * Built on first access through createHealthConnectClient with the constructor's context, then
     * shared by every method, so constructing the aggregator does not create the client.
     */
    private val healthConnectClient: HealthConnectClient by lazy {
        createHealthConnectClient(context)
    }

    /**
     * Returns one body fat percentage per day. When a day has several records, the one that comes
     * last in the response overwrites the earlier ones.
     */
    suspend fun aggregateBodyFatIntoDays(): Map<String, Double> {
        return try {
            // Start is midnight on the 1st of the previous month; on the 15th of a month, for
            // example, the range covers that whole previous month plus the first 15 days of the
            // current one.
            val timeRangeStart =
                LocalDateTime.now().minusMonths(1).withDayOfMonth(1)
                    .withHour(0).withMinute(0).withSecond(0).withNano(0)
            val timeRangeEnd = LocalDateTime.now()
            val request = ReadRecordsRequest(
                BodyFatRecord::class,
                TimeRangeFilter.between(timeRangeStart, timeRangeEnd)
            )

            val response = healthConnectClient.readRecords(request)

            val bodyFatPerDayMap = LinkedHashMap<String, Double>()

            for (bodyFatRecord in response.records) {
                // The record's instant is converted to Asia/Tokyo wall time before formatting, so
                // the day key follows that zone whatever the device zone is; ISO_DATE gives keys
                // in year-month-day form.
                val timeOfDay = LocalDateTime.ofInstant(bodyFatRecord.time, ZoneId.of("Asia/Tokyo"))
                val day = DateTimeFormatter.ISO_DATE.format(timeOfDay)
                val bodyFat = bodyFatRecord.percentage.value
                bodyFatPerDayMap[day] = bodyFat
            }

            bodyFatPerDayMap
        } catch (e: Exception) {
            Log.d("aggregateBodyFatIntoDays", "$e")

            emptyMap()
        }
    }

    /**
     * Returns a map with exactly two keys, "one_time" and "second_time", each holding a
     * day-to-Celsius map, or an empty map if reading fails. For readings 36.4, 36.6 and 36.8 on
     * one day in response order, one_time gets 36.4 and second_time ends with 36.8, because every
     * reading after the first overwrites the second slot.
     */
    suspend fun aggregateBodyTemperatureIntoDays(): Map<String, Any> {
        return try {
            val timeRangeStart =
                LocalDateTime.now().minusMonths(1).withDayOfMonth(1)
                    .withHour(0).withMinute(0).withSecond(0).withNano(0)
            val timeRangeEnd = LocalDateTime.now()
            val request = ReadRecordsRequest(
                BodyTemperatureRecord::class,
                TimeRangeFilter.between(timeRangeStart, timeRangeEnd)
            )

            val response = healthConnectClient.readRecords(request)

            val firstTemperaturePerDayMap = LinkedHashMap<String, Double>()
            val secondTemperaturePerDayMap = LinkedHashMap<String, Double>()
            val bodyTemperaturePerDayMap = LinkedHashMap<String, Any>()

            for (temperatureRecord in response.records) {
                val timeOfDay = LocalDateTime.ofInstant(temperatureRecord.time, ZoneId.of("Asia/Tokyo"))
                val day = DateTimeFormatter.ISO_DATE.format(timeOfDay)
                val bodyTemperature = temperatureRecord.temperature.inCelsius

                // The first reading seen for a day stays in the first map; each later reading for
                // that day replaces the value in the second map.
                if (firstTemperaturePerDayMap.containsKey(day)) {
                    secondTemperaturePerDayMap[day] = bodyTemperature
                } else {
                    firstTemperaturePerDayMap[day] = bodyTemperature
                }
            }

            // Both keys are always present on success, holding an empty map when no readings of
            // that kind exist, so callers can look them up without a missing-key case.
            if (firstTemperaturePerDayMap.isNotEmpty()) {
                bodyTemperaturePerDayMap["one_time"] = firstTemperaturePerDayMap
            } else {
                bodyTemperaturePerDayMap["one_time"] = emptyMap<String, Double>()
            }

            if (secondTemperaturePerDayMap.isNotEmpty()) {
                bodyTemperaturePerDayMap["second_time"] = secondTemperaturePerDayMap
            } else {
                bodyTemperaturePerDayMap["second_time"] = emptyMap<String, Double>()
            }

            bodyTemperaturePerDayMap
        } catch (e: Exception) {
            Log.d("aggregateBodyTemperatureIntoDays", "$e")

            emptyMap()
        }
    }

    /**
     * Reads BloodPressureRecord and keeps only the diastolic value in mmHg; the last record of a
     * day in the response wins. aggregateSystolicBloodPressureIntoDays issues the same request
     * separately for the systolic side.
     */
    suspend fun aggregateDiastolicBloodPressureIntoDays(): Map<String, Double> {
        return try {
            val timeRangeStart =
                LocalDateTime.now().minusMonths(1).withDayOfMonth(1)
                    .withHour(0).withMinute(0).withSecond(0).withNano(0)
            val timeRangeEnd = LocalDateTime.now()
            val request = ReadRecordsRequest(
                BloodPressureRecord::class,
                TimeRangeFilter.between(timeRangeStart, timeRangeEnd)
            )

            val response = healthConnectClient.readRecords(request)

            val diastolicBloodPressurePerDayMap = LinkedHashMap<String, Double>()

            for (diastolicBloodPressureRecord in response.records) {
                val timeOfDay =
                    LocalDateTime.ofInstant(diastolicBloodPressureRecord.time, ZoneId.of("Asia/Tokyo"))
                val day = DateTimeFormatter.ISO_DATE.format(timeOfDay)
                diastolicBloodPressurePerDayMap[day] =
                    diastolicBloodPressureRecord.diastolic.inMillimetersOfMercury
            }

            diastolicBloodPressurePerDayMap
        } catch (e: Exception) {
            Log.d("aggregateDiastolicBloodPressureIntoDays", "$e")

            emptyMap()
        }
    }

    /**
     * Returns metres per day. Distance is read in one-day windows; per package and day it sums all
     * records and, separately, those starting inside a kept exercise session, subtracts the second
     * from the first, then keeps the largest remaining package value per day.
     */
    suspend fun aggregateDistancesIntoDays(): Map<String, Double> {
        return try {
            val rangeEnd = LocalDateTime.now()
            // rangeStart keeps the current time of day, while startTime and endTime are aligned to
            // midnight and form the first one-day window from the 1st of the previous month.
            val rangeStart = rangeEnd.minusMonths(1).withDayOfMonth(1)
            var startTime = rangeStart.withHour(0).withMinute(0).withSecond(0).withNano(0)
            var endTime = startTime.plusDays(1).withHour(0).withMinute(0).withSecond(0).withNano(0)

            // Sessions are fetched once for the whole range and reused for every daily window,
            // instead of per day.
            val exerciseSessionRequest = ReadRecordsRequest(
                ExerciseSessionRecord::class,
                TimeRangeFilter.between(rangeStart, rangeEnd)
            )
            val exerciseSessionResponse = healthConnectClient.readRecords(exerciseSessionRequest)
            // A set, so identical start and end pairs from several records are kept once; only the
            // membership test below uses it.
            val sessions = mutableSetOf<Pair<LocalDateTime, LocalDateTime>>()
            for (s in exerciseSessionResponse.records) {
                // Only sessions whose metadata recordingMethod equals 3 are used for the exercise
                // subtraction; all others are ignored.
                if (s.metadata.recordingMethod == 3) {
                    val start = LocalDateTime.ofInstant(s.startTime, ZoneId.of("Asia/Tokyo"))
                    val end = LocalDateTime.ofInstant(s.endTime, ZoneId.of("Asia/Tokyo"))
                    sessions.add(Pair(start, end))
                }
            }

            // Both maps are keyed first by package name, then by day, so each data source gets its
            // own daily totals before the per-day comparison.
            val distancePerDayMap = LinkedHashMap<String, MutableMap<String, Double>>()
            val distancePerDayExerciseMap = LinkedHashMap<String, MutableMap<String, Double>>()

            // Steps forward one day at a time until the window start reaches now; the last window
            // ends at the next midnight, after the current time.
            while (startTime.isBefore(rangeEnd)) {
                val request = ReadRecordsRequest(
                    DistanceRecord::class,
                    TimeRangeFilter.between(startTime, endTime)
                )

                // Each daily read runs on the IO dispatcher, so the caller's dispatcher is not
                // held during the request.
                val response = withContext(Dispatchers.IO) { healthConnectClient.readRecords(request) }

                for (distanceRecord in response.records) {
                    // A record is assigned to the day of its start time, and that same start time
                    // alone decides whether it falls inside a session.
                    val timeOfDay = LocalDateTime.ofInstant(distanceRecord.startTime, ZoneId.of("Asia/Tokyo"))
                    val day = DateTimeFormatter.ISO_DATE.format(timeOfDay)
                    val distance = distanceRecord.distance.inMeters
                    val packageName = distanceRecord.metadata.dataOrigin.packageName

                    // Both session ends are inclusive: a record starting exactly at a session's
                    // start or end counts as in-session.
                    val inSession = sessions.any { s ->
                        s.first <= timeOfDay && s.second >= timeOfDay
                    }

                    if (inSession) {
                        val exerciseByPkg = distancePerDayExerciseMap.getOrPut(packageName) { LinkedHashMap() }
                        // Adds in-session distance to the package's exercise total for the day,
                        // starting from 0.0 the first time.
                        exerciseByPkg[day] = (exerciseByPkg[day] ?: 0.0) + distance
                    }

                    val byPkg = distancePerDayMap.getOrPut(packageName) { LinkedHashMap() }
                    // Every record, in-session or not, is added to the package's full daily total,
                    // so the exercise part is later removed from a sum that includes it.
                    byPkg[day] = (byPkg[day] ?: 0.0) + distance
                }

                // Both window bounds move forward together by one day, keeping each window 24
                // hours long.
                startTime = startTime.plusDays(1)
                endTime = endTime.plusDays(1)

            }

            // Remove the distance covered during exercise sessions from each package's daily total.
            for ((pkg, distMap) in distancePerDayMap) {
                // Packages without in-session records have no entry here and keep their totals
                // unchanged.
                val exMap = distancePerDayExerciseMap[pkg]
                exMap?.forEach { (day, exDist) ->
                    if (distMap.containsKey(day)) {
                        // Example: 8,200 m in total with 3,000 m in sessions leaves 5,200 m; if
                        // the session part were larger than the total, the result would be clamped
                        // to 0.0 on the next line.
                        val newVal = distMap[day]?.let { it - exDist } ?: 0.0
                        distMap[day] = if (newVal <= 0.0) 0.0 else newVal
                    }
                }
            }

            // Per day, keep the largest value among the packages.
            val distanceMap = LinkedHashMap<String, Double>()
            // Example: package A has 5,200 m and package B 6,100 m on one day, so the day gets
            // 6,100 m; on a tie the value seen first stays.
            for ((_, byPkg) in distancePerDayMap) {
                for ((day, dist) in byPkg) {
                    if (!distanceMap.containsKey(day) || (distanceMap[day] ?: 0.0) < dist) {
                        distanceMap[day] = dist
                    }
                }
            }

            // Day keys appear in the order packages and days were first seen, since every map here
            // is a LinkedHashMap.
            distanceMap

        } catch (e: Exception) {
            Log.d("aggregateDistancesIntoDays", "$e")

            emptyMap()
        }
    }

    /**
     * Returns one flat list entry per sleep stage across the range, each holding the session's day
     * as epoch millis ("date"), the stage start and end millis, the stage type code and the source
     * package name. Sessions are read in day-long windows running from 20:00 to 20:00.
     */
    suspend fun aggregateSleepsIntoDays(): List<Map<String, Any>> {
        return try {
            val rangeEnd = LocalDateTime.now()
            // The first window starts at 20:00 on the day before the 1st of the previous month, so
            // an evening session on that day is picked up too.
            var rangeStart = rangeEnd.minusMonths(1).withDayOfMonth(1)
                .withHour(20).withMinute(0).withSecond(0).withNano(0).minusDays(1)
            var startTime = rangeStart
            var endTime = startTime.plusDays(1)

            val sleepsResults = mutableListOf<Map<String, Any>>()

            while (startTime.isBefore(rangeEnd)) {
                val request = ReadRecordsRequest(
                    SleepSessionRecord::class,
                    TimeRangeFilter.between(startTime, endTime)
                )

                // Runs each window read on the IO dispatcher, as in the other daily loops.
                val response = withContext(Dispatchers.IO) { healthConnectClient.readRecords(request) }

                for (sleepsRecord in response.records) {
                    // The session's end time, in Asia/Tokyo wall time, is what decides the day the
                    // session is credited to.
                    val timeOfDay = LocalDateTime.ofInstant(sleepsRecord.endTime, ZoneId.of("Asia/Tokyo"))
                    val nextDay = timeOfDay.plusDays(1).withHour(0).withMinute(0).withSecond(0)
                        .withNano(0)

                    // By default the date is the session's end instant in epoch milliseconds.
                    var dateTime = sleepsRecord.endTime.toEpochMilli()

                    // Sleep starting at 20:00 or later counts for the next day.
                    if (timeOfDay.hour >= 20) {
                        // When the session ends at 20:00 or later local time, the date becomes
                        // midnight of the next day at +09:00, in milliseconds; an end at 21:30 is
                        // thus credited to the following day at 00:00.
                        dateTime = nextDay.toEpochSecond(ZoneOffset.of("+09:00")) * 1000
                    }

                    // Sessions without stages add nothing to the list.
                    for (stage in sleepsRecord.stages) {
                        val sleepStage = stage.stage
                        val startStageTime = stage.startTime.toEpochMilli()
                        val endStageTime = stage.endTime.toEpochMilli()

                        // Every stage of the session repeats the same date and package name, so
                        // callers must group entries by those values.
                        sleepsResults.add(
                            mapOf(
                                "date" to dateTime,
                                "start" to startStageTime,
                                "end" to endStageTime,
                                "stage" to sleepStage,
                                "package_name" to sleepsRecord.metadata.dataOrigin.packageName
                            )
                        )
                    }
                }

                // The next window is derived from rangeStart rather than from endTime; both give
                // the same 20:00 start one day later.
                rangeStart = rangeStart.plusDays(1)
                startTime = rangeStart
                endTime = startTime.plusDays(1)

            }

            sleepsResults
        } catch (e: Exception) {
            Log.d("aggregateSleepsIntoDays", "$e")

            emptyList()
        }
    }

    /**
     * Returns one SleepData per day, keyed by ISO date. Within each window it totals stage minutes
     * per session, merges sessions of the same package and day, and after each window rebuilds the
     * day winners, picking for every day the package with the largest total minutes.
     */
    suspend fun aggregateSleepsIntoDaysForBackground(): Map<String, SleepData> {
        return try {
            val rangeEnd = LocalDateTime.now()
            var rangeStart = rangeEnd.minusMonths(1).withDayOfMonth(1)
                .withHour(20).withMinute(0).withSecond(0).withNano(0).minusDays(1)
            var startTime = rangeStart
            var endTime = startTime.plusDays(1)
            // Keyed by package name, then by day; each value is an untyped map of stage minutes,
            // start, end, date and package.
            val sleepsMap = LinkedHashMap<String, LinkedHashMap<String, Map<String, Any>>>()
            // Shared across all windows, so an entry chosen on an earlier window can be replaced
            // later when a larger total for the same day appears.
            val sleepsResultMap = LinkedHashMap<String, SleepData>()

            while (startTime.isBefore(rangeEnd)) {
                val request = ReadRecordsRequest(
                    SleepSessionRecord::class,
                    TimeRangeFilter.between(startTime, endTime)
                )

                val response = withContext(Dispatchers.IO) { healthConnectClient.readRecords(request) }

                for (sleepsRecord in response.records) {
                    val formatter = DateTimeFormatter.ISO_DATE_TIME
                    val formatterDaily = DateTimeFormatter.ISO_DATE
                    val timeOfDay = LocalDateTime.ofInstant(sleepsRecord.endTime, ZoneId.of("Asia/Tokyo"))
                    val nextDay = timeOfDay.plusDays(1).withHour(0).withMinute(0).withSecond(0)
                        .withNano(0)

                    var dateTime = sleepsRecord.endTime.toEpochMilli()

                    // Sleep starting at 20:00 or later counts for the next day.
                    if (timeOfDay.hour >= 20) {
                        // Same next-day shift as in aggregateSleepsIntoDays, so both methods
                        // assign a session to the same day.
                        dateTime = nextDay.toEpochSecond(ZoneOffset.of("+09:00")) * 1000
                    }

                    // Turns the chosen epoch millis back into an Asia/Tokyo date string, which
                    // becomes the day key below.
                    val day = formatterDaily.format(
                        LocalDateTime.ofInstant(Instant.ofEpochMilli(dateTime), ZoneId.of("Asia/Tokyo"))
                    )

                    // Start and end are ISO local date-time strings in Asia/Tokyo time, without an
                    // offset.
                    val sleepStart = formatter.format(LocalDateTime.ofInstant(sleepsRecord.startTime, ZoneId.of("Asia/Tokyo")))
                    val sleepEnd = formatter.format(LocalDateTime.ofInstant(sleepsRecord.endTime, ZoneId.of("Asia/Tokyo")))
                    val packageName = sleepsRecord.metadata.dataOrigin.packageName
                    // Stage minutes are reset for each session and only summed into the day map
                    // afterwards.
                    var sleepLight = 0.0
                    var sleepRem = 0.0
                    var sleepDeep = 0.0
                    var sleepAwake = 0.0

                    for (stage in sleepsRecord.stages) {
                        val sleepStage = stage.stage
                        val startStageTime = stage.startTime.toEpochMilli()
                        val endStageTime = stage.endTime.toEpochMilli()
                        // Converts milliseconds to minutes as a Double: a stage of 5,400,000 ms
                        // gives 90.0 minutes.
                        val duration = (endStageTime - startStageTime) / (1000.0 * 60.0)

                        // Unknown and generic sleeping stages are counted as light sleep; any
                        // stage code not listed falls through to the empty branch and adds
                        // nothing.
                        when (sleepStage) {
                            // Sleep stage: light sleep
                            SleepSessionRecord.STAGE_TYPE_UNKNOWN, SleepSessionRecord.STAGE_TYPE_SLEEPING,
                            SleepSessionRecord.STAGE_TYPE_LIGHT -> {
                                sleepLight += duration
                            }

                            // Sleep stage: rem sleep
                            SleepSessionRecord.STAGE_TYPE_REM -> {
                                sleepRem += duration
                            }

                            // Sleep stage: deep sleep
                            SleepSessionRecord.STAGE_TYPE_DEEP -> {
                                sleepDeep += duration
                            }

                            // Sleep stage: awake or awake in bed
                            SleepSessionRecord.STAGE_TYPE_AWAKE, SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> {
                                sleepAwake += duration
                            }
                            else -> {}
                        }
                    }

                    // Creates the package's day map on first sight, so later sessions of the same
                    // package and day merge into it.
                    val dailySleepsMap = sleepsMap.getOrPut(packageName) { LinkedHashMap() }

                    if (dailySleepsMap.containsKey(day)) {
                        val existing = dailySleepsMap[day]
                        val existingLight = existing?.get("sleep_light") as? Double ?: 0.0
                        val existingRem = existing?.get("sleep_rem") as? Double ?: 0.0
                        val existingAwake = existing?.get("sleep_awake") as? Double ?: 0.0
                        val existingDeep = existing?.get("sleep_deep") as? Double ?: 0.0
                        // Merging adds the new session's minutes to the stored ones for each
                        // stage, but sleep_start and sleep_end are replaced by the current
                        // session's values. Example: 120 light minutes stored plus 30 new gives
                        // 150.
                        dailySleepsMap[day] = mutableMapOf(
                            "date" to day,
                            "sleep_light" to existingLight + sleepLight,
                            "sleep_rem" to existingRem + sleepRem,
                            "sleep_awake" to existingAwake + sleepAwake,
                            "sleep_deep" to existingDeep + sleepDeep,
                            "sleep_start" to sleepStart,
                            "sleep_end" to sleepEnd,
                            "package_name" to packageName,
                        )
                    } else {
                        // First session of this package on this day is stored as is.
                        dailySleepsMap[day] = mutableMapOf(
                            "date" to day,
                            "sleep_light" to sleepLight,
                            "sleep_rem" to sleepRem,
                            "sleep_awake" to sleepAwake,
                            "sleep_deep" to sleepDeep,
                            "sleep_start" to sleepStart,
                            "sleep_end" to sleepEnd,
                            "package_name" to packageName,
                        )
                    }

                }

                // Per day, keep the package whose stages add up to the longest sleep.
                sleepsMap.forEach { (packageName, dailySleepsMap) ->
                    dailySleepsMap.forEach { (date, sleepsData) ->
                        if (sleepsResultMap.containsKey(date)) {
                            // Totals sum all four stage values, awake included, and treat any
                            // value that is missing or not a Double as 0.0.
                            val current = sleepsResultMap[date]
                            val currentTotal = (current?.sleepAwake as? Double ?: 0.0) +
                                (current?.sleepLight as? Double ?: 0.0) +
                                (current?.sleepDeep as? Double ?: 0.0) +
                                (current?.sleepRem as? Double ?: 0.0)
                            val newTotal = (sleepsData["sleep_awake"] as? Double ?: 0.0) +
                                (sleepsData["sleep_light"] as? Double ?: 0.0) +
                                (sleepsData["sleep_deep"] as? Double ?: 0.0) +
                                (sleepsData["sleep_rem"] as? Double ?: 0.0)
                            // A strictly larger total is needed to replace the stored day, so on a
                            // tie the package checked earlier keeps the day.
                            if (newTotal > currentTotal) {
                                sleepsResultMap[date] = SleepData(
                                    date = date,
                                    sleepAwake = sleepsData["sleep_awake"],
                                    sleepLight = sleepsData["sleep_light"],
                                    sleepDeep = sleepsData["sleep_deep"],
                                    sleepRem = sleepsData["sleep_rem"],
                                    sleepStart = sleepsData["sleep_start"],
                                    sleepEnd = sleepsData["sleep_end"],
                                    packageName = packageName,
                                )
                            }
                        } else {
                            // First package seen for a day takes it unconditionally.
                            sleepsResultMap[date] = SleepData(
                                date = date,
                                sleepAwake = sleepsData["sleep_awake"],
                                sleepLight = sleepsData["sleep_light"],
                                sleepDeep = sleepsData["sleep_deep"],
                                sleepRem = sleepsData["sleep_rem"],
                                sleepStart = sleepsData["sleep_start"],
                                sleepEnd = sleepsData["sleep_end"],
                                packageName = packageName,
                            )
                        }
                    }
                }

                // Moves the 20:00 window forward by one day.
                rangeStart = rangeStart.plusDays(1)
                startTime = rangeStart
                endTime = startTime.plusDays(1)

            }

            // Holds the winning package's summary for each day seen over all windows.
            sleepsResultMap
        } catch (e: Exception) {
            Log.d("aggregateSleepsIntoDaysForBackground", "$e")

            emptyMap()
        }
    }

    /**
     * Returns step counts per day, built the same way as aggregateDistancesIntoDays: one-day
     * windows, per-package totals minus in-session steps, clamped at zero, then the largest
     * package value per day.
     */
    suspend fun aggregateStepsIntoDays(): Map<String, Long> {
        return try {
            val rangeEnd = LocalDateTime.now()
            val rangeStart = rangeEnd.minusMonths(1).withDayOfMonth(1)
            var startTime = rangeStart.withHour(0).withMinute(0).withSecond(0).withNano(0)
            var endTime = startTime.plusDays(1).withHour(0).withMinute(0).withSecond(0).withNano(0)

            val exerciseSessionRequest = ReadRecordsRequest(
                ExerciseSessionRecord::class,
                TimeRangeFilter.between(rangeStart, rangeEnd)
            )
            val exerciseSessionResponse = healthConnectClient.readRecords(exerciseSessionRequest)
            val sessions = mutableSetOf<Pair<LocalDateTime, LocalDateTime>>()
            for (s in exerciseSessionResponse.records) {
                // Uses the same recordingMethod filter as the distance and calorie methods, so the
                // three series subtract the same sessions.
                if (s.metadata.recordingMethod == 3) {
                    val start = LocalDateTime.ofInstant(s.startTime, ZoneId.of("Asia/Tokyo"))
                    val end = LocalDateTime.ofInstant(s.endTime, ZoneId.of("Asia/Tokyo"))
                    sessions.add(Pair(start, end))
                }
            }

            val stepsPerDayMap = LinkedHashMap<String, MutableMap<String, Long>>()
            val stepsPerDayExerciseMap = LinkedHashMap<String, MutableMap<String, Long>>()

            while (startTime.isBefore(rangeEnd)) {
                val request = ReadRecordsRequest(
                    StepsRecord::class,
                    TimeRangeFilter.between(startTime, endTime)
                )

                val response = withContext(Dispatchers.IO) { healthConnectClient.readRecords(request) }

                for (stepRecord in response.records) {
                    // Steps are attributed to the day their record starts, even if the record runs
                    // past midnight.
                    val timeOfDay = LocalDateTime.ofInstant(stepRecord.startTime, ZoneId.of("Asia/Tokyo"))
                    val day = DateTimeFormatter.ISO_DATE.format(timeOfDay)
                    val steps = stepRecord.count
                    val packageName = stepRecord.metadata.dataOrigin.packageName

                    // Inclusive on both session ends, as for distance.
                    val inSession = sessions.any { s ->
                        s.first <= timeOfDay && s.second >= timeOfDay
                    }

                    if (inSession) {
                        val exerciseByPkg = stepsPerDayExerciseMap.getOrPut(packageName) { LinkedHashMap() }
                        exerciseByPkg[day] = (exerciseByPkg[day] ?: 0L) + steps
                    }

                    val byPkg = stepsPerDayMap.getOrPut(packageName) { LinkedHashMap() }
                    // Totals are Long, so adding many daily counts does not run into the Int
                    // range.
                    byPkg[day] = (byPkg[day] ?: 0L) + steps
                }

                startTime = startTime.plusDays(1)
                endTime = endTime.plusDays(1)
            }

            // Remove the steps taken during exercise sessions from each package's daily total.
            for ((pkg, stepMap) in stepsPerDayMap) {
                val exMap = stepsPerDayExerciseMap[pkg]
                exMap?.forEach { (day, exSteps) ->
                    if (stepMap.containsKey(day)) {
                        // Example: 9,000 steps in total with 2,500 during sessions leaves 6,500; a
                        // session count above the total yields 0.
                        val newVal = stepMap[day]?.let { it - exSteps } ?: 0L
                        stepMap[day] = if (newVal <= 0L) 0L else newVal
                    }
                }
            }

            // Per day, keep the largest value among the packages.
            val stepsMap = LinkedHashMap<String, Long>()
            for ((_, byPkg) in stepsPerDayMap) {
                for ((day, steps) in byPkg) {
                    // The day keeps the highest count among packages; the first package seen keeps
                    // it on a tie.
                    if (!stepsMap.containsKey(day) || (stepsMap[day] ?: 0L) < steps) {
                        stepsMap[day] = steps
                    }
                }
            }

            stepsMap

        } catch (e: Exception) {
            Log.d("aggregateStepsIntoDays", "$e")

            emptyMap()
        }
    }

    /**
     * Same request as the diastolic method but keeps the systolic value in mmHg; the last record
     * of a day in the response wins.
     */
    suspend fun aggregateSystolicBloodPressureIntoDays(): Map<String, Double> {
        return try {
            val timeRangeStart =
                LocalDateTime.now().minusMonths(1).withDayOfMonth(1)
                    .withHour(0).withMinute(0).withSecond(0).withNano(0)
            val timeRangeEnd = LocalDateTime.now()
            val request = ReadRecordsRequest(
                BloodPressureRecord::class,
                TimeRangeFilter.between(timeRangeStart, timeRangeEnd)
            )

            val response = healthConnectClient.readRecords(request)

            val systolicBloodPressurePerDayMap = LinkedHashMap<String, Double>()

            for (systolicBloodPressureRecord in response.records) {
                val timeOfDay =
                    LocalDateTime.ofInstant(systolicBloodPressureRecord.time, ZoneId.of("Asia/Tokyo"))
                val day = DateTimeFormatter.ISO_DATE.format(timeOfDay)
                systolicBloodPressurePerDayMap[day] =
                    systolicBloodPressureRecord.systolic.inMillimetersOfMercury
            }

            systolicBloodPressurePerDayMap
        } catch (e: Exception) {
            Log.d("aggregateSystolicBloodPressureIntoDays", "$e")

            emptyMap()
        }
    }

    /**
     * Returns kilocalories per day from TotalCaloriesBurnedRecord, built like the steps and
     * distance methods: per-package daily sums, minus the part starting inside kept exercise
     * sessions, clamped at zero, then the largest package value per day.
     */
    suspend fun aggregateTotalCaloriesIntoDays(): Map<String, Double> {
        return try {
            val rangeEnd = LocalDateTime.now()
            val rangeStart = rangeEnd.minusMonths(1).withDayOfMonth(1)
            var startTime = rangeStart.withHour(0).withMinute(0).withSecond(0).withNano(0)
            var endTime = startTime.plusDays(1).withHour(0).withMinute(0).withSecond(0).withNano(0)

            val exerciseSessionRequest = ReadRecordsRequest(
                ExerciseSessionRecord::class,
                TimeRangeFilter.between(rangeStart, rangeEnd)
            )
            val exerciseSessionResponse = healthConnectClient.readRecords(exerciseSessionRequest)
            val sessions = mutableSetOf<Pair<LocalDateTime, LocalDateTime>>()
            for (s in exerciseSessionResponse.records) {
                if (s.metadata.recordingMethod == 3) {
                    val start = LocalDateTime.ofInstant(s.startTime, ZoneId.of("Asia/Tokyo"))
                    val end = LocalDateTime.ofInstant(s.endTime, ZoneId.of("Asia/Tokyo"))
                    sessions.add(Pair(start, end))
                }
            }

            val caloriesPerDayMap = LinkedHashMap<String, MutableMap<String, Double>>()
            val caloriesPerDayExerciseMap = LinkedHashMap<String, MutableMap<String, Double>>()

            while (startTime.isBefore(rangeEnd)) {
                val request = ReadRecordsRequest(
                    TotalCaloriesBurnedRecord::class,
                    TimeRangeFilter.between(startTime, endTime)
                )

                // Daily read on the IO dispatcher, one request per day window.
                val response = withContext(Dispatchers.IO) { healthConnectClient.readRecords(request) }

                for (totalCaloriesBurnedRecord in response.records) {
                    val timeOfDay =
                        LocalDateTime.ofInstant(totalCaloriesBurnedRecord.startTime, ZoneId.of("Asia/Tokyo"))
                    val day = DateTimeFormatter.ISO_DATE.format(timeOfDay)
                    // Energy is read in kilocalories; that unit carries into the returned map.
                    val calories = totalCaloriesBurnedRecord.energy.inKilocalories
                    val packageName = totalCaloriesBurnedRecord.metadata.dataOrigin.packageName

                    val inSession = sessions.any { s ->
                        s.first <= timeOfDay && s.second >= timeOfDay
                    }

                    if (inSession) {
                        val exerciseByPkg = caloriesPerDayExerciseMap.getOrPut(packageName) { LinkedHashMap() }
                        exerciseByPkg[day] = (exerciseByPkg[day] ?: 0.0) + calories
                    }

                    val byPkg = caloriesPerDayMap.getOrPut(packageName) { LinkedHashMap() }
                    byPkg[day] = (byPkg[day] ?: 0.0) + calories
                }

                startTime = startTime.plusDays(1)
                endTime = endTime.plusDays(1)
            }

            // Remove the calories burned during exercise sessions from each package's daily total.
            for ((pkg, calMap) in caloriesPerDayMap) {
                val exMap = caloriesPerDayExerciseMap[pkg]
                exMap?.forEach { (day, exCal) ->
                    if (calMap.containsKey(day)) {
                        // Example: 2,100 kcal in total with 400 kcal during sessions leaves 1,700;
                        // a negative result is stored as 0.0.
                        val newVal = calMap[day]?.let { it - exCal } ?: 0.0
                        calMap[day] = if (newVal <= 0.0) 0.0 else newVal
                    }
                }
            }

            // Per day, keep the largest value among the packages.
            val caloriesMap = LinkedHashMap<String, Double>()
            for ((_, byPkg) in caloriesPerDayMap) {
                for ((day, calories) in byPkg) {
                    // Keeps the largest package value per day; ties keep the first package seen.
                    if (!caloriesMap.containsKey(day) || (caloriesMap[day] ?: 0.0) < calories) {
                        caloriesMap[day] = calories
                    }
                }
            }

            caloriesMap

        } catch (e: Exception) {
            Log.d("aggregateTotalCaloriesIntoDays", "$e")

            emptyMap()
        }
    }

    /**
     * Returns kilograms per day; when a day has several weight records, the last one in the
     * response wins.
     */
    suspend fun aggregateWeightIntoDays(): Map<String, Double> {
        return try {
            val timeRangeStart =
                LocalDateTime.now().minusMonths(1).withDayOfMonth(1)
                    .withHour(0).withMinute(0).withSecond(0).withNano(0)
            val timeRangeEnd = LocalDateTime.now()
            val request = ReadRecordsRequest(
                WeightRecord::class,
                TimeRangeFilter.between(timeRangeStart, timeRangeEnd)
            )

            val response = healthConnectClient.readRecords(request)

            val weightPerDayMap = LinkedHashMap<String, Double>()

            for (weightRecord in response.records) {
                val timeOfDay = LocalDateTime.ofInstant(weightRecord.time, ZoneId.of("Asia/Tokyo"))
                val day = DateTimeFormatter.ISO_DATE.format(timeOfDay)

                val weight = weightRecord.weight.inKilograms
                weightPerDayMap[day] = weight
            }

            weightPerDayMap
        } catch (e: Exception) {
            Log.d("aggregateWeightIntoDays", "$e")

            emptyMap()
        }
    }

    /**
     * Unlike the aggregate methods this has no try/catch, so a failure while querying permissions
     * reaches the caller.
     */
    suspend fun hasBackgroundReadPermission(): Boolean {
        val grantedPermissions =
            healthConnectClient.permissionController.getGrantedPermissions()

        // True only when the granted set contains the background read permission string exactly.
        return grantedPermissions.contains(
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
        )
    }

    /**
     * Runs every per-metric aggregator one after another, so the total time is the sum of all
     * reads; each one returns an empty result on failure, so one failing metric does not stop the
     * others.
     */
    suspend fun aggregateAllIntoDays(): Map<String, Any?> {
        val sleeps = aggregateSleepsIntoDays()
        val stepsMap = aggregateStepsIntoDays()
        val distanceMap = aggregateDistancesIntoDays()
        val cal = aggregateTotalCaloriesIntoDays()
        val weight = aggregateWeightIntoDays()
        val systolic = aggregateSystolicBloodPressureIntoDays()
        val diastolic = aggregateDiastolicBloodPressureIntoDays()
        // If the temperature read failed, bodyTmp is empty and both temperature entries below
        // become null instead of empty maps.
        val bodyTmp = aggregateBodyTemperatureIntoDays()
        val bodyFat = aggregateBodyFatIntoDays()

        // Keys here are what consumers look up; the values keep the types each aggregator returns,
        // including the sleep stage list.
        return mapOf(
            "sleeps" to sleeps,
            "steps" to stepsMap,
            "distances" to distanceMap,
            "basalCalories" to cal,
            "weights" to weight,
            "systolicBloodPressure" to systolic,
            "diastolicBloodPressure" to diastolic,
            "bodyTemperature1" to bodyTmp["one_time"],
            "bodyTemperature2" to bodyTmp["second_time"],
            "bodyFat" to bodyFat
        )
    }

    /**
     * Builds a JSON string with root fields hiaid and hashid2 and a "lifelogs" list holding one
     * record per date found in the given maps. A null or empty map simply adds no dates. Core
     * fields are written for every date, and each metric map that is non-empty adds its field to
     * every record.
     */
    fun buildLifelogJson(
        hiaid: String,
        hashid2: String,
        locale: String,
        appVer: String,
        deviceId: String = "health_connect",
        steps: Map<String, Long>? = null,
        calories: Map<String, Double>? = null,
        sleepAwakeMap: Map<String, SleepData>? = null,
        totalSleepMinutes: Int? = null,
        sleepCount: Int? = null,
        distances: Map<String, Double>? = null,
        bodyFat: Map<String, Double>? = null,
        weight: Map<String, Double>? = null,
        bodyTemperature: Map<String, Double>? = null,
        bodyTemperature2: Map<String, Double>? = null,
        systolic: Map<String, Double>? = null,
        diastolic: Map<String, Double>? = null,
        totalLightMinutes: Map<String, Double>? = null,
        totalDeepMinutes: Map<String, Double>? = null,
        totalREMMinutes: Map<String, Double>? = null,
        totalApproximateBedMinutes: Map<String, Double>? = null,
        totalAwakeMinutes: Map<String, Double>? = null,
        bedTime: Any? = null
    ): String {
        // The date set is the union of keys from the listed maps in the order they are listed and
        // then in each map's own order; duplicates across maps collapse into one date.
        val dates = linkedSetOf<String>().apply {
            listOfNotNull(
                steps?.keys, distances?.keys, sleepAwakeMap?.keys, calories?.keys,
                bodyFat?.keys, weight?.keys, bodyTemperature?.keys, bodyTemperature2?.keys,
                systolic?.keys, diastolic?.keys, totalLightMinutes?.keys,
                totalApproximateBedMinutes?.keys, totalDeepMinutes?.keys, totalREMMinutes?.keys
            ).forEach { addAll(it) }
        }

        // linkedMapOf keeps insertion order, so Gson writes fields in the order they are put.
        val root = linkedMapOf<String, Any>()
        val lifelogs = mutableListOf<Map<String, Any>>()

        // With no dates the lifelogs list stays empty, but the root object is still written.
        if (dates.isNotEmpty()){
            for (d in dates) {
                val record = linkedMapOf<String, Any>()
                val extra = linkedMapOf<String, Any>()

                // toInt throws NumberFormatException when hiaid is not a valid integer string, and
                // nothing here catches it.
                record["hiaid"] = hiaid.toInt()
                record["hashid2"] = hashid2
                record["device_sid"] = deviceId
                record["locale"] = locale
                record["app_ver"] = appVer
                record["date"] = d

                if (steps?.isNotEmpty() == true) {
                    // When a steps map is given but lacks this date, the record still gets steps
                    // with 0 rather than omitting the field.
                    record["steps"] = steps[d] ?: 0L
                }

                if (distances?.isNotEmpty() == true) {
                    // Missing days get the Int 0, which Gson writes as 0.
                    record["distance"] = distances[d] ?: 0
                }

                if (sleepAwakeMap?.isNotEmpty() == true) {
                    // Days without a sleep entry get 0 for each stage and empty strings for start
                    // and end, so all six sleep fields are present whenever the sleep map is
                    // non-empty.
                    record["sleep_awake"] = sleepAwakeMap[d]?.sleepAwake ?: 0
                    record["sleep_light"] = sleepAwakeMap[d]?.sleepLight ?: 0
                    record["sleep_deep"] = sleepAwakeMap[d]?.sleepDeep ?: 0
                    record["sleep_rem"] = sleepAwakeMap[d]?.sleepRem ?: 0
                    record["sleep_start"] = sleepAwakeMap[d]?.sleepStart ?: ""
                    record["sleep_end"] = sleepAwakeMap[d]?.sleepEnd ?: ""
                }

                if (calories?.isNotEmpty() == true) {
                    // Same rule as steps and distance: a missing date is written as 0.
                    record["calorie"] = calories[d] ?: 0
                }

                (bodyFat?.get(d))?.let { v -> if (v > 0) extra["body_fat_percentage"] = v }

                (bodyTemperature?.get(d))?.let { v -> if (v > 0) extra["body_temperature"] = v }
                (bodyTemperature2?.get(d))?.let { v -> if (v > 0) extra["body_temperature_2"] = v }

                (weight?.get(d))?.let { v -> if (v > 0) extra["weight"] = v }

                (systolic?.get(d))?.let { v -> if (v > 0) extra["sbp"] = v }
                (diastolic?.get(d))?.let { v -> if (v > 0) extra["dbp"] = v }

                // The extra object is attached only when at least one body measurement for the day
                // is positive; zero or negative values are left out entirely.
                if (!extra.isEmpty()) record["extra"] = extra

                lifelogs.add(record)
            }
        }

        // Root fields are written after the lifelogs loop, but the records repeat the same hiaid
        // and hashid2 values.
        root["hiaid"] = hiaid.toInt()
        root["hashid2"] = hashid2
        root["lifelogs"] = lifelogs

        // A new Gson instance is created on each call, with default settings for serialization.
        return Gson().toJson(root)
    }
}
