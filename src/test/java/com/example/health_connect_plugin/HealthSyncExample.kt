/*
 * Runs the library end to end on FakeHealthConnectClient records and prints the results rather
 * than asserting. Records go in first: a watch package for the last two days and a manual scale
 * package for yesterday. The aggregator then prints its permission check and every aggregate. A
 * loopback HttpServer prints each posted body and answers with the count of its lifelogs, and a
 * test WorkManager runs one ScheduleWorker aimed at it. The default time zone and
 * createHealthConnectClient, both process-wide, are changed before any aggregator is built.
 */
package com.example.health_connect_plugin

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
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.health.HealthDataAggregator
import app.health.createHealthConnectClient
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An example, not a test (the normal test run leaves it out): `mvn -q test -Dtest=HealthSyncExample`.
 * It stores records in the Health Connect stand-in, prints what the library makes of them, then lets
 * WorkManager run ScheduleWorker against a local lifelog endpoint.
 */
@RunWith(RobolectricTestRunner::class)
class HealthSyncExample {
    private val tokyo = ZoneId.of("Asia/Tokyo")

    private fun at(daysAgo: Long, hour: Int): Instant =
        LocalDate.now(tokyo).minusDays(daysAgo).atTime(hour, 0).atZone(tokyo).toInstant()

    @Test
    fun run() {
        val defaultZone = TimeZone.getDefault()
        // Pinned to the zone at() counts days in, so day boundaries judged in the default zone
        // match the days built here.
        TimeZone.setDefault(TimeZone.getTimeZone(tokyo))
        val client = FakeHealthConnectClient()
        // A HealthDataAggregator built after this reads from this client and the records inserted
        // below.
        createHealthConnectClient = { client }
        val context = RuntimeEnvironment.getApplication()
        val watch = Metadata.autoRecorded(Device(type = Device.TYPE_WATCH))
        val manual = Metadata.manualEntry()

        runBlocking {
            client.setPackageName("com.example.watch")
            // Per day the watch stores 3000 + 500 × daysAgo steps at 09:00 (3500 yesterday, 4000
            // the day before) plus 2500 at 17:00. It also stores a night from 23:00 to 06:00 of
            // three hours light, two deep and two REM.
            for (daysAgo in 1L..2L) {
                client.insertRecords(listOf(
                    StepsRecord(at(daysAgo, 9), null, at(daysAgo, 10), null, 3000 + daysAgo * 500, watch),
                    StepsRecord(at(daysAgo, 17), null, at(daysAgo, 18), null, 2500, watch),
                    DistanceRecord(at(daysAgo, 9), null, at(daysAgo, 10), null, Length.meters(2100.0 + daysAgo), watch),
                    TotalCaloriesBurnedRecord(at(daysAgo, 9), null, at(daysAgo, 10), null, Energy.kilocalories(1800.0 + daysAgo), watch),
                    SleepSessionRecord(at(daysAgo + 1, 23), null, at(daysAgo, 6), null, watch, stages = listOf(
                        SleepSessionRecord.Stage(at(daysAgo + 1, 23), at(daysAgo, 2), SleepSessionRecord.STAGE_TYPE_LIGHT),
                        SleepSessionRecord.Stage(at(daysAgo, 2), at(daysAgo, 4), SleepSessionRecord.STAGE_TYPE_DEEP),
                        SleepSessionRecord.Stage(at(daysAgo, 4), at(daysAgo, 6), SleepSessionRecord.STAGE_TYPE_REM)
                    )),
                    BodyTemperatureRecord(at(daysAgo, 7), null, watch, Temperature.celsius(36.2)),
                    BodyTemperatureRecord(at(daysAgo, 21), null, watch, Temperature.celsius(36.6))
                ))
            }
            // The scale's manual running session from 16:00 to 19:00 yesterday covers the watch's
            // 17:00 steps record. Yesterday therefore exercises the manual-session deduction as
            // well as the choice between the two packages' totals.
            client.setPackageName("com.example.scale")
            client.insertRecords(listOf(
                StepsRecord(at(1, 9), null, at(1, 10), null, 4200, manual),
                ExerciseSessionRecord(at(1, 16), null, at(1, 19), null, manual,
                    ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
                WeightRecord(at(1, 7), null, Mass.kilograms(62.4), manual),
                WeightRecord(at(2, 7), null, Mass.kilograms(62.8), manual),
                BloodPressureRecord(at(1, 7), null, manual, Pressure.millimetersOfMercury(118.0), Pressure.millimetersOfMercury(76.0)),
                BodyFatRecord(at(1, 7), null, Percentage(22.5), manual)
            ))
            (client.permissionController as FakePermissionController)
                .grantPermission("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")

            val aggregator = HealthDataAggregator(context)
            // The background-read grant just above makes this print true, as the permission test
            // expects.
            println("hasBackgroundReadPermission: ${aggregator.hasBackgroundReadPermission()}")
            aggregator.aggregateAllIntoDays().forEach { (name, value) -> println("$name: $value") }
        }

        // Port 0 lets the system pick a free port, read back later from server.address; a backlog
        // of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/lifelog") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            println("POSTed lifelog JSON: $body")
            // Gson reads the body into a Map whose lifelogs array becomes a List; its size is
            // echoed back as received.
            val lifelogs = (Gson().fromJson(body, Map::class.java)["lifelogs"] as List<*>).size
            val answer = """{"received":$lifelogs}""".toByteArray()
            // Length is the exact byte count of the fixed reply.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()

        // Must come before WorkManager.getInstance below, which then returns this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // hiaid is kept to digits, since buildLifelogJson throws NumberFormatException on a
        // non-numeric one; url carries the port the server was given.
        val request = OneTimeWorkRequestBuilder<ScheduleWorker>().setInputData(workDataOf(
            "url" to "http://127.0.0.1:${server.address.port}/lifelog",
            "hiaid" to "1001", "hashid2" to "example-hash", "locale" to "ja_JP", "app_ver" to "1.0.0"
        )).build()
        val workManager = WorkManager.getInstance(context)
        // result.get() blocks until the enqueue operation itself has finished, not the work.
        workManager.enqueue(request).result.get()
        var info = workManager.getWorkInfoById(request.id).get()
        // Polls up to 200 times at 50 ms, about ten seconds, and prints whichever state was last
        // read, finished or not.
        for (i in 1..200) {
            if (info.state.isFinished) break
            Thread.sleep(50)
            info = workManager.getWorkInfoById(request.id).get()
        }
        println("ScheduleWorker: ${info.state}")

        // stop(0) closes the server without waiting for exchanges in progress; then the zone goes
        // back.
        server.stop(0)
        TimeZone.setDefault(defaultZone)
    }
}
