/*
 * Runs whole batch searches of the mad command over the sample events, checks the columns, scores
 * and alerts of trending and cohesive runs, and checks that argument, configuration and connection
 * errors come back as the reply's error text.
 */
package com.splunk.mad

import com.splunk.splunkd.{Splunkd, SplunkdServer}
import org.junit.Assert._
import org.junit.Test

class BatchModeTest {

  /**
   * A row without a score has an empty cell, which becomes NaN so callers can filter on isNaN.
   */
  private def score(row: Map[String, String]) = if (row("score").isEmpty) Double.NaN else row("score").toDouble

  @Test def trendingScoresASeriesAndAlertsOnItsSpike(): Unit = {
    val out = Searches.batch("trending", "cpu", "span=1h", "host=web-1")
    assertEquals(Seq.empty, out.errors)
    assertEquals(Seq("_time", "instance_id", "score", "threshold", "alert", "input_value", "host"), out.header)
    assertEquals(240, out.rows.size)
    assertTrue(out.rows.forall(_("host") == "web-1"))
    // The first 24 rows carry no score; from row 168 (a week of 24 rows a day) on, every row has
    // both a score and a threshold.
    assertTrue(out.rows.take(24).forall(_("score").isEmpty))
    assertTrue(out.rows.drop(24 * 7).forall(r => !score(r).isNaN && r("threshold").nonEmpty))
    val alerts = out.rows.filter(_("alert") == "true")
    assertEquals(Seq("242.7"), alerts.map(_("input_value")))
    assertEquals("1767967200.000000", alerts.head("_time"))
  }

  @Test def cohesiveScoresHighestTheEntityThatDeparts(): Unit = {
    val out = Searches.batch("cohesive", "cpu", "span=1h", "group_by=host")
    assertEquals(Seq.empty, out.errors)
    assertEquals(240 * 4, out.rows.size)
    // 1767938400 is 21600 seconds (six hours) after 1767916800, where the real-time runs start
    // their live data.
    val after = out.rows.filter(r => r("_time").toDouble >= 1767938400 && !score(r).isNaN).groupBy(_("host"))
    assertEquals(Set("web-1", "web-2", "web-3", "web-4"), after.keySet)
    val mean = after.mapValues(rows => rows.map(score).sum / rows.size)
    assertEquals("web-3", mean.maxBy(_._2)._1)
    // More than half of web-3's scored rows after that point are alerts.
    assertTrue(after("web-3").count(_("alert") == "true") > after("web-3").size / 2)
  }

  @Test def errorsReachTheUserAsTheReplysErrorText(): Unit = {
    // Joins every error line into one string, so the comparisons below see all errors together.
    def error(args: String*) = Searches.batch(args: _*).errors.mkString
    assertEquals("Please provide the resolution by specifying a span value", error("trending", "cpu"))
    assertEquals("Wrong span format detected, examples: span=10s, span=1m, span=1h", error("trending", "cpu", "span=1x"))
    assertEquals("Unknown algorithm [foo]", error("foo", "cpu", "span=1h"))
    assertTrue(error("trending", "cpu", "span=1h", "context=web").startsWith("Batch mode does not use a context= parameter"))
    assertEquals("Naccum must be a number between 0.5 - 10.0", error("cohesive", "cpu", "span=1h", "group_by=host", "Naccum=11"))
    // span=5h is 18000 seconds, above the 14400-second limit.
    assertEquals("The resolution cannot be greater than 14400 seconds", error("trending", "cpu", "span=5h"))
    // Replacing the line with an empty string drops the key from the conf, and the reported
    // message starts with a newline.
    val missingKey = Searches.conf("kvstore_connect_interval = 1m" -> "")
    assertEquals("\nrequired configuration kvstore_connect_interval not found in [service]",
      Searches.batchWith(missingKey, Searches.home(), 100)("trending", "cpu", "span=1h").errors.mkString)

    // The server is stopped before use, so its URI refuses connections; getinfo is then sent
    // directly through a Splunkd.Command to read the reply's error field.
    val unreachable = new SplunkdServer(Searches.defaultConf, None, Nil)
    unreachable.stop()
    val command = new Splunkd.Command(Searches.classpath, Searches.home())
    val (reply, _) = command.exchange(Splunkd.getinfo(unreachable.uri, unreachable.sessionKey, "search_1", Seq("trending", "cpu", "span=1h")))
    // The command still exits with status 0 after reporting the connection failure.
    assertEquals(0, command.close())
    assertTrue(reply.fields("error").toString, reply.fields("error").toString.contains("Connection refused"))
  }
}
