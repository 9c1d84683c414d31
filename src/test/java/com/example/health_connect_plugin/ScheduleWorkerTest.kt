/*
 * Runs ScheduleWorker through a test WorkManager against a loopback HttpServer that records each
 * posted body, with records stored through the base class. Before each test the server and
 * WorkManager start. Each test runs one request to a finished state and checks the final state and
 * what was posted. After it, the server stops and the WorkManager instance is cleared.
 */
package com.example.health_connect_plugin

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.health.FakeHealthConnectTest
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleWorkerTest : FakeHealthConnectTest() {
    /**
     * Synchronized because the server's handler adds bodies on its own thread while the test reads
     * them.
     */
    private val posted = Collections.synchronizedList(mutableListOf<String>())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/lifelog") { exchange ->
            posted.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val answer = "{}".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
    }
    /**
     * Declared after server because it reads the port bound when server was created.
     */
    private val input = arrayOf(
        "url" to "http://127.0.0.1:${server.address.port}/lifelog",
        "hiaid" to "42", "hashid2" to "hash", "locale" to "ja", "app_ver" to "1.0"
    )

    @Before
    fun start() {
        server.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun stop() {
        server.stop(0)
        // Clears the WorkManager instance so the next test's @Before can install a fresh one.
        WorkManagerImpl.setDelegate(null)
    }

    /**
     * Returns the first finished state within 200 polls 50 ms apart, else whatever state is
     * current after that.
     */
    private fun runWorker(vararg data: Pair<String, String>): WorkInfo.State {
        val request = OneTimeWorkRequestBuilder<ScheduleWorker>().setInputData(workDataOf(*data)).build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request).result.get()
        repeat(200) {
            val state = workManager.getWorkInfoById(request.id).get().state
            if (state.isFinished) return state
            Thread.sleep(50)
        }
        return workManager.getWorkInfoById(request.id).get().state
    }

    @Test
    fun postsTheLifelogOfTheStoredDaysAndSucceeds() {
        insert(StepsRecord(at(1, 10), null, at(1, 11), null, 1234, Metadata.manualEntry()))

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(*input))

        // Gson reads JSON numbers into a Map as Double, hence 42.0 and 1234.0; with only steps
        // stored the lifelog has no distance, calories or extra key.
        val root = Gson().fromJson(posted.single(), Map::class.java)
        assertEquals(listOf(mapOf(
            "hiaid" to 42.0, "hashid2" to "hash", "device_sid" to "health_connect", "locale" to "ja",
            "app_ver" to "1.0", "date" to day(1), "steps" to 1234.0
        )), root["lifelogs"])
    }

    @Test
    fun aMissingKeyFailsWithNothingPosted() {
        // Without hashid2 the work fails before any request reaches the server.
        assertEquals(WorkInfo.State.FAILED, runWorker(*input.filter { it.first != "hashid2" }.toTypedArray()))
        assertTrue(posted.isEmpty())
    }
}
