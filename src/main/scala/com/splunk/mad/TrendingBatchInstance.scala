package com.splunk.mad

import com.codahale.metrics.MetricRegistry
import com.splunk.mad.algorithm.TrendingAlgorithm
import com.splunk.mad.config.{ServiceDefaults, TrendingInstanceConfig}
import com.splunk.mad.util.Util
import scala.collection.mutable
import scalaz.std.option._
import scalaz.syntax.apply._

final class TrendingBatchInstance(protected val config: TrendingInstanceConfig, defaults: ServiceDefaults)
                                 (implicit val metrics: MetricRegistry)
  extends Instance {

  /**
   * Capacity is the batch buffer span in resolution steps, rounded up: a 10-minute span at a
   * 3-minute resolution gives ceil(3.33) = 4 slots.
   */
  protected val signalBuffer = SignalBuffer.createUnbounded(UnboundedConfig(
    config.resolution.toMillis,
    (defaults.commonConfig.batchBufferSize/config.resolution).ceil.toInt,
    config.config.periods
  ))

  protected val algorithm = new TrendingAlgorithm(config.instanceId, config.selector, config.config, config.resolution)
  private var lastChunkMin: Long = 0L

  madLogger.debug("--------------------- signal buffer length -----------------------")
  madLogger.debug("signal buffer length: " + signalBuffer.getBufferCopy.length)
  madLogger.debug("------------------------------------------------------------------")

  override def receive: Receive = batchReceive orElse unknownHandler("batch-trending")

  private def batchReceive: Receive = {
    case DoSomething(isSearchDone) =>
      // Process whatever data the buffer can still deliver.
      var results = mutable.ArrayBuffer.empty[OutputData]
      while(signalBuffer.canContinue) {
        // get data from buffer
        val buffer = signalBuffer.getData
        buffer.foreach { bufferRecord =>
          algorithm.slice(bufferRecord).foreach { output =>
            results.append(
            algorithm.analyze(timestamp = output.time,
              current = output.current,
              medians = output.medians,
              latest = output.latest))
          }
        }
      }
      val isBatchDone = ! signalBuffer.canContinue
      // send results to parent
      context.parent ! BatchInstanceOutput(isSearchDone, isBatchDone, config.instanceId, Some(results))
      results = mutable.ArrayBuffer.empty[OutputData]

    case ChunkedData(data: UniVariateData) =>
      // distribute data according to resolution and check if you have new data
      // if yes, then notify self
      // fill buffer and process
      (data.records.headOption.map(_._1)  |@| data.records.lastOption.map(_._1)) {
        (head: Long, last: Long) =>
          // the assumption is that the data is ascending and if not, then reverse it
          // TODO this is faulty
          val (recordAscending, min) = if (head < last) {
            (data.records, head)
          } else {
            madLogger.warn("Order in the chunk is not ascending, reversing the order")
            (data.records.reverse, last)
          }
          // Chunks must arrive in ascending time, and a chunk starting before the previous chunk's
          // start is fatal. lastChunkMin starts at 0, so the first chunk passes.
          if (min < lastChunkMin) {
            throw new FatalActorError("Data received is not in ascending order")
          }
          lastChunkMin = min
          // the records in event in are in ascending order
          val (timestamps, values) = recordAscending.map {
            // Timestamps are snapped to the resolution grid before gaps are found, so intervals
            // are measured in whole resolution steps.
            case (timestamp, value) =>
              // adjust timestamp with resolution
              (Util.timeSnap(timestamp, config.resolutionMilliSeconds), value)

          }.unzip

          // intervals: all continuous intervals, ready to backfill
          // intervals: all (start, end) index pairs
          val intervals = Instance.indexBackfillData(timestamps, config.resolution.toMillis)
          intervals.foreach {
            case (start, end) =>
              // Interval end indices are inclusive, hence end + 1. Each contiguous run is stored
              // under its first snapped timestamp.
              signalBuffer.addData(BufferInput(values.slice(start, end + 1), timestamps(start)))
          }
      }
      // Sent even for an empty chunk, so the buffer is drained after every chunk message.
      self ! DoSomething(false)

    case ChunkFinished =>
      // The final drain reports isSearchDone = true to the parent.
      self ! DoSomething(true)
  }
}
