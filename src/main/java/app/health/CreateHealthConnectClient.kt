package app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient

/**
 * How HealthDataAggregator gets its client: Health Connect on the phone. A run without the phone's
 * service (tests, the example) sets this to hand in a stand-in such as FakeHealthConnectClient.
 */
var createHealthConnectClient: (Context) -> HealthConnectClient = { context ->
    HealthConnectClient.getOrCreate(context)
}
