/*
 * Creates a metrics registry and, when enabled, starts a CSV reporter that writes it every second
 * into the Splunk log directory under SPLUNK_HOME if that exists and is writable, otherwise into a
 * madMetrics folder in the temp directory. Any Exception during reporter setup is only logged, so
 * the registry is returned either way.
 */
package com.splunk.mad.util

import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

import com.codahale.metrics.{CsvReporter, MetricRegistry}
import com.typesafe.scalalogging.Logger

object MetricsUtils {
  def setupMetrics(logger: Logger, enabled: Boolean): MetricRegistry = {
    val metrics = new MetricRegistry
    try {
      if (enabled) {
        // Lazy so the temp folder is created only when the fallback branch actually needs it.
        lazy val metricsTmp: File = {
          val tmpMetrics: File = new File(new File(System.getProperty("java.io.tmpdir")), "madMetrics")
          tmpMetrics.mkdirs()
          tmpMetrics
        }
        def metricsDir: File = {
          Option(System.getenv("SPLUNK_HOME"))
            .map(new File(_, "var/log/splunk")) match {
            case Some(d: File) if d.exists() && d.canWrite =>
              d
            case Some(d: File) =>
              logger.error("Couldn't write to Splunk log directory '{}'; using temp metrics directory '{}' instead",
                d.getAbsolutePath, metricsTmp.getAbsolutePath)
              metricsTmp
            case None =>
              metricsTmp
          }
        }
        val reporter: CsvReporter =
          CsvReporter.forRegistry(metrics)
            .formatFor(Locale.US)
            .convertRatesTo(TimeUnit.SECONDS)
            .convertDurationsTo(TimeUnit.MILLISECONDS)
            .build(metricsDir)
        reporter.start(1, TimeUnit.SECONDS)
      }
    }
    catch {
      case e: Exception =>
        logger.error("Unable to create metric registry", e)
    }

    metrics
  }
}
