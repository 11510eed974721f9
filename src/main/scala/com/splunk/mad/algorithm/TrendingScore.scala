/*
 * Scores how far a raw vector lies from the nearest of several median vectors, using a weighted
 * Canberra distance. trendingScore requires more than one entry in the window map, including the
 * current window key. It then calls canberraScore with that key as self, so the current window is
 * skipped unless self-comparison is asked for. NaN means no score could be formed.
 */
package com.splunk.mad.algorithm

import com.splunk.mad.MadTypes._
import com.splunk.mad.algorithm.MathUtils._
import com.splunk.mad.algorithm.config.RuntimeConsts._

import math._

object TrendingScore {

  /**
    * Weighted Canberra distance of the current vector to the closest of the given median vectors.
    * @param medians: Map[String,Array[Median]], median values of other series;
    * @param current: Array[Raw], raw vector;
    * @param self: String, host name of itself;
    * @param selfCompare: boolean, whether compare with itself.
    */
  def canberraScore(medians: Map[String, Array[Median]],
                    current: Array[Raw],
                    self: String,
                    selfCompare: Boolean): Score = {
    val diffVector = new Array[Tuple2[String,Array[Double]]](medians.size)
    var count = 0
    medians foreach { case (key, median) =>
      if (selfCompare || key != self) {
        val diffs = new Array[Double](current.size)
        for (i <- median.indices) {
          val sum = abs(median(i)) + abs(current(i))
          // When both values are zero the denominator becomes 1, so the term is 0 rather than NaN;
          // median 3 and current 1 give 2/4 = 0.5.
          val realSum = if (sum == 0) 1 else sum
          val diff = abs(median(i) - current(i)) / realSum
          diffs(i) = diff
        }
        diffVector(count) = (key, diffs)
      } else {
        val array = new Array[Double](current.size)
        for {i <- current.indices} {
          // An excluded key gets Double.MaxValue terms so its distance exceeds any ordinary one.
          array(i) = Double.MaxValue
        }
        diffVector(count) = (key, array)
      }
      count += 1
    }
    val weights = quadraticWeights(current.size)
    var weightSum = 0.0
    for (i <- 0 until weights.length) {
      weightSum += weights(i)
    }

    var score = Double.MaxValue
    diffVector.foreach({ case (hostKey, values) =>
      var result = 0.0
      for (i <- weights.indices) {
        // NaN terms add nothing, but weightSum still counts their weights.
        result += (if (values(i).isNaN || weights(i).isNaN) 0.0 else values(i) * weights(i))
      }
      result = result / weightSum
      if (score > result) score = result
    })
    // A score still at Double.MaxValue means no distance fell below the starting value, and it is
    // reported as NaN.
    if (score == Double.MaxValue) Double.NaN else score
  }

  def trendingScore(current: Array[Raw],
                    window: Map[String, Array[Median]],
                    selfComparison: Boolean): Double = {
    if (window.size > 1) {
      window.get(currentWindowIx) match {
        case Some(array) => ()
        case None => return Double.NaN
      }
      canberraScore(window, current, currentWindowIx, selfComparison)
    } else {
      Double.NaN
    }
  }
}
