/*
 * Derives anomaly-score thresholds from recent score history. One pure routine sorts a batch of
 * scores. It tracks how the standard deviation changes as the largest scores are added back one at
 * a time, and puts the cut where that curve bends sharply. Two stateful wrappers feed it: one
 * keeps a single rolling window, the other keeps one window per entity and pools them. Both
 * recompute only every minBin calls over nine bin sizes, take the median when more than three bins
 * give a value, and then blank history at or above the threshold.
 */
package com.splunk.mad.algorithm

import java.util

import com.splunk.mad.MadTypes.{EntityId, Score, Threshold}
import com.splunk.mad.algorithm.config._

import scala.collection.mutable

private object ThresholdingFun {

  /**
   * Returns NaN when the outlier count reaches N - 1, which includes N of 0 or 1, because that
   * branch sets no cut. Example: pctOutlier 0.1 and N 100 give numOutlier 10, and with diffSigma 1
   * the value 10 exceeds 3, so the slope search runs.
   */
  def threshold(scoresArray: Array[Score], tfConf: ThresholdingConfig): Threshold = {
    val scoresNArm = MathUtils.addStuffToArrays(scoresArray).noNans
    val N = scoresNArm.length
    var numOutlier = (tfConf.pctOutlier * N).toInt
    var cutThreshold = Double.NaN

    if(numOutlier >= N - 1) {
      // we have a big problem
      numOutlier = N - 2
    } else if(numOutlier <= 3 * tfConf.diffSigma) {
      // There are too few outliers for a lagged second difference, so the cut sits 10% above the
      // largest score.
      cutThreshold = scoresNArm.max * 1.1
    } else {
      // welford's method for running variance
      util.Arrays.sort(scoresNArm) // should be already done but better safe

      var sigma = Vector.empty[Double]

      // Starts from the lowest N - numOutlier sorted scores. M2 is the sum of squared deviations,
      // rebuilt from the sample variance so the Welford updates below can extend it.
      var n = N - numOutlier
      var nOrd = new Array[Double](n)
      System.arraycopy(scoresNArm, 0, nOrd, 0, n)
      var mu = MathUtils.mean(nOrd)
      var M2 = MathUtils.variance(nOrd) * (n - 1.0)

      sigma = sigma :+ (M2 / (n - 1.0))

      // Each step adds the next larger score. After the loop n equals N, and sigma holds
      // numOutlier + 1 sample variances, one per prefix length.
      for (i <- 1 to numOutlier) {
        n += 1
        val delta = scoresNArm(n - 1) - mu
        mu += delta / n
        M2 += delta * (scoresNArm(n - 1) - mu)
        sigma = sigma:+(M2 / (n - 1.0))
      }

      // Reversed so that index 0 is the full set and index k has the k largest scores removed. The
      // square roots turn variances into standard deviations.
      sigma = MathUtils.addStuffToVectors(sigma.reverse).noNans.map(Math.sqrt)
      val diff1sig = MathUtils.diffVec(sigma.toArray, tfConf.diffSigma.toInt)
      val diff2sig = MathUtils.diffVec(diff1sig, tfConf.diffSigma.toInt)
      val diff1sigAbs = new Array[Double](diff1sig.length); for(i <- 0 until diff1sig.length) diff1sigAbs(i) = Math.abs(diff1sig(i))
      val diff2sigAbs = new Array[Double](diff2sig.length); for(i <- 0 until diff2sig.length) diff2sigAbs(i) = Math.abs(diff2sig(i))
      var newStuffSize = diff1sigAbs.length - tfConf.diffSigma.toInt; newStuffSize = if(newStuffSize < 0) 0 else newStuffSize
      val stuffLeft = new Array[Double](newStuffSize)
      val stuffRight = new Array[Double](newStuffSize)
      for (i <- 0 until newStuffSize) {
        stuffLeft(i) = diff1sigAbs(i + tfConf.diffSigma.toInt)
        stuffRight(i) = diff1sigAbs(i)
      }

      val size = Math.min(stuffLeft.length, stuffRight.length)
      val pmaxSig = new Array[Double](size)
      for(i <- 0 until size) {
        val d = Math.max(stuffLeft(i), stuffRight(i))
        // Takes the larger absolute first difference at lag diffSigma on either side. Zero becomes
        // 1 so the ratio below never divides by zero.
        pmaxSig(i) =  if(d == 0) 1 else d
      }
      // rSig is curvature relative to slope, and a value above slopeThreshold marks a sharp bend
      // in the sigma curve.
      val rSig = MathUtils.pair(diff2sigAbs, pmaxSig, (x1: Double, x2: Double) => x1 / x2)

      // Gives the same answer as asking whether lastIndexWhere below finds any index.
      var rSigExists = false
      var i = 0
      while(i < rSig.length && !rSigExists) {
        if(rSig(i) > tfConf.slopeThreshold) rSigExists = true
        i +=  1
      }

      if(rSigExists) {
        val turnPoint = rSig.lastIndexWhere(_ > tfConf.slopeThreshold) + tfConf.diffSigma.toInt // to get rid of shift from double derivative
        // n equals N here, so the cut is the score turnPoint places from the top. Example: a last
        // bend index of 4 with diffSigma 1 gives turnPoint 5, and for N 100 the cut is
        // scoresNArm(95).
        cutThreshold = scoresNArm(n-turnPoint)
      } else {
        // The array is sorted, so last is the maximum.
        cutThreshold = scoresNArm.last * 1.1 // no anomalies
      }
    }

    cutThreshold
  }

}

/*
 * The trending windows methods that uses a binned historical window to calculate a threshold for every point
 * call the "threshold" method to get the threshold for the current point
 *
 * private constructor pattern
 */
class TrendingThresholding private(private[this] val state: TrendingThresholdingState) {

  /**
   * Pushes one score per call and returns the current threshold. It stays NaN until a recompute
   * succeeds, and after that it keeps the last successful value.
   */
  def threshold(score: Score, maxNAratio: Double, config: ThresholdingConfig): Threshold = {

    state.count += 1
    state.historicalWindow.add(score)

    // Recomputes only every minBin calls. If minBin is 0, which happens when size is below 10,
    // every call recomputes.
    if(state.count >= state.minBin) {
      state.count = 0
      val history = state.historicalWindow.get
      // Bins longer than the current history are skipped, so early on fewer than nine bins run.
      val binSizes = state.binSizes.filter(_ <= history.length)

      val binSizesLength = binSizes.length
      val thresholds = new Array[Double](binSizesLength)

      var bi = 0
      while(bi < binSizesLength) {
        val size = binSizes(bi)
        val bin = new Array[Double](size)
        // Each bin is the most recent size scores.
        System.arraycopy(history, history.length - size, bin, 0, size)

        var count = 0
        var i = 0
        while(i < bin.length) {
          if(bin(i).isNaN) count += 1
          i += 1
        }
        // An empty bin gives 0/0 = NaN, which fails this test and yields a NaN threshold.
        val NAvalid = (count.toDouble / bin.length.toDouble) <= maxNAratio

        if(NAvalid) {
          thresholds(bi)= ThresholdingFun.threshold(bin, config)
        } else {
          thresholds(bi) = Double.NaN
        }

        bi += 1
      }

      var countValid = 0
      val suspicious3 = 3
      var i = 0
      while(i < thresholds.length && countValid <= suspicious3) {
        if (!java.lang.Double.isNaN(thresholds(i))) countValid += 1
        i += 1
      }
      // Counting stops at four, which is enough to know that more than three bins were valid.
      // Otherwise the previous threshold is kept.
      if(countValid > suspicious3) {
        state.threshold = MathUtils.median(thresholds.toArray)
      }

      // Blanked scores drop out of later bins and count toward their NA ratio.
      if(!java.lang.Double.isNaN(state.threshold)) { // only replace bad historical if there is a valid threshold to replace with
        state.historicalWindow.inplaceMap(d => if(d < state.threshold) d else Double.NaN)
      }
    }

    state.threshold
  }

}

object TrendingThresholding {

  def apply(size: Int): TrendingThresholding = {
    val carefullyChosen10 = 10
    // Builds nine bins at 10% to 90% of size, truncated. Size 100 gives 10, 20, ..., 90 and minBin
    // 10.
    val binSizes = Vector.range(1, carefullyChosen10).map(d => (d / 10.0 * size).toInt)
    val minBin = binSizes.min
    new TrendingThresholding(TrendingThresholdingState(
      count = 0,
      historicalWindow = Window.create[Score](size),
      threshold = Double.NaN,
      binSizes = binSizes,
      minBin = minBin
    ))
  }

}

/*
 * private constructor pattern
 */
class CohesiveThresholding private(private[this] val state: CohesiveThresholdingState) {

  /**
   * Windows of entities missing from a call are neither updated nor binned, but they stay in the
   * map until removed here.
   */
  def removeEntities(dead: Set[EntityId]): Unit = dead.foreach(state.historicalWindows.remove)

  def threshold(scores: Map[EntityId, Score], maxNAratio: Double, config: ThresholdingConfig): Threshold = {
    state.count += 1

    var maxHistoryLength = 0
    var numberOfHistories = 0
    // Creates a window on an entity's first score. This body also sets maxHistoryLength and
    // numberOfHistories, which the binning below reads.
    val histories: Seq[Array[Double]] = scores.toSeq.map { case (entityId, score) =>
      if(!state.historicalWindows.contains(entityId)) {
        state.historicalWindows(entityId) = Window.create[Score](state.size)
      }
      state.historicalWindows(entityId).add(score)
      val history = state.historicalWindows(entityId).get
      maxHistoryLength = math.max(maxHistoryLength, history.length)
      numberOfHistories += 1
      history
    }

    // Filtered by the longest history on every call, before the minBin check.
    val binSizes = state.binSizes.filter(_ <= maxHistoryLength)

    if(state.count >= state.minBin) {
      state.count = 0

      val binSizesLength = binSizes.length
      val thresholds = new Array[Double](binSizesLength)

      var bi = 0
      while(bi < binSizesLength) {
        val size = binSizes(bi)

        //get the right size for each history
        val sizes = new Array[Int](numberOfHistories)
        var totalSize = 0
        var i = 0
        while(i < numberOfHistories) {
          // Histories at full length give their last size values, and shorter ones give their
          // length minus size, floored at 0. Example: with a maximum length of 50 and size 20, a
          // 50-long history gives 20 values and a 30-long one gives 10.
          sizes(i) = if (histories(i).length == maxHistoryLength) size else math.max(histories(i).length - size, 0)
          totalSize += sizes(i)
          i += 1
        }

        //copy new bin
        val bin = new Array[Double](totalSize)
        var current = 0
        i = 0
        while(i < numberOfHistories) {
          // Each history's share comes from its end and is appended to one pooled bin.
          System.arraycopy(histories(i), histories(i).length - sizes(i), bin, current, sizes(i))
          current += sizes(i)
          i += 1
        }

        var count = 0
        i = 0
        while(i < bin.length) {
          if(bin(i).isNaN) count += 1
          i += 1
        }
        val NAvalid = (count.toDouble / bin.length.toDouble) <= maxNAratio

        if(NAvalid) {
          thresholds(bi)= ThresholdingFun.threshold(bin, config)
        } else {
          thresholds(bi) = Double.NaN
        }

        bi += 1
      }

      var countValid = 0
      val suspicious3 = 3
      var i = 0
      while(i < thresholds.length && countValid <= suspicious3) {
        if (!java.lang.Double.isNaN(thresholds(i))) countValid += 1
        i += 1
      }
      if(countValid > suspicious3) {
        state.threshold = MathUtils.median(thresholds)
      }

      if(!java.lang.Double.isNaN(state.threshold)) { // only replace bad historical if there is a valid threshold to replace with
        // Blanks values in every stored window, including those of entities missing from this
        // call.
        state.historicalWindows.values.foreach(_.inplaceMap(d => if(d < state.threshold) d else Double.NaN))
      }
    }

    state.threshold
  }

}

/**
 * count counts calls since the last recompute. threshold persists between calls and starts as NaN.
 */
private case class TrendingThresholdingState(var count: Int, historicalWindow: Window[Score], var threshold: Threshold, binSizes: Vector[Int], minBin: Int)
/**
 * size is the capacity for each entity window, which is created lazily.
 */
private case class CohesiveThresholdingState(var count: Int, historicalWindows: mutable.Map[EntityId, Window[Score]], var threshold: Threshold, binSizes: Vector[Int], minBin: Int, size: Int)

object CohesiveThresholding {

  def apply(size: Int): CohesiveThresholding = {
    val carefullyChosen10 = 10
    val binSizes = Vector.range(1, carefullyChosen10).map(d => (d / 10.0 * size).toInt)
    val minBin = binSizes.min
    new CohesiveThresholding(CohesiveThresholdingState(
      count = 0,
      historicalWindows = mutable.Map.empty[EntityId, Window[Score]],
      threshold = Double.NaN,
      binSizes = binSizes,
      minBin = minBin,
      size = size
    ))
  }

}
