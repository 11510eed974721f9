package com.splunk.mad.algorithm

import com.splunk.mad.MadTypes.{EntityId, Median, Norm, Raw, Timestamp}
import com.splunk.mad.algorithm.MathUtils.median
import com.splunk.mad.algorithm.config.{CohesiveConfig, RuntimeConsts, WindowConfig}
import com.splunk.mad.BufferOutput

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

/**
  * Take a buffer and extract a sliding window
  */

case class TrendingSlicerOutput(time: Timestamp, current: Array[Raw], medians: Map[String, Array[Median]], latest: Raw)
case class CohesiveSlicerOutput(time: Timestamp, norms: Vector[(EntityId, Array[Norm])], raws: Map[EntityId, Raw])

case class TrendingWindowSlicer private[mad] (windowConfig: WindowConfig, periodsConfig: Map[FiniteDuration,Int], nTrend: Int, NArm: Boolean, maxNAratio: Double) {

  val stepSize = windowConfig.stepSize
  var currentStep = 0
  /** Windows for computing medians at each rollup periods, plus the current one */
  val keys: Seq[String] =
    // One key per lag: each period contributes count keys, multiples of its length in milliseconds
    // (a 1-hour period with count 2 gives "3600000" and "7200000"), plus the current-window key.
    periodsConfig.toSeq.flatMap({case (duration, count) => (1 to count).map(duration.toMillis * _).map(_.toString)}) :+ RuntimeConsts.currentWindowIx
  /**
   * Sized windowSize + nTrend, and its count tallies NaNs, so the missing-value ratio below is
   * taken over the full span.
   */
  val unpaddedRawDataWindows: Map[String, Window[Raw]] = keys.map(_ -> Window.create[Raw](windowConfig.windowSize + nTrend, count = (raw: Raw) => java.lang.Double.isNaN(raw))).toMap
  val rawDataWindows: Map[String, Window[Raw]] = keys.map(_ -> Window.createReplacing[Raw](nTrend, java.lang.Double.NaN, replace = (x: Raw) => NArm && java.lang.Double.isNaN(x))).toMap
  val currentWindow = Window.createReplacing[Raw](windowConfig.windowSize, java.lang.Double.NaN, replace = (x: Raw) => NArm && java.lang.Double.isNaN(x))
  val smoothWindow: Map[String, Window[Median]] = keys.map(_ -> Window.create[Median](windowConfig.windowSize)).toMap

  def slice(message: BufferOutput): Option[TrendingSlicerOutput] = {

    // raw data

    var last = Double.NaN
    message.data foreach { case (k, v) => {

      if (k == 0) {
        currentWindow.add(v)
        // Stays NaN when the message carries no k == 0 entry.
        last = v
      }
      // A non-zero k only lands in a window if its string form matches one of the millisecond
      // keys; otherwise it is dropped.
      val index = if (k == 0) RuntimeConsts.currentWindowIx else s"$k"
      unpaddedRawDataWindows.get(index).foreach(_.add(v))

      rawDataWindows.get(index).foreach { rwin =>
        rwin.add(v)
        // Each value pushes the median of the latest nTrend raws into the smooth window.
        smoothWindow.get(index).foreach(_.add(median(rwin.get())))
      }

    }}

    currentStep += 1
    // keys whose windows are empty of missing values or hold fewer than maxNAratio of them
    val filteredKeys = mutable.Set[String]()
    unpaddedRawDataWindows foreach { case (key, values) =>
      // With maxNAratio of zero, only windows holding no NaNs pass.
      if (values.count == 0 || values.count < maxNAratio * values.length) {
        filteredKeys += key
      }
    }

    // send windows
    if (currentStep == stepSize) {
      currentStep = 0
      val smoothOutput = filteredKeys.flatMap(key => smoothWindow.get(key).map(win => key -> win.get())).toMap
      Some(TrendingSlicerOutput(message.timestamp, currentWindow.get(), smoothOutput, last))
    } else {
      None
    }
  }
}

/**
  * return the normalized sliding windows for each of the entities in the input.
  * Note: this output is sparse, in that it only outputs the windows that received data.
  * This complicates downstream analysis because it must keep track of the entities.  It should be changed to dense.
  */

case class CohesiveWindowSlicer private[mad] (config: CohesiveConfig) {

  val stepSize = config.windowConfig.stepSize
  var currentSize = 0
  var currentStep = 0
  val windows = mutable.Map.empty[EntityId, Window[Norm]]

  def removeEntities(dead: Set[EntityId]): Unit = dead.foreach(windows.remove)

  def slice(message: Vector[(EntityId, NormOutput)]): Option[CohesiveSlicerOutput] = {
    if (message.isEmpty) {
      None
    } else {
      val norms: Vector[(String, Array[Double])] = message.map { case(entityId, normOutput) =>
        if (!windows.contains(entityId)) {
          windows(entityId) = Window.create[Norm](config.windowConfig.windowSize)
          // Pads a new entity with NaNs for the steps already seen so its window lines up with
          // older entities.
          Range(0, currentSize) foreach { x => windows(entityId).add(java.lang.Double.NaN) }
        }
        windows(entityId).add(normOutput.normData)
        entityId -> windows(entityId).get()
      }
      val raws: Map[String, Double] = message.map { case(entityId, normOutput) =>
        entityId -> normOutput.rawData
      }.toMap

      if (currentSize <= config.windowConfig.windowSize) {
        currentSize += 1
      }
      currentStep += 1

      if (currentStep == stepSize) {
        currentStep = 0
        // Safe to read head: an empty message returned None above.
        Some(new CohesiveSlicerOutput(message.head._2.timestamp, norms, raws))
      } else {
        None
      }
    }
  }

}
