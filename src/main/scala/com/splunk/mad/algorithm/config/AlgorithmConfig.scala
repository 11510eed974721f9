/*
 * Defines a sealed family of algorithm settings. A base trait exposes window, thresholding and
 * alert settings plus a limit check, and branches into univariate and multivariate kinds with one
 * case class each. Both case classes apply the same inclusive bounds check on alertConfig.Naccum.
 * TrendingConfig also expands its period map into millisecond offsets.
 */
package com.splunk.mad.algorithm.config

import com.splunk.AlgorithmLimits

import scala.concurrent.duration.FiniteDuration

// poor man Algebraic Data Types ...
sealed trait AlgorithmConfig {
    def windowConfig : WindowConfig
    def thresholdConfig : ThresholdingConfig
    def alertConfig : AlertConfig
    /**
     * Reports failure only by throwing IllegalArgumentException; returning normally means the
     * config passed.
     */
    def validate( limits: AlgorithmLimits ): Unit

}

sealed trait UniVariateAlgorithmConfig extends AlgorithmConfig

sealed trait MultiVariateAlgorithmConfig extends AlgorithmConfig

/**
 * For periods, Map(1 day -> 2) yields 86400000 and 172800000, and a count of zero or less adds
 * nothing.
 */
case class TrendingConfig( windowConfig: WindowConfig,
                           periodsConfig : Map[ FiniteDuration, Int ],
                           trainingPeriod : FiniteDuration,
                           maxNAratio: Double,
                           NArm: Boolean,
                           selfComparison: Boolean,
                           trendingNtrend: Int,
                           thresholdConfig: ThresholdingConfig,
                           alertConfig: AlertConfig )
    extends UniVariateAlgorithmConfig with TrainableAlgorithmConfig  {

    // every multiple (1 to count) of each period duration, in milliseconds
    def periods: Array[ Long ] = periodsConfig.flatMap { case (duration, count) =>
        (1 to count).map( duration.toMillis * _ )
    }.toArray

    override def validate( limits: AlgorithmLimits ): Unit = {
        // Bounds are inclusive: with limits 1 to 10, values 1 and 10 pass while 0 and 11 throw.
        if (alertConfig.Naccum > limits.Naccum_max || alertConfig.Naccum < limits.Naccum_min) {
            throw new IllegalArgumentException(s"Naccum must be a number between ${limits.Naccum_min} - ${limits.Naccum_max}")
        }
    }
}

case class CohesiveConfig( windowConfig: WindowConfig,
                           maxNAratio: Double,
                           NArm: Boolean,
                           thresholdConfig: ThresholdingConfig,
                           alertConfig: AlertConfig,
                           normalizationConfig: NormalizationConfig,
                           trainingPeriod : FiniteDuration,
                           maximumNumberOfMetrics: Int )
    extends MultiVariateAlgorithmConfig with  TrainableAlgorithmConfig {
    /**
     * Only Naccum is checked here; maximumNumberOfMetrics and trainingPeriod are not compared with
     * any limit.
     */
    override def validate( limits: AlgorithmLimits ): Unit = {
        if (alertConfig.Naccum > limits.Naccum_max || alertConfig.Naccum < limits.Naccum_min) {
            throw new IllegalArgumentException(s"Naccum must be a number between ${limits.Naccum_min} - ${limits.Naccum_max}")
        }
    }
}
