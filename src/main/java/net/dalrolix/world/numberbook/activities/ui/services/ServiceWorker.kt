package net.dalrolix.world.numberbook.activities.ui.services

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * The periodic "service_wake" work MainScreen enqueues. Each run wakes HttpService with the fixed
 * number HttpService treats as a wake-up: the service comes up and stops at once.
 */
class ServiceWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val intent = Intent(applicationContext, HttpService::class.java)
        intent.putExtra("number", "5645564544554455544454544545454545544")
        // HttpService goes foreground in onCreate from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(intent)
        } else {
            applicationContext.startService(intent)
        }
        return Result.success()
    }
}
