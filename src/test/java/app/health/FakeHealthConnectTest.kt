package app.health

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.testing.FakeHealthConnectClient
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/**
 * Hands a FakeHealthConnectClient in through createHealthConnectClient, with the default time zone
 * pinned to Asia/Tokyo (the code's own zone, in which the fake judges local times).
 */
abstract class FakeHealthConnectTest {
    protected val context = RuntimeEnvironment.getApplication()
    protected val client = FakeHealthConnectClient()
    private val tokyo = ZoneId.of("Asia/Tokyo")
    private val defaultZone = TimeZone.getDefault()
    private val defaultClient = createHealthConnectClient

    @Before
    fun handInFakeClient() {
        TimeZone.setDefault(TimeZone.getTimeZone(tokyo))
        createHealthConnectClient = { client }
    }

    @After
    fun restore() {
        createHealthConnectClient = defaultClient
        TimeZone.setDefault(defaultZone)
    }

    /** The instant at hour:minute in Tokyo, daysAgo days before today. */
    protected fun at(daysAgo: Long, hour: Int, minute: Int = 0): Instant =
        LocalDate.now(tokyo).minusDays(daysAgo).atTime(hour, minute).atZone(tokyo).toInstant()

    /** The yyyy-MM-dd key of the day daysAgo days before today. */
    protected fun day(daysAgo: Long): String = LocalDate.now(tokyo).minusDays(daysAgo).toString()

    protected fun insert(vararg records: Record) {
        runBlocking { client.insertRecords(records.toList()) }
    }
}
