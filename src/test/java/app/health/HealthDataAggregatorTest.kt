/*
 * Checks HealthDataAggregator against records stored in the FakeHealthConnectClient that the base
 * class hands in, with days keyed in Tokyo time. Small builders make manual-entry records at
 * instants from at(). Each test compares a whole returned map or JSON string with one written out
 * by hand. Together they cover step deduction, the per-day package choice, temperature readings,
 * lifelog JSON and a failing client.
 */
package app.health

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthDataAggregatorTest : FakeHealthConnectTest() {
    /**
     * A getter: each use builds a new HealthDataAggregator, so one made after
     * createHealthConnectClient is reassigned, as in the last test, uses the new factory.
     */
    private val aggregator get() = HealthDataAggregator(context)
    private val manual = Metadata.manualEntry()

    /**
     * Each steps record runs ten minutes (600 seconds) from its start, so at(1, 12) covers 12:00
     * to 12:10.
     */
    private fun steps(start: Instant, count: Long) =
        StepsRecord(start, null, start.plusSeconds(600), null, count, manual)

    private fun session(start: Instant, end: Instant, metadata: Metadata = manual) =
        ExerciseSessionRecord(start, null, end, null, metadata, ExerciseSessionRecord.EXERCISE_TYPE_WALKING, exerciseRoute = null)

    private fun sleep(start: Instant, end: Instant, vararg stages: SleepSessionRecord.Stage) =
        SleepSessionRecord(start, null, end, null, manual, stages = stages.toList())

    private fun temperature(time: Instant, celsius: Double) =
        BodyTemperatureRecord(time, null, manual, Temperature.celsius(celsius))

    /**
     * Steps work out as 1000 at 10:00 plus 400 at 18:10, less the 400 inside the 18:00 to 19:00
     * manual session, which gives the expected 1000. Calories burned are expected under
     * basalCalories.
     */
    @Test
    fun aggregateAllIntoDaysGivesEveryEntryFromTheStoredRecords() = runBlocking {
        // One stage spanning the whole night, from 23:00 two days ago to 06:00 yesterday.
        val stage = SleepSessionRecord.Stage(at(2, 23), at(1, 6), SleepSessionRecord.STAGE_TYPE_SLEEPING)
        insert(
            steps(at(1, 10), 1000), steps(at(1, 18, 10), 400), session(at(1, 18), at(1, 19)),
            DistanceRecord(at(1, 10), null, at(1, 11), null, Length.meters(1500.0), manual),
            TotalCaloriesBurnedRecord(at(1, 10), null, at(1, 11), null, Energy.kilocalories(250.0), manual),
            WeightRecord(at(1, 8), null, Mass.kilograms(60.5), manual),
            BloodPressureRecord(at(1, 8), null, manual, Pressure.millimetersOfMercury(120.0), Pressure.millimetersOfMercury(80.0)),
            temperature(at(1, 7), 36.1), temperature(at(1, 21), 36.7),
            BodyFatRecord(at(1, 8), null, Percentage(21.5), manual),
            sleep(at(2, 23), at(1, 6), stage)
        )

        val yesterday = day(1)
        // Times are epoch milliseconds, and date is the session's end. No package was set, so the
        // client's default package name is expected.
        val sleepEntry = mapOf(
            "date" to at(1, 6).toEpochMilli(), "start" to at(2, 23).toEpochMilli(), "end" to at(1, 6).toEpochMilli(),
            "stage" to SleepSessionRecord.STAGE_TYPE_SLEEPING, "package_name" to FakeHealthConnectClient.DEFAULT_PACKAGE_NAME
        )
        assertEquals(
            mapOf(
                "sleeps" to listOf(sleepEntry),
                "steps" to mapOf(yesterday to 1000L),
                "distances" to mapOf(yesterday to 1500.0),
                "basalCalories" to mapOf(yesterday to 250.0),
                "weights" to mapOf(yesterday to 60.5),
                "systolicBloodPressure" to mapOf(yesterday to 120.0),
                "diastolicBloodPressure" to mapOf(yesterday to 80.0),
                "bodyTemperature1" to mapOf(yesterday to 36.1),
                "bodyTemperature2" to mapOf(yesterday to 36.7),
                "bodyFat" to mapOf(yesterday to 21.5)
            ),
            aggregator.aggregateAllIntoDays()
        )
    }

    /**
     * replaceGrantedPermissions leaves only step reading granted, so the first check must be
     * false; adding the background-read grant alone turns it true.
     */
    @Test
    fun hasBackgroundReadPermissionFollowsTheGrant() = runBlocking {
        val permissions = client.permissionController as FakePermissionController
        permissions.replaceGrantedPermissions(setOf("android.permission.health.READ_STEPS"))
        assertFalse(aggregator.hasBackgroundReadPermission())

        permissions.grantPermission("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
        assertTrue(aggregator.hasBackgroundReadPermission())
    }

    /**
     * Steps, distances and weight name two days between them, giving two lifelogs in date order. A
     * missing step or distance value becomes 0, and the empty calories map adds no key. Extra
     * holds weight only above zero, so the second day has none.
     */
    @Test
    fun buildLifelogJsonWritesNonEmptyFieldsAndPositiveExtras() {
        val json = aggregator.buildLifelogJson(
            "42", "hash", "ja", "1.0",
            steps = mapOf("2026-01-01" to 100L),
            calories = emptyMap(),
            distances = mapOf("2026-01-02" to 5.5),
            weight = mapOf("2026-01-01" to 60.5, "2026-01-02" to 0.0)
        )
        val head = """"hiaid":42,"hashid2":"hash","device_sid":"health_connect","locale":"ja","app_ver":"1.0""""
        assertEquals(
            """{"hiaid":42,"hashid2":"hash","lifelogs":[""" +
                """{$head,"date":"2026-01-01","steps":100,"distance":0,"extra":{"weight":60.5}},""" +
                """{$head,"date":"2026-01-02","steps":0,"distance":5.5}]}""",
            json
        )

        // With no maps at all the lifelog list is empty; with a day to write, a hiaid that is not
        // a number throws NumberFormatException.
        assertEquals("""{"hiaid":42,"hashid2":"hash","lifelogs":[]}""", aggregator.buildLifelogJson("42", "hash", "ja", "1.0"))
        assertThrows(NumberFormatException::class.java) {
            aggregator.buildLifelogJson("user-42", "hash", "ja", "1.0", steps = mapOf("2026-01-01" to 1L))
        }
    }

    @Test
    fun stepsInsideManualSessionsComeOffTheirPackageAndTheLargestPackageWins() = runBlocking {
        // Both sessions go in under the client's default package, not a or b, yet the expected
        // totals still take a's covered steps off a.
        insert(session(at(1, 11, 30), at(1, 13)), session(at(2, 9), at(2, 11), Metadata.autoRecorded(Device(type = Device.TYPE_WATCH))))
        client.setPackageName("com.example.b")
        insert(steps(at(1, 10), 1200), steps(at(2, 10), 300))
        client.setPackageName("com.example.a")
        insert(steps(at(1, 10), 1000), steps(at(1, 12), 500), steps(at(2, 10), 800))

        // a: 1500 less the 500 inside the manual session loses to b's 1200; the auto-recorded
        // session takes nothing off a's 800.
        assertEquals(mapOf(day(2) to 800L, day(1) to 1200L), aggregator.aggregateStepsIntoDays())
    }

    @Test
    fun sleepStagesAddUpPerPackageAndDayAndTheLongestPackageWins() = runBlocking {
        client.setPackageName("com.example.a")
        // Stage type and minutes, laid back to back from 23:00 three days ago: 195 minutes in all,
        // ending at 02:15, well inside the 06:00 end.
        val night = listOf(0 to 10L, 2 to 20L, 4 to 30L, 5 to 40L, 6 to 50L, 1 to 15L, 7 to 5L, 3 to 25L)
        var start = at(3, 23)
        val stages = night.map { (type, minutes) ->
            SleepSessionRecord.Stage(start, start.plusSeconds(minutes * 60), type).also { start = it.endTime }
        }
        insert(
            sleep(at(3, 23), at(2, 6), *stages.toTypedArray()),
            sleep(at(2, 13), at(2, 14), SleepSessionRecord.Stage(at(2, 13), at(2, 14), 2)),
            // ends at 20:00, so it counts for the next day
            sleep(at(2, 19), at(2, 20), SleepSessionRecord.Stage(at(2, 19), at(2, 20), 6))
        )
        client.setPackageName("com.example.b")
        insert(
            sleep(at(3, 22), at(2, 6), SleepSessionRecord.Stage(at(3, 22), at(3, 22).plusSeconds(180 * 60), 4)),
            sleep(at(1, 1), at(1, 3), SleepSessionRecord.Stage(at(1, 1), at(1, 3), 4))
        )

        // Expected minutes for two days ago: awake 20 is types 1 and 7 (15 + 5), and light 120 is
        // types 0, 4 and both type-2 stretches (10 + 30 + 20 + 60). Deep 40 is type 5 and REM 50
        // is type 6, while type 3's 25 minutes count nowhere.
        val days = aggregator.aggregateSleepsIntoDaysForBackground()

        // a's 170 and 60 minutes add up to beat b's 180; a's 60-minute evening loses to b's 120.
        val first = days.getValue(day(2))
        assertEquals(listOf("com.example.a", 20.0, 120.0, 40.0, 50.0),
            listOf(first.packageName, first.sleepAwake, first.sleepLight, first.sleepDeep, first.sleepRem))
        val second = days.getValue(day(1))
        assertEquals(listOf("com.example.b", 120.0), listOf(second.packageName, second.sleepLight))
    }

    @Test
    fun bodyTemperatureKeepsTheFirstAndTheLastReadingOfADay() = runBlocking {
        // Three readings in one day: 07:00 and 21:00 are kept as one_time and second_time, and the
        // 12:00 reading between them is dropped.
        insert(temperature(at(1, 7), 36.1), temperature(at(1, 12), 36.4), temperature(at(1, 21), 36.7))

        assertEquals(
            mapOf("one_time" to mapOf(day(1) to 36.1), "second_time" to mapOf(day(1) to 36.7)),
            aggregator.aggregateBodyTemperatureIntoDays()
        )
    }

    @Test
    fun failingClientEmptiesEveryAggregateButReachesThePermissionCaller() = runBlocking {
        // Every readRecords call now throws; the aggregate is expected to return empty maps and
        // lists instead, except both temperature keys, which come back null.
        client.overrides.readRecords = MutableStub(IllegalStateException("Health Connect unavailable"))
        assertEquals(
            mapOf(
                "sleeps" to emptyList<Any>(), "steps" to emptyMap<String, Any>(), "distances" to emptyMap<String, Any>(),
                "basalCalories" to emptyMap<String, Any>(), "weights" to emptyMap<String, Any>(),
                "systolicBloodPressure" to emptyMap<String, Any>(), "diastolicBloodPressure" to emptyMap<String, Any>(),
                "bodyTemperature1" to null, "bodyTemperature2" to null, "bodyFat" to emptyMap<String, Any>()
            ),
            aggregator.aggregateAllIntoDays()
        )

        // A factory that throws reaches the next aggregator built by the getter, and the
        // permission check lets the exception out instead of returning false.
        createHealthConnectClient = { throw IllegalStateException("Health Connect unavailable") }
        assertThrows(IllegalStateException::class.java) { runBlocking { aggregator.hasBackgroundReadPermission() } }
        // assertThrows returns the exception, which would make the test method non-void; JUnit 4
        // only runs void test methods, so the block ends with Unit.
        Unit
    }
}
