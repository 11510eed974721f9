/*
 * Runs a real-time trending analysis as an actor, feeding backfill and live univariate data into a
 * bounded signal buffer and driving a TrendingAlgorithm over it. Backfill chunks are loaded first;
 * BackfillFinished moves the buffer's algorithm cursor to the earliest backfill timestamp and
 * starts processing. Each incoming live chunk or finish message queues a DoSomething, which drains
 * the buffer in bounded batches, slices and analyzes records, and posts alerts. Emitted outputs, a
 * one-time backfill notice and an analysis-done signal go to the parent.
 */
package com.splunk.mad

import com.codahale.metrics.MetricRegistry
import com.splunk.mad.MadTypes.Timestamp
import com.splunk.mad.algorithm.{TrendingAlgorithm, TrendingSlicerOutput}
import com.splunk.mad.config.{AlertPosterMsg, ServiceDefaults, TrendingInstanceConfig}
import com.splunk.mad.util.Util

import scala.collection.mutable.ArrayBuffer

final class TrendingRTInstance(
                        protected val config: TrendingInstanceConfig,
                        alertPoster: Option[HttpPoster],
                        defaults: ServiceDefaults
                      )(implicit val metrics: MetricRegistry) extends Instance with RTInstance {

  private var firstTimestampSeen: Option[Timestamp] = None
  private var skipUntil: Option[Timestamp] = None

  /**
   * Holds the smallest snapped live timestamp seen so far, or None before the first live record.
   */
  override def firstTimeSeenRT: Option[Timestamp] = skipUntil

  private var started = false

  private var backfillDone = false

  /**
   * Capacity in slots is the configured buffer size divided by the resolution, rounded up; for
   * example, a size of 12.5 resolutions gives 13 slots.
   */
  protected val signalBuffer: BoundedSignalBuffer = SignalBuffer.createBounded(
    BoundedConfig(
      config.resolution.toMillis,
      Math.ceil( defaults.commonConfig.trendingRTBufferSize / config.resolution).toInt,
      config.config.periods
    )
  )

  protected val algorithm = new TrendingAlgorithm(config.instanceId, config.selector, config.config, config.resolution)

  madLogger.debug(s"--------------------- signal buffer length -----------------------")
  madLogger.debug(s"signal buffer length: ${signalBuffer.getBufferCopy.length}")
  madLogger.debug(s"------------------------------------------------------------------")

  override def receive: Receive = rtReceive orElse unknownHandler("realtime-trending")

  private def rtReceive: Receive = {
    // Signal buffer should buffer the responses from the splunk, and run based on time cursor rather than the
    // input arrival rate. Just trigger signal buffer here.
    case DoSomething(isSearchDone) =>

      val results = new ArrayBuffer[OutputData]()
      var processed = 0

      // Process at most MAX_PROCESSED_RECORD records per message; the rest is picked up by a follow-up DoSomething
      while (signalBuffer.canContinue &&  processed < MAX_PROCESSED_RECORD) {
        signalBuffer.getData.foreach { bufferRecord =>
          algorithm.slice(bufferRecord).foreach { case TrendingSlicerOutput(timestamp, current, medians, latest) =>
            val outputData = algorithm.analyze(timestamp, current, medians, latest)
            if (emit(outputData)) {
              // Only the first emitted output sends the backfill notice, because the flag is never
              // reset.
              if(!backfillDone) { //let the mad search factory know that we have postable data
                backfillDone = true
                context.parent ! RTInstanceOutputBackfill(config.instanceId)
              }
              if (outputData.alert) {
                alertPoster.foreach(_.post(AlertPosterMsg("trending",
                    outputData, config.selector.value_key)))
              }
              results.append(outputData)
            }
            processed += 1
          }
        }
      }

      // Re-sending to self lets other queued messages, such as new chunks, run between batches.
      if (signalBuffer.canContinue) self ! DoSomething(isSearchDone)

      // Analysis counts as done only once the search has finished and the buffer has nothing left
      // to process.
      val isAnalysisDone = isSearchDone && !signalBuffer.canContinue

      if (results.nonEmpty) {
        context.parent ! RTInstanceOutput(config.instanceId, results)
      }

      if(isAnalysisDone) context.parent ! RTInstanceOutputAnalysisDone(config.instanceId)

    case ChunkedData(data: UniVariateData) =>

      data.records.foreach { case (timestamp, value) =>
        val timesnap = Util.timeSnap(timestamp, config.resolutionMilliSeconds)
        if (firstTimeSeenRT.isEmpty) {
          madLogger.info(s"First RT ts received: $timestamp, timesnapping to $timesnap")
          skipUntil = Some(timesnap)
        }
        // The get cannot fail here, because the block above sets skipUntil when it is empty.
        if (firstTimeSeenRT.get > timesnap) {
          madLogger.info(s"Got older: $timestamp, timesnapping to $timesnap")
          skipUntil = Some(timesnap)
        }
        // Each value is stored at its snapped timestamp, so records falling in the same resolution
        // slot share one key.
        signalBuffer.addData(BufferInput(Array(value), timesnap))
      }
      self ! DoSomething(isSearchFinished = false)

    case ChunkFinished =>
      self ! DoSomething(isSearchFinished = true)

    case TrendingConfigChange(newConfig) =>
      madLogger.log(Util.CHATTY, s"Instance ${config.instanceId} has received a new NAccum change: ${newConfig.config.alertConfig.Naccum}")
      // Only the Naccum setting is taken from the new config; the rest is ignored.
      algorithm.changeNAccum(newConfig.config.alertConfig.Naccum)

    case BackfillData(data: UniVariateData) =>
      val (timestamps, values) = data.records.map{ case (t, v) => (Util.timeSnap(t, config.resolutionMilliSeconds), v)}.unzip
      // Each interval is an inclusive pair of start and end indices, which is why the slice below
      // adds one.
      val intervals = Instance.indexBackfillData(timestamps, config.resolution.toMillis) // chop arrays into intervals with constant timestamp deltas
      if(firstTimestampSeen.isEmpty && intervals.nonEmpty) {
        madLogger.info(s"first time seen: ${data.records(0)._1}")
        // Taking the min of the first and last timestamps finds the start whether the records
        // arrive ascending or descending.
        val startTime = math.min(timestamps.head, timestamps.last)
        firstTimestampSeen = Some(startTime)
      }
      intervals.foreach { interval =>
            signalBuffer.addData(input = BufferInput(values.slice(interval._1, interval._2 + 1), timestamps(interval._1)))
      }

    case BackfillFinished =>
      // The started flag makes repeated BackfillFinished messages no-ops; with no backfill data,
      // the cursor is left where it was.
      if (!started) {
        firstTimestampSeen.foreach { startTime =>
          signalBuffer.moveAlgoCursor(startTime)
        }
        signalBuffer.backFillFinished(true)
        self ! DoSomething(isSearchFinished = false)
        started = true
      }

    case PartialBackfillFinished(_, _, slice) =>
      // Forwards only the slice to acknowledge this partial backfill to the parent.
      context.parent ! PartialBackfillProcessed(config.instanceId, slice)
  }
}
