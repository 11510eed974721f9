/*
 * Keeps a running mean and sample variance plus a histogram from which an approximate median is
 * read. During warm-up, add updates the mean and variance with a Welford step. At the warm-up
 * count it fixes the histogram range around that mean. After that, values update the statistics
 * only within three standard deviations, and each is also binned. getConstants reads the median
 * from the bins and clears all state when the median lands outside the interior bins.
 */
package com.splunk.mad.algorithm

import math._

case class RTConstants(mean: Double, variance: Double, median: Double)

class RTCalculator private[mad](var mean: Double /* cumulatively updated */ ,
                                var sumSquaredError: Double /* cumulatively updated */ ,
                                var totalCount: Long /* cumulatively updated */ ,
                                var validCount: Long /* cumulatively updated */ ,

                                numBin: Int,
                                warmUpCount: Long,
                                var binSize: Double /* set once warm-up is reached */ ,
                                var leftAnchor: Double /* set once warm-up is reached */ ,

                                binCounts: Array[Int] /* cumulatively updated */ ,
                                var median: Double /* only at the end */ ) {

  def add(newValues: Array[Double]): Unit = {

    for (i <- newValues.indices) {
      totalCount += 1

      if (totalCount < warmUpCount) {
        validCount += 1
        val delta = newValues(i) - mean
        mean = mean + delta / validCount
        sumSquaredError = sumSquaredError + delta * (newValues(i) - mean)
      } else {
        var variance = if (validCount > 1) sumSquaredError / (validCount - 1) else 0.0
        if (totalCount == warmUpCount) {
          // The bins cover mean ± one standard deviation: with mean 50 and variance 25 over 10
          // bins, binSize is 1 and leftAnchor 45.
          binSize = 2 * sqrt(variance) / numBin
          leftAnchor = mean - sqrt(variance)
        }

        // outlier-resistant mean/std: only values within three sigma are counted
        if (newValues(i) < mean + 3 * sqrt(variance) && newValues(i) > mean - 3 * sqrt(variance)) {
          validCount += 1
          val delta = newValues(i) - mean
          mean = mean + delta / validCount
          sumSquaredError = sumSquaredError + delta * (newValues(i) - mean)
        }
        if (newValues(i) < leftAnchor) {
          binCounts(0) += 1
        } else if (newValues(i) < leftAnchor + numBin * binSize) {
          // Bin k holds values in (leftAnchor+(k-1)·binSize, leftAnchor+k·binSize], so 47.3 with
          // anchor 45 and size 1 goes to bin 3; a value equal to leftAnchor lands in bin 0, and
          // values at or past the top are not counted.
          val k = ceil((newValues(i) - leftAnchor) / binSize).toInt
          binCounts(k) += 1
        }
      }
    }
  }

  def getConstants: RTConstants = {
    val variance = if (validCount > 1) sumSquaredError / (validCount - 1) else 0.0
    if (totalCount < warmUpCount) {
      RTConstants(mean, variance, median)
    } else {
      var accumBinCount = 0
      var medianBinIx = -1
      // Walks the bins until their running total reaches half the values seen after warm-up,
      // stopping at numBin at the latest.
      while (accumBinCount < (totalCount - warmUpCount) / 2.0 && medianBinIx < numBin) {
        medianBinIx += 1
        accumBinCount += binCounts(medianBinIx)
      }
      // A median below the range or past its top clears the running statistics and the bin counts.
      if (medianBinIx == 0 || medianBinIx == numBin) {
        java.util.Arrays.fill(binCounts, 0)
        mean = 0.0
        sumSquaredError = 0.0
        totalCount = 0
        validCount = 0
        binSize = Double.NaN
        leftAnchor = Double.NaN
        median = Double.NaN
      } else {
        // median is computed for this slot if it falls into bin
        median = leftAnchor + (medianBinIx - 0.5) * binSize
      }
      // After a reset the returned variance still holds the pre-reset value, while mean is 0 and
      // median NaN.
      RTConstants(mean, variance, median)
    }
  }
}

object RTCalculator {

  def apply(numBin: Int,
            warmUp: Long): RTCalculator = {
    // numBin + 1 slots because bin indices run from 0, which also takes values below the range, up
    // to numBin.
    val array = new Array[Int](numBin + 1)
    for {i <- 0 until numBin + 1} {
      array(i) = 0
    }
    new RTCalculator(0.0, 0.0, 0, 0, numBin, warmUp, Double.NaN, Double.NaN, array, Double.NaN)
  }
}
