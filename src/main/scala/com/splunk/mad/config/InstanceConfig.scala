package com.splunk.mad.config

import java.util.UUID

import com.splunk.mad.algorithm.config._

import scala.concurrent.duration.FiniteDuration

/**
  * This is the base trait of a configuration. Each configuration needs a selector (metric + filters), last modified and instance id.
  */
sealed trait InstanceConfig {
  /** Returns the InstanceId ('identifier') of this configuration */
  def instanceId: UUID

  /** Returns an implementation of a MetricSelector. **/
  def selector: MetricSelector

  /** timestamp of the last modification/creation of the configuration.*/
  def lastModified: Double

  /** True if configuration is disabled. */
  def disabled: Boolean

  /** Returns the resolution of this configuration */
  def resolution: FiniteDuration

  /** Returns the Configuration of the algorithm */
  def config: AlgorithmConfig

  /** Returns the resolution in Milliseconds */
  val resolutionMilliSeconds: Long = resolution.toMillis

  /** Returns true if the provided 'newConfig' differs from this configuration in a critical setting */
  def isChangeCritical(newConfig: InstanceConfig): Boolean
}

/**
  * This is the representation for a UniVariate configuration/job for Trending Features.
  * instanceId is the 'identifier' of this configuration
  * selector is the MetricQuery
  * resolution is the resolution of this configuration
  * config is the Configuration of the algorithm
  *                    */
case class TrendingInstanceConfig(
                                   instanceId: UUID,
                                   selector: UniVariateMetricSelector,
                                   lastModified: Double,
                                   disabled: Boolean,
                                   resolution: FiniteDuration,
                                   config: TrendingConfig
                                 ) extends InstanceConfig {
  /**
   * Only the fields listed below count. instanceId, lastModified and any config field not named
   * here can change without the change being critical. A new config field that should count must
   * be added to this list.
   */
  def isChangeCritical(newConfig: InstanceConfig) = newConfig match {
    // The match requires the same subtype. Underscores skip instanceId and lastModified, so a new
    // id or timestamp alone is never critical.
    case TrendingInstanceConfig(_, c_selector, _,c_disabled,c_resolution,c_config) =>
      // Durations of equal length compare equal, so 60 seconds and 1 minute are not a change.
      // Flipping disabled either way is critical.
      !(selector == c_selector &&
        disabled == c_disabled &&
        resolution == c_resolution &&
        config.maxNAratio == c_config.maxNAratio &&
        config.NArm == c_config.NArm &&
        config.periodsConfig == c_config.periodsConfig &&
        config.selfComparison == c_config.selfComparison &&
        config.thresholdConfig == c_config.thresholdConfig)
    // A Trending config replaced by any other subtype is always critical.
    case _ => true
  }
}

/**
  * This is the representation for a MultiVariate configuration/job for Cohesive Features.
  * instanceId is the 'identifier' of this configuration
  * selector is the MetricQuery
  * resolution is the resolution of this configuration
  * config is the Configuration of the algorithm
  *                    */
case class CohesiveInstanceConfig(
                                   instanceId: UUID,
                                   selector: MultiVariateMetricSelector,
                                   lastModified: Double,
                                   disabled: Boolean,
                                   resolution: FiniteDuration,
                                   config: CohesiveConfig
                                 ) extends InstanceConfig {
  def isChangeCritical(newConfig: InstanceConfig) = newConfig match {
    // Same rule as the Trending case: instanceId and lastModified are ignored, and unlisted
    // CohesiveConfig fields never make a change critical.
    case CohesiveInstanceConfig(_, c_selector, _,c_disabled,c_resolution,c_config) =>
      !(selector == c_selector &&
        disabled == c_disabled &&
        resolution == c_resolution &&
        config.maximumNumberOfMetrics == c_config.maximumNumberOfMetrics &&
        config.maxNAratio == c_config.maxNAratio &&
        config.NArm == c_config.NArm &&
        config.normalizationConfig == c_config.normalizationConfig &&
        config.thresholdConfig == c_config.thresholdConfig &&
        config.trainingPeriod == c_config.trainingPeriod &&
        config.windowConfig == c_config.windowConfig)
    // A Cohesive config replaced by any other subtype is always critical.
    case _ => true
  }
}
