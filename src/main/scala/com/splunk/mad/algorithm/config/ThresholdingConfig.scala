/*
 * Immutable bundle of three Double thresholds and a FiniteDuration, Nkeep.
 */
package com.splunk.mad.algorithm.config

import scala.concurrent.duration.FiniteDuration

case class ThresholdingConfig(pctOutlier : Double, slopeThreshold: Double, diffSigma : Double, Nkeep: FiniteDuration)
