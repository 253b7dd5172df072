package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Provider
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Runs the worker extending [CustomizedWorker] whose class name is passed in the input data
 * To get unique worker name use the following helper
 *
 * [LinkedInAudienceNetworkWorker.Companion.getUniqueWorkName]
 *
 * To cancel work use the following helper
 *
 * [Provider<WorkManager>.cancelWork]
 *
 * To schedule one time or periodic work use one of the following helpers
 *
 * [Provider<WorkManager>.scheduleWork]
 *
 * @property appContext is instance of application context of the worker
 * @property workerParams work parameters of the worker
 */
class LinkedInAudienceNetworkWorker(
    private val appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * If the key is absent this is the empty string, not null. Whether the factory then finds a
     * worker is up to LiWorkerFactory.
     */
    private val workerClassName =
        workerParams.inputData.getString(ARGUMENT_CLASS_NAME).orEmpty()

    /**
     * The delegated worker's doWork always runs on Dispatchers.Default, whatever dispatcher the
     * worker would otherwise use.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        // When the factory returns no worker, the run ends as a failure instead of throwing.
        LiWorkerFactory.createWorker(appContext, workerClassName, workerParams)?.doWork()
            ?: Result.failure()
    }

    companion object {
        private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

        /**
         * Cancel work for specified customized worker [worker]
         * Logs a warning if the [WorkManager] is not available.
         * @param logger logger used for the messages of this call
         * @receiver provider of [WorkManager]
         */
        inline fun <reified worker : CustomizedWorker<*>> Provider<WorkManager>.cancelWork(
            logger: Logger
        ) {
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker", { "cancelWork($uniqueWorkName) called" })
            // The provider may yield null, for example when WorkManager cannot be obtained, so
            // each helper checks for null before use.
            val workManager = get()
            if (workManager != null) {
                // A failed cancel is logged and not passed on to the caller.
                try {
                    workManager.cancelUniqueWork(uniqueWorkName)
                } catch (e: Exception) {
                    logger.error("LinkedIn...Worker", throwable = e)
                }
            } else {
                logger.warn(
                    "LinkedIn...Worker",
                    { "Cannot cancel work for '$uniqueWorkName' > 'WorkManager' is not available" }
                )
            }
        }

        /**
         * Schedule one time work for specified customized worker [worker]
         * Logs a warning if the [WorkManager] is not available.
         * @param workRequest work request
         * @param workPolicy work policy.
         * @param logger logger used for the messages of this call
         * @param exceptionHandler reports the request if it is not built for [LinkedInAudienceNetworkWorker]
         * @param dataBuilder data builder which contains the extra information for worker.
         * @receiver provider of [WorkManager]
         * @return instance of [Flow] of [WorkInfo]
         */
        inline fun <reified worker : CustomizedWorker<*>> Provider<WorkManager>.scheduleWork(
            workRequest: OneTimeWorkRequest.Builder,
            workPolicy: ExistingWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo>? {
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker", {
                "scheduleOneTimeWork($uniqueWorkName) called " +
                    "> workRequest: $workRequest, workPolicy: $workPolicy"
            })

            val workManager = get()

            if (workManager != null) {
                // Tagging with the unique name lets the work also be found by tag.
                val workerRequest = workRequest
                    .setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                    .addTag(uniqueWorkName)
                    .build()
                // The builder must have been created for LinkedInAudienceNetworkWorker, because
                // only this class reads the class name from the input data and delegates to the
                // customized worker. Any other worker class would run without that routing, so
                // nothing is enqueued and null is returned.
                if (LinkedInAudienceNetworkWorker::class.java.name !=
                    workerRequest.workSpec.workerClassName
                ) {
                    exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker", {
                        "Cannot schedule work for '$uniqueWorkName' > '$workRequest' must be of " +
                            "type '${LinkedInAudienceNetworkWorker::class.simpleName}'"
                    })
                    return null
                }

                logger.debug("LinkedIn...Worker", {
                    "scheduleOneTimeWork($uniqueWorkName) > enqueued the work request..."
                })
                workManager.enqueueUniqueWork(uniqueWorkName, workPolicy, workerRequest)
                // The flow follows this request's id, not the unique name. If the policy keeps
                // existing work, this request is not stored, so the flow may never report its
                // progress.
                return workManager.getWorkInfoByIdFlow(workerRequest.id)
            }

            logger.warn(
                "LinkedIn...Worker",
                { "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available" }
            )
            return null
        }

        /**
         * Schedule periodic work for specified customized worker [worker]
         * Logs a warning if the [WorkManager] is not available.
         * @param workRequest work request
         * @param workPolicy work policy.
         * @param logger logger used for the messages of this call
         * @param exceptionHandler reports the request if it is not built for [LinkedInAudienceNetworkWorker]
         * @param dataBuilder data builder which contains the extra information for worker.
         * @receiver provider of [WorkManager]
         * @return instance of [Flow] of [WorkInfo]
         */
        inline fun <reified worker : CustomizedWorker<*>> Provider<WorkManager>.scheduleWork(
            workRequest: PeriodicWorkRequest.Builder,
            workPolicy: ExistingPeriodicWorkPolicy,
            logger: Logger,
            exceptionHandler: LiUncaughtExceptionHandler,
            dataBuilder: Data.Builder? = null
        ): Flow<WorkInfo>? {
            val uniqueWorkName = getUniqueWorkName(worker::class)
            logger.debug("LinkedIn...Worker", {
                "schedulePeriodicWork($uniqueWorkName) called > " +
                    "workRequest: $workRequest, workPolicy: $workPolicy"
            })

            val workManager = get()

            if (workManager != null) {
                val workerRequest = workRequest
                    .setInputData(getInputDataFor(uniqueWorkName, dataBuilder))
                    .addTag(uniqueWorkName)
                    .build()
                if (LinkedInAudienceNetworkWorker::class.java.name !=
                    workerRequest.workSpec.workerClassName
                ) {
                    exceptionHandler.reportNonFatalAndThrowInDebug("LinkedIn...Worker", {
                        "Cannot schedule work for '$uniqueWorkName' > '$workRequest' must be of " +
                            "type '${LinkedInAudienceNetworkWorker::class.simpleName}'"
                    })
                    return null
                }

                logger.debug("LinkedIn...Worker", { "schedulePeriodicWork($uniqueWorkName) > enqueued the work request..." })
                workManager.enqueueUniquePeriodicWork(uniqueWorkName, workPolicy, workerRequest)
                // The flow follows this request's id. If the policy keeps existing periodic work,
                // this request is not stored, so the flow may never report its progress.
                return workManager.getWorkInfoByIdFlow(workerRequest.id)
            }

            logger.warn(
                "LinkedIn...Worker",
                { "Cannot schedule work for '$uniqueWorkName' > 'WorkManager' is not available" }
            )
            return null
        }

        /**
         * Build the input data of the worker, adding the unique worker name to [dataBuilder] or to a new builder
         */
        fun getInputDataFor(uniqueWorkerName: String, dataBuilder: Data.Builder?): Data {
            // The class name is put after the caller's entries, so it overwrites any value the
            // caller stored under the same key. A builder passed in is changed, not copied.
            return (dataBuilder ?: Data.Builder())
                .putString(ARGUMENT_CLASS_NAME, uniqueWorkerName).build()
        }

        /**
         * Get the unique worker name given the worker class extending [CustomizedWorker]
         */
        fun getUniqueWorkName(worker: KClass<out CustomizedWorker<*>>): String {
            // The Java binary name is both the unique work name and the class name that doWork
            // gives to LiWorkerFactory. Renaming or moving a customized worker therefore changes
            // the name under which its work is stored.
            return worker.java.name
        }
    }
}
