/*
 * Lets callers read a training period without knowing the concrete config type.
 */
package com.splunk.mad.algorithm.config

import scala.concurrent.duration.FiniteDuration

trait TrainableAlgorithmConfig {
  def trainingPeriod: FiniteDuration
}
