/*
 * Declares the metric payloads and messages for feeding data in backfill or chunked form,
 * signalling completion, returning scored output per instance and changing an instance's
 * configuration.
 */
package com.splunk.mad

import java.util.UUID

import com.splunk.mad.MadTypes._
import com.splunk.mad.config.{CohesiveInstanceConfig, TrendingInstanceConfig}

import scala.collection.immutable.Queue

/**
 * Holds a separate queue of timestamped raw values for each entity, where UniVariateData holds one
 * array.
 */
case class MultiVariateData(records: Map[EntityId, Queue[(Timestamp, Raw)]]) extends MetricData

case class UniVariateData(records: Array[(Timestamp, Raw)]) extends MetricData

// Messages

case class BackfillData(data: MetricData)

case class ChunkedData(data: MetricData)

/**
 * BackfillFinished, PartialBackfillFinished and ChunkFinished all extend the sealed trait
 * Finished, so a match on Finished can be checked for all three.
 */
case object BackfillFinished extends Finished

case class PartialBackfillFinished(start: Long, end: Long, slice: Int) extends Finished

// Internal messages
case class PartialBackfillProcessed(instanceId: UUID, slice: Int)

case object ChunkFinished extends Finished

case class OutputData(instanceId: UUID, filters: Map[String, String], timestamp: Timestamp, score: Score,
                      threshold: Threshold, alert: Boolean, dataPoint: Raw) {

  //Override default equals to specially handle NaN
  override def equals(obj: Any) = obj match {
    // NaN never equals itself, so score, threshold and data point also match when both sides are
    // NaN; two outputs differing only in having NaN scores are equal.
    case s: OutputData => instanceId == s.instanceId &&
      filters == s.filters &&
      timestamp == s.timestamp &&
      ((score == s.score) || (score.isNaN && s.score.isNaN)) &&
      ((threshold == s.threshold) || (threshold.isNaN && s.threshold.isNaN)) &&
      alert == s.alert &&
      ((dataPoint == s.dataPoint) || (dataPoint.isNaN && s.dataPoint.isNaN))
    case _ => false
  }
}

// Output responses
case class BatchInstanceOutput(isInstanceDone: Boolean, isChunkDone: Boolean, instanceId: UUID, data: Option[Seq[OutputData]])

case class RTInstanceOutput(instanceId: UUID, data: Seq[OutputData])

case class RTInstanceOutputBackfill(instanceId: UUID)

case class RTInstanceOutputAnalysisDone(instanceId: UUID)

// Instance management messages

case class TrendingConfigChange(config: TrendingInstanceConfig)

case class CohesiveConfigChange(config: CohesiveInstanceConfig)

// Traits

sealed trait Finished

/**
 * Parent of UniVariateData and MultiVariateData, carried by BackfillData and ChunkedData.
 */
trait MetricData
