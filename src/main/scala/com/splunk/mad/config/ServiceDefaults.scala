/*
 * Bundles service-wide settings and, on construction, checks the configured buffer sizes against
 * what the trending and cohesive algorithm defaults need. A buffer that is too small is logged as
 * an error; construction still succeeds. Each algorithm default is a disjunction, and only a
 * successful right value takes part in the checks.
 */
package com.splunk.mad.config

import com.splunk.AlgorithmLimits
import com.splunk.mad.algorithm.config.{TrendingConfig, CohesiveConfig}
import com.typesafe.scalalogging.Logger
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import scala.concurrent.duration.FiniteDuration
import scalaz.{NonEmptyList, \/}

case class ServiceDefaults(commonConfig: CommonConfig,
                           trendingConfigDefaults: \/[NonEmptyList[Throwable], TrendingConfig],
                           trendingConfigLimits: AlgorithmLimits,
                           cohesiveConfigDefaults: \/[NonEmptyList[Throwable], CohesiveConfig],
                           cohesiveConfigLimits: AlgorithmLimits,
                           loggingConf: LoggingConfig,
                           alertRestConf: AlertRESTConfiguration) {
  implicit private val logger: Logger = Logger(LoggerFactory.getLogger("ServiceDefaults"))

  // Largest buffer length required by the configured algorithms
  private var minBatchBufferSize: FiniteDuration = FiniteDuration(0, TimeUnit.MILLISECONDS)

  // Runs only when the trending defaults are a right value; a left list of errors skips this
  // block.
  trendingConfigDefaults foreach { tConfig =>
    // Each period's duration times its multiplier is the history it needs, and the longest wins,
    // e.g. 1 hour × 24 gives 24 hours; no periods gives zero.
    val minBufferLength = tConfig.periodsConfig.toSeq
      .map { case (duration, multiplier) => duration * multiplier }
      .reduceOption(_ max _)
      .getOrElse(FiniteDuration(0, TimeUnit.MILLISECONDS))

    if (commonConfig.trendingRTBufferSize < minBufferLength) {
      logger.error("Real-time buffer size too small: {}. It should be bigger than {}", commonConfig.trendingRTBufferSize, minBufferLength)
    }
    minBatchBufferSize = minBatchBufferSize max minBufferLength
  }

  cohesiveConfigDefaults foreach { cConfig =>
    // Backfill needs a seventh of training, e.g. 28 days gives 4 days.
    val minCohesiveBackfillBufferLength = cConfig.trainingPeriod / 7
    minBatchBufferSize = minBatchBufferSize max minCohesiveBackfillBufferLength

    if (commonConfig.cohesiveBackfillBufferSize < minCohesiveBackfillBufferLength) {
      logger.error("Backfill buffer size too small: {}. It should be bigger than {}", commonConfig.cohesiveBackfillBufferSize, minCohesiveBackfillBufferLength)
    }
  }

  // Must follow both blocks, which raise minBatchBufferSize; the check is strict, so an equal size
  // passes.
  if (commonConfig.batchBufferSize < minBatchBufferSize) {
    logger.error("Batch buffer size too small: {}. It should be bigger than {}", commonConfig.batchBufferSize,  minBatchBufferSize)
  }
}
