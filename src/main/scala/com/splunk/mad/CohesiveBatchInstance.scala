/*
 * Runs the cohesive anomaly algorithm as a batch actor over chunks of per-entity time series. Each
 * ChunkedData message orders each entity's records, creates a signal buffer and normalizer for the
 * entity if it has none, appends the data, widens the seen time range, then messages itself to
 * process. DoSomething walks forward from timestampToProcess in resolution steps, normalizing
 * every buffer at each step, dropping entities that normalizeAllOutput flags and passing the rest
 * to the algorithm, then reports the collected results to the parent. ChunkFinished triggers a
 * final pass that also processes the newest step.
 */
package com.splunk.mad

import com.codahale.metrics.MetricRegistry
import com.splunk.mad.MadTypes._
import com.splunk.mad.algorithm.{CohesiveAlgorithm, RTNormalization}
import com.splunk.mad.config.{CohesiveInstanceConfig, ServiceDefaults}
import com.splunk.mad.util.Util

import collection.mutable
import scala.collection.immutable.Queue

class CohesiveBatchInstance(override protected val config: CohesiveInstanceConfig,
                            defaults: ServiceDefaults)
                           (implicit val metrics : MetricRegistry) extends CohesiveInstance(config) {

  private val algorithm = new CohesiveAlgorithm(config.instanceId,
                                                config.selector, config.config,
                                                config.resolution)

  /**
   * Per-entity state, created once by createBuffer and removed when normalizeAllOutput reports the
   * entity for removal; its size caps new entities at maximumNumberOfMetrics.
   */
  private val buffers : mutable.Map[EntityId, (SignalBuffer, RTNormalization)] = mutable.Map.empty

  //used to check order
  private val lastChunkMin : mutable.Map[EntityId, Long] = mutable.Map.empty

  private var latestTimestampSeen : Option[Timestamp] = None
  /**
   * Start of the next step to analyze; seeded from the first chunk's smallest timestamp, then set
   * to the first step left unprocessed after each pass.
   */
  private var timestampToProcess : Option[Timestamp] = None

  /*
     1) add data to buffer, save latest timestamp T
     2) generate all output
        a) feed them to algo
        b) algo detects anomalies
     3) repeat until T-res
  */

  override def receive = batchReceive orElse unknownHandler("batch-cohesive")

  private def batchReceive : Receive = {
    case DoSomething(isSearchDone) =>

      val results = mutable.ArrayBuffer.empty[OutputData]

      timestampToProcess.foreach {
        processed =>
          var current : Long = processed
          latestTimestampSeen.foreach { seen =>
            // With resolution 60000, start 0 and latest 180000, a non-final pass processes 0,
            // 60000 and 120000 and leaves 180000 for a later chunk or ChunkFinished.
            val upUntil = if(isSearchDone) seen
                          else seen - config.resolutionMilliSeconds
            while(current <= upUntil) {
              val (allNormalizedOutput, entitiesToRemove) =
                normalizeAllOutput(current, buffers.toMap)
              current += config.resolutionMilliSeconds

              entitiesToRemove.foreach(buffers.remove)
              algorithm.remove(entitiesToRemove)

              results.append(algorithm.analyze(allNormalizedOutput): _*)
            }
            timestampToProcess = Some(current)
          }
    }
      //send output and return unit
      context.parent ! BatchInstanceOutput(
        isInstanceDone = isSearchDone, isChunkDone = true, this.config.instanceId, Some(results))

    case ChunkedData(data : MultiVariateData) =>
      var minimumTime = Option.empty[Long]

      for ((entityId, queue) <- data.records) {
        for (
            orderedQ        <- orderQueue(entityId, queue);
            (orderQ, min, max ) = orderedQ;
            sb              <- createBuffer(entityId, orderQ)) {

          //check if still ascending order
          if(min < lastChunkMin.getOrElse(entityId, 0L)) {
            throw new FatalActorError("Data received is not in ascending order")
          }

          // Ordering is only enforced between chunks of the same entity: each chunk's minimum must
          // not fall below that entity's previous chunk minimum.
          lastChunkMin(entityId) = min

          addData(entityId, orderQ, sb)

          latestTimestampSeen = Some(Util.forceMax(max, latestTimestampSeen))
          minimumTime = Some(Util.forceMin(min, minimumTime))
        }
      }

      // Only the first chunk sets the start, so later chunks never move it back.
      if(timestampToProcess.isEmpty) {
        timestampToProcess = minimumTime
      }

      self ! DoSomething(isSearchFinished = false)

    case ChunkFinished =>
      self ! DoSomething(isSearchFinished = true)
  }

  private def createBuffer(entityId : EntityId, queue: Queue[(Timestamp, Raw)]) : Option[SignalBuffer] = {
    buffers.get(entityId) match {
      case Some((sb, _)) => Some(sb)
      case None =>
        val hasSpace  = buffers.size < config.config.maximumNumberOfMetrics
        // An entity is refused a buffer when the cap is reached or all its values are NaN; its
        // chunk is then skipped without updating lastChunkMin.
        val hasValues = queue.exists(! _._2.isNaN )

        if (hasSpace && hasValues) {
          val sb = SignalBuffer.createUnbounded(
            UnboundedConfig(config.resolutionMilliSeconds,
              (defaults.commonConfig.batchBufferSize / config.resolution).ceil.toInt,
              Array.empty))

          val n = RTNormalization(config.config.normalizationConfig)
          buffers(entityId) = (sb, n)

          madLogger.info(s"New buffer created for ${entityId}")

          Some(sb)
        } else {
          madLogger.log(Util.CHATTY,
            s"New buffer needed for $entityId, but can not be created. hasSpace=${hasSpace}, only nans=${hasValues}")
          None
        }
    }
  }
}
