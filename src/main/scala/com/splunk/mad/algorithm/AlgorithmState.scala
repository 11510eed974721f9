/*
 * Two stateful detectors turn buffered metric data into OutputData records. Each raises the
 * resolution to at least 60 seconds, converts the configured keep duration into a sample count for
 * its thresholding, slices incoming data into windows, then scores, thresholds and alerts on each
 * window. Alert state carries over between calls. The trending detector serves one metric
 * selector, while the cohesive one serves a group of entities and can drop entities from its
 * slicer, thresholding and alert state.
 */
package com.splunk.mad.algorithm

import java.util.UUID

import com.splunk.mad.{BufferOutput, OutputData}
import com.splunk.mad.algorithm.config.{CohesiveConfig, TrendingConfig}
import com.splunk.mad.config.{MetricSelector, MultiVariateMetricSelector}
import com.splunk.mad.MadTypes._
import com.splunk.mad.algorithm.state.AlertState

import scala.concurrent.duration._

case class TrendingAlgorithm(instanceId: UUID,
                             selector: MetricSelector,
                             config: TrendingConfig,
                             resolution: FiniteDuration) {

  /**
   * Starts from the alert config, but changeNAccum can replace it, and the new value is used from
   * the next analyze call.
   */
  var naccum: Double = config.alertConfig.Naccum

  def changeNAccum(Naccum: Double) = naccum = Naccum

  private val boundedResolution: FiniteDuration = resolution.max(60.seconds)

  /**
   * Keep duration divided by the bounded resolution, rounded up: 10 minutes at 30-second
   * resolution uses 60 seconds and gives 10, while at 90 seconds it gives ceil(6.67) = 7.
   */
  private val Nkeep: Int = (config.thresholdConfig.Nkeep / boundedResolution).ceil.toInt

  private val threshold: TrendingThresholding = TrendingThresholding(Nkeep)

  private var alertingState: AlertState = AlertState()

  private val windowSlicer = TrendingWindowSlicer(config.windowConfig, config.periodsConfig, config.trendingNtrend, config.NArm, config.maxNAratio)

  def analyze(timestamp: Timestamp, current: Array[Raw], medians: Map[String, Array[Median]], latest: Double): OutputData = {
    val score = TrendingScore.trendingScore(current, medians, config.selfComparison)
    val thresholdScore = threshold.threshold(score, config.maxNAratio, config.thresholdConfig)
    val (alert, alertNextState) = TrendingAlert.alert(score, thresholdScore, alertingState, naccum)

    // The next call starts from this state, so the order of calls to analyze changes which alerts
    // fire.
    alertingState = alertNextState

    OutputData(instanceId, selector.getFilters, timestamp, score, thresholdScore, alert, latest)
  }

  def slice(bufferRecord: BufferOutput): Option[TrendingSlicerOutput] = {
    windowSlicer.slice(bufferRecord)
  }

  /**
   * No slice gives an empty array, and one slice gives one record.
   */
  def processBuffer(bufferRecord: BufferOutput): Array[OutputData] = {
    windowSlicer.slice(bufferRecord)
      .map { s => analyze(s.time, s.current, s.medians, s.latest) }
      .toArray
  }
}

case class CohesiveAlgorithm(instanceId: UUID,
                             selector: MultiVariateMetricSelector,
                             config: CohesiveConfig,
                             resolution: FiniteDuration) {

  var naccum: Double = config.alertConfig.Naccum

  def changeNAccum(Naccum: Double) = naccum = Naccum

  private val boundedResolution: FiniteDuration = resolution.max(60.seconds)

  private val Nkeep: Int = (config.thresholdConfig.Nkeep / boundedResolution).ceil.toInt

  private val cthreshold: CohesiveThresholding = CohesiveThresholding(Nkeep)

  private var calert: CohesiveAlert = CohesiveAlert()

  private val windowSlicer: CohesiveWindowSlicer = CohesiveWindowSlicer(config)

  /**
   * Entities are dropped from slicer, thresholding and alert state together, so none keeps data
   * for an entity the others no longer track.
   */
  def remove(entities: Set[EntityId]): Unit = {
    windowSlicer.removeEntities(entities)
    cthreshold.removeEntities(entities)
    calert.removeEntities(entities)
  }

  def analyze(nValues: Vector[(EntityId, NormOutput)]): Array[OutputData] = {
    val results = windowSlicer.slice(nValues).map(
      output => {
        val timestamp = output.time
        val raws = output.raws
        val scores = CohesiveScore.cohesiveScore(output.norms)
        val threshold = cthreshold.threshold(scores, config.normalizationConfig.maxNAratio, config.thresholdConfig)
        val alerts = calert.alert(scores, threshold, naccum)
        // Emits one record per entity in raws, with a missing score as NaN and a missing alert as
        // false, and adds the group_by key to the filters.
        raws.toArray.map { case (entityId, raw) =>
          OutputData(instanceId,
            selector.getFilters + (selector.group_by -> entityId),
            timestamp, scores.getOrElse(entityId, Double.NaN),
            threshold,
            alerts.getOrElse(entityId, false),
            raw)
        }
      })

    // When the slicer yields no window, nothing is emitted.
    results.getOrElse(Array.empty)
  }
}
