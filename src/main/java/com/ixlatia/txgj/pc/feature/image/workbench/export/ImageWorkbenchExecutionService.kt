/*
 * Routes an image workbench request either to local processing or to a cloud AI task, and saves
 * processed results, with each call wrapped in session checks. One record writer is built here and
 * shared by the local processor, the cloud processor and the save service. Compression size
 * estimates go straight to the estimator.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageEngine
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessResult
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSaveProcessedRequest
import java.io.File

class ImageWorkbenchExecutionService(
    imageEngine: ImageEngine,
    recordService: RecordService,
    cloudImageTaskGateway: CloudImageTaskGateway,
    fileTransferGateway: FileTransferGateway,
) {
    private val recordWriter = ImageWorkbenchRecordWriter(recordService)
    private val localProcessor = LocalImageProcessor(imageEngine, recordWriter)
    private val cloudProcessor = CloudImageProcessor(cloudImageTaskGateway, fileTransferGateway, recordWriter)
    private val resultSaveService = ProcessedResultSaveService(recordWriter)
    private val compressionSizeEstimator = ImageCompressionSizeEstimator(imageEngine)

    suspend fun estimateCompressionSize(source: File, parameters: Map<String, String>): Long? {
        return compressionSizeEstimator.estimate(source, parameters)
    }

    suspend fun process(request: ImageWorkbenchProcessRequest): ImageWorkbenchProcessResult {
        request.ensureSessionCurrent()
        // A cloud plan comes from request.plan when there is no per-source plan, and otherwise
        // from the first source file's plan. Any other plan type, or an empty source list, leaves
        // plan null and selects local processing.
        val plan = if (request.planForSource == null) {
            request.plan as? ImageWorkbenchProcessPlan.CloudAiTaskPlan
        } else {
            request.sourceFiles.firstOrNull()
                ?.let { source -> request.processingPlanFor(source) as? ImageWorkbenchProcessPlan.CloudAiTaskPlan }
        }
        val result = if (plan == null) {
            localProcessor.process(request)
        } else {
            cloudProcessor.process(request, plan)
        }
        // Checked again because the suspended work can outlast the session; the result is returned
        // only once this check completes.
        request.ensureSessionCurrent()
        return result
    }

    internal suspend fun saveProcessedResults(request: ImageWorkbenchSaveProcessedRequest): ImageWorkbenchProcessResult {
        request.ensureSessionCurrent()
        val result = resultSaveService.save(request)
        request.ensureSessionCurrent()
        return result
    }
}
