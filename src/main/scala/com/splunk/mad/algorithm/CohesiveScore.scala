package com.splunk.mad.algorithm

import com.splunk.mad.MadTypes._

object CohesiveScore {

  /**
   * Scores each entity by its weighted L1 deviation from the reference coefficients,
   * normalized by the median of all entity scores.
   */
  def L1relMedianScore(refCoeff: Array[Median], coeff: Vector[(EntityId, Array[Norm])]): Map[EntityId, Score] = {
    // Centring the reference on its own median, like each entity below, compares only the shape of
    // the series and not its level; for example, refs [1,2,4] with median 2 give [-1,0,2].
    val refsMedian = MathUtils.median(refCoeff)
    val normRefs = new Array[Double](refCoeff.length)
    for (i <- refCoeff.indices) {
      normRefs(i) = refCoeff(i) - refsMedian
    }

    val weights = MathUtils.quadraticWeights(refCoeff.length)
    val sumWeight: Double = { var sum = 0.0d; for (i <- 0 until weights.length) {sum += weights(i)}; sum }

    val tmpScores = coeff.toSeq.map { case (key, coeffs) =>
      val coeffMedian = MathUtils.median(coeffs)

      var score = 0.0
      for (i <- coeffs.indices) {
        // Every entity array must be no longer than refCoeff, or normRefs and weights are indexed
        // past their end.
        score += math.abs(coeffs(i) - coeffMedian - normRefs(i)) * weights(i)
      }

      score /= sumWeight

      (key, score)
    }.toMap
    val scoreMedian = MathUtils.median(tmpScores.values.toArray)
    // Need to compute a fixed score median to avoid dividing by zero.
    val fixedScoreMedian = scoreMedian match {
      case 0 => 1.0
      case x => x
    }
    // Dividing by the median entity score puts a typical entity near 1, so scores stay comparable
    // across windows of different scale.
    tmpScores.toSeq.map { case (key, tmpScore) =>
      (key, tmpScore / fixedScoreMedian)
    }.toMap
  }

  def cohesiveScore(currWindow: Vector[(EntityId, Array[Norm])]): Map[EntityId, Score] = {

    /*
    The Cohesive Score algorithm collects data from all included entities and tries to construct an
    abstract pattern out of them by taking the median of all time series 'coefficients' over all
    entities. It then scores each entity by checking how much each entity individually deviates
    from the normalized pattern. Concretely, it performs the following steps:

    * Subtract the median from each entity's coefficient vector
    * Subtract the "reference vector" (our abstract pattern) from the entity's coefficient vector
    * Multiply by the quadratic weights
    * Sum and divide by the sum of the weights
    * Then normalize all entity scores by dividing by the median entity score

    With fewer than three entities no pattern is built and every score is NaN.
    */

    val vectorLength = currWindow.length
    if (vectorLength >= 3) {
      // The first entity's length sets the number of medians, so every entity must have at least
      // this many coefficients.
      val arraysLength = currWindow(0)._2.length
      val medians: Array[Double] = new Array[Double](arraysLength)
      for (arrayIndex <- 0 until arraysLength) {
        val line = new Array[Double](vectorLength)
        for (vectorIndex <- 0 until vectorLength) {
          line(vectorIndex) = currWindow(vectorIndex)._2(arrayIndex)
        }
        medians(arrayIndex) = MathUtils.median(line)
      }

      L1relMedianScore(medians, currWindow)
    } else currWindow.toSeq.map { case (key, coeffs) =>
      (key, Double.NaN)
    }.toMap
  }
}
