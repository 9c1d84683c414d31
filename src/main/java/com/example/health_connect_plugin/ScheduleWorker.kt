package com.example.health_connect_plugin

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.health.HealthDataAggregator
import health.HealthLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime

class ScheduleWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Retrieve data from input data
        val endpoint = inputData.getString("url")
        val hiaid = inputData.getString("hiaid")
        val hashid2 = inputData.getString("hashid2")
        val locale = inputData.getString("locale")
        val appVer = inputData.getString("app_ver")

        // Any missing key ends this run with Result.failure(), so WorkManager does not retry it.
        if (endpoint == null || hiaid == null || hashid2 == null || locale == null || appVer == null) {
            return Result.failure()
        }

        // Time range from one month ago at midnight up to now, only logged
        val startTime = LocalDateTime.now().minusMonths(1).withHour(0).withMinute(0).withSecond(0).withNano(0)
        val endTime = LocalDateTime.now()

        Log.d("ScheduleWorker", "Start time: $startTime, End time: $endTime")

        // Query and aggregate sleep data
        val sleepStageSummaries = HealthDataAggregator(applicationContext).aggregateSleepsIntoDaysForBackground()
        // Query and aggregate step data
        val summarizedStepRecords = HealthDataAggregator(applicationContext).aggregateStepsIntoDays()
        // Query and aggregate distance data
        val summarizedDistanceRecords = HealthDataAggregator(applicationContext).aggregateDistancesIntoDays()
        // Query and aggregate total calories burned data
        val summarizedTotalCaloriesBurnedRecords = HealthDataAggregator(applicationContext).aggregateTotalCaloriesIntoDays()
        // Query and aggregate weight data
        val summarizedWeightRecords = HealthDataAggregator(applicationContext).aggregateWeightIntoDays()
        // Query and aggregate body fat data
        val summarizedBodyFatRecords = HealthDataAggregator(applicationContext).aggregateBodyFatIntoDays()
        // Query and aggregate systolic blood pressure data
        val summarizedSystolicBloodPressureRecords = HealthDataAggregator(applicationContext).aggregateSystolicBloodPressureIntoDays()
        // Query and aggregate diastolic blood pressure data
        val summarizedDiastolicBloodPressureRecords = HealthDataAggregator(applicationContext).aggregateDiastolicBloodPressureIntoDays()
        // Query and aggregate body temperature data
        val summarizedBodyTemperatureRecords = HealthDataAggregator(applicationContext).aggregateBodyTemperatureIntoDays()

        // Convert data to JSON format; parameters not passed keep their defaults
        val payload = HealthDataAggregator(applicationContext).buildLifelogJson(
            hiaid, hashid2, locale, appVer,
            steps = summarizedStepRecords,
            calories = summarizedTotalCaloriesBurnedRecords,
            sleepAwakeMap = sleepStageSummaries,
            distances = summarizedDistanceRecords,
            bodyFat = summarizedBodyFatRecords,
            weight = summarizedWeightRecords,
            bodyTemperature = summarizedBodyTemperatureRecords["one_time"] as Map<String, Double>?,
            bodyTemperature2 = summarizedBodyTemperatureRecords["second_time"] as Map<String, Double>?,
            systolic = summarizedSystolicBloodPressureRecords,
            diastolic = summarizedDiastolicBloodPressureRecords
        )

        // Only the payload length is logged, never the payload or the token.
        HealthLogger.log("ScheduleWorker", "hiaid: $hiaid, locale: $locale, app_ver: $appVer, params length: ${payload.length}")

        // POST the data
        val response = postData(endpoint, payload)
        Log.d("ScheduleWorker", "Response: $response")

        // Success is returned whatever the response body says. An HTTP error status makes
        // inputStream throw, so doWork ends by throwing instead.
        return Result.success()
    }

    /**
     * Blocking network I/O runs on Dispatchers.IO to keep it off the worker's calling thread.
     */
    suspend fun postData(endpoint: String, payload: String): String = withContext(Dispatchers.IO) {
        val url = URL(endpoint)
        with(url.openConnection() as HttpURLConnection) {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; utf-8")
            setRequestProperty("Accept", "application/json")

            // This must be set before outputStream is requested, or the connection refuses to give
            // a request body stream.
            doOutput = true
            try {
                // Closing the writer finishes the request body, which must happen before inputStream
                // is read.
                OutputStreamWriter(outputStream).use {
                    it.write(payload)
                    it.flush()
                }

                // The whole response is held in memory as one string, read through an 8 KiB buffer.
                // This value from the with block becomes the result of withContext.
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8 * 1024).use { it.readText() }
            } finally {
                disconnect()
            }
        }
    }
}
