/*
 * Checks configuration handling without running a search. Sections of default/mad.conf are read
 * into a map and served through a MADConfSource whose change function can edit any section. The
 * parsed defaults are then combined with batch arguments by BatchMainHandler.getConfig, and the
 * result is checked for its parse errors, the split of arguments into parameters and filters, and
 * which instance changes count as critical. Duration strings and the backfill SPL that
 * BackfillManager builds are checked as well.
 */
package com.splunk.mad

import java.util.UUID

import com.splunk.chunked.SearchInfo
import com.splunk.mad.config._
import com.splunk.splunkd.Splunkd
import com.splunk.{MADConfParser, MADConfSource, MADSection}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class ConfigRulesTest {

  /**
   * Read once from default/mad.conf as stanza name to key/value map; every source below starts
   * from these stanzas.
   */
  private val stanzas = Splunkd.readConf(Searches.defaultConf).toMap

  /**
   * Each section passes through change(name, stanza) before it is wrapped, and a section name that
   * the file lacks gives None.
   */
  private def source(change: (String, Map[String, String]) => Map[String, String]) = new MADConfSource {
    type ST = MADSection
    def confName = "mad.conf"
    protected def section(name: String) =
      stanzas.get(name).map(s => BatchMainHandler.MADConfArgsSection(change(name, s), name))
  }

  /**
   * Parses the unchanged defaults and then builds the batch config for the given arguments; being
   * a for-comprehension over Either, the first Left stops it and becomes the result.
   */
  private def batchConfig(args: String*) = for {
    defaults <- MADConfParser.parse(source((_, s) => s))
    config <- BatchMainHandler.getConfig(defaults, SearchInfo("http://127.0.0.1:1", "key", args.toList, "admin", "search_1"))
  } yield config

  @Test def confErrorsOfAllSectionsAreReportedTogether(): Unit = {
    val broken = source {
      case ("service", s) => s - "kvstore_connect_interval"
      case ("alerting", s) => s + ("rest_ssl_permissive_trustmanager" -> "yes")
      case (_, s) => s
    }
    // Errors from both sections are reported together, each after a newline, with the service
    // error first and the alerting error second.
    assertEquals("\nrequired configuration kvstore_connect_interval not found in [service]" +
      "\nrest_ssl_permissive_trustmanager: 'yes' can not be parsed as boolean",
      MADConfParser.parse(broken).swap.toOption.get)
    val defaults = MADConfParser.parse(source((_, s) => s)).toOption.get
    assertEquals(60.seconds, defaults.commonConfig.kvConnectInterval)
    assertEquals(Set(1.day, 7.days), defaults.trendingConfigDefaults.toOption.get.periodsConfig.keySet)
  }

  @Test def batchArgumentsSplitIntoAlgorithmParametersAndFilters(): Unit = {
    // span and Naccum become parameters, while host and window_size stay as filters: windowSize
    // keeps its default of 6 rather than 4.
    val config = batchConfig("trending", "cpu", "span=10m", "Naccum=3", "host=web-1", "window_size=4").toOption.get
    val instance = config.instanceConfigs.values.head.asInstanceOf[TrendingInstanceConfig]
    assertEquals(10.minutes, instance.resolution)
    assertEquals(3.0, instance.config.alertConfig.Naccum, 0)
    assertEquals(6, instance.config.windowConfig.windowSize)
    assertEquals(Map("host" -> "web-1", "window_size" -> "4"), instance.selector.filters)
    // The required fields are _time, the value field and every filter key.
    assertEquals(Set("_time", "cpu", "host", "window_size"), config.getRequiredFields)
    // An argument without "=" is rejected.
    assertEquals("Invalid argument host", batchConfig("trending", "cpu", "span=1h", "host").swap.toOption.get)
    assertEquals("Batch mode requires a value field name", batchConfig("trending", "span=1h").swap.toOption.get)
  }

  @Test def onlyCriticalSettingsRestartAnInstance(): Unit = {
    val trending = batchConfig("trending", "cpu", "span=1h").toOption.get.instanceConfigs.values.head
      .asInstanceOf[TrendingInstanceConfig]
    val config = trending.config
    // A new id, a newer lastModified and a different Naccum together still do not count as a
    // critical change.
    val moved = trending.copy(instanceId = UUID.randomUUID(), lastModified = 2,
      config = config.copy(alertConfig = config.alertConfig.copy(Naccum = 5)))
    assertFalse(trending.isChangeCritical(moved))
    assertTrue(trending.isChangeCritical(trending.copy(resolution = 2.hours)))
    assertTrue(trending.isChangeCritical(trending.copy(config = config.copy(periodsConfig = Map(1.day -> 2)))))
    assertTrue(trending.isChangeCritical(trending.copy(disabled = true)))
  }

  @Test def durationsAndBackfillSearches(): Unit = {
    // "cs" is centiseconds, so 3cs is 30 ms; zero, fractional values, a leading space and the unit
    // "w" are all rejected.
    assertEquals(30.millis, DurationUtils.fromString("3cs"))
    assertEquals(2.hours, DurationUtils.fromString("2 hours"))
    for (bad <- Seq("0s", "1.5h", " 1h", "1w")) {
      try { DurationUtils.fromString(bad); fail(bad) } catch { case _: RuntimeException => }
    }
    // Each Set becomes a parenthesised AND group, the groups are joined with OR, the empty set is
    // dropped, quotes in values are escaped, and " | reverse" is appended.
    assertEquals("""search index=main (host="a\"b" AND app="x") OR level>2 | reverse""",
      BackfillManager.getSearchSPL("index=main", Seq(Set(KV("host", "a\"b"), KV("app", "x")), Set(SPLPredicate("level>2")), Set()), Set()))
    // When the base search has a pipe, the filters go into a separate "| search" stage after it.
    assertEquals("search index=main | stats count by host | search host=\"a\" | reverse",
      BackfillManager.getSearchSPL("index=main | stats count by host", Seq(Set(KV("host", "a"))), Set()))
  }
}
