/*
 * Runs the mad command in real-time mode over KV store folders built from the sample context and
 * instances. One lazy run, with the metric registry on, is shared by the checks of backfill
 * slicing, trending and cohesive results, alert posts and metric files. Other tests build their
 * own folders with kvstore and variant, then start the search on a second thread with
 * whileSearching and rewrite the instances file while it runs. await polls the command's log so
 * each rewrite happens only once the previous state has taken effect.
 */
package com.splunk.mad

import java.io.File
import java.nio.file.Files
import java.util.{Locale, UUID}

import com.splunk.mad.config.AlertPosterMsg
import com.splunk.splunkd.{SearchOutput, Splunkd}
import org.junit.Assert._
import org.junit.Test
import spray.json._

object RealTimeModeTest {
  val sample = new File(Searches.root, "stubs/sample/kvstore")
  /**
   * Ids of the sample's trending and cohesive instances; output rows and posts are matched against
   * them.
   */
  val trendingId = "11111111-1111-4111-8111-111111111111"
  val cohesiveId = "22222222-2222-4222-8222-222222222222"
  /**
   * The shared run's home, whose log the backfill checks read.
   */
  val home: File = Searches.home()
  /** One run of the README's real-time example with the metric registry on, shared by the tests below. */
  lazy val (out, posts) = Searches.realtime(sample, home, Searches.conf("metric_registry = false" -> "metric_registry = true"))("context=web")

  /**
   * A file that does not hold a JSON array fails with a MatchError.
   */
  def instances(): Vector[JsObject] = Splunkd.read(new File(sample, "web.instances.json")).parseJson match {
    case JsArray(all) => all.map(_.asJsObject)
  }

  /** A KV store folder holding the sample context as `web`, with these instances. */
  def kvstore(instances: Seq[JsObject]): File = {
    // A fresh temporary folder per call, so runs never see each other's instances.
    val folder = Files.createTempDirectory("kvstore").toFile
    Files.copy(new File(sample, "web.json").toPath, new File(folder, "web.json").toPath)
    write(folder, instances)
    folder
  }

  /**
   * Overwrites the instances file in place; the tests call it during a search to change the
   * instances the command reads next.
   */
  def write(folder: File, instances: Seq[JsObject]): Unit =
    Files.write(new File(folder, "web.instances.json").toPath, JsArray(instances.toVector).compactPrint.getBytes("UTF-8"))

  /** The instance with another id and fields replaced at the given paths. */
  def variant(instance: JsObject, id: String, changes: (List[String], JsValue)*): JsObject = {
    // Walks the path through nested objects and replaces only the last key; a missing or
    // non-object intermediate key throws, and an empty path has no matching case.
    def set(obj: JsObject, path: List[String], value: JsValue): JsObject = path match {
      case key :: Nil => JsObject(obj.fields + (key -> value))
      case key :: rest => JsObject(obj.fields + (key -> set(obj.fields(key).asJsObject, rest, value)))
    }
    // The id is set first and the changes are applied in order, so a later change to the same path
    // wins.
    changes.foldLeft(set(instance, List("id"), JsString(id))) { case (obj, (path, value)) => set(obj, path, value) }
  }
}

class RealTimeModeTest {
  import RealTimeModeTest._

  private def rows(id: String) = out.rows.filter(_("instance_id") == id)

  @Test def trendingInstanceBackfillsAWeekInSevenSlicesAndPostsTheSpike(): Unit = {
    assertEquals(Seq.empty, out.errors)
    val queries = """Backfill query earliest time=(\d+) latest time=(\d+)""".r.findAllMatchIn(Searches.log(home))
      .map(m => m.group(1).toLong -> m.group(2).toLong).toVector
    // The week before 1767916800 is backfilled in seven slices, each ending where the next begins,
    // so there are no gaps and no overlaps.
    assertEquals(7, queries.size)
    assertEquals(1767916800L - 7 * 86400, queries.head._1)
    assertEquals(1767916800L, queries.last._2)
    assertTrue(queries.sliding(2).forall { case Seq(a, b) => a._2 == b._1 })

    val trending = rows(trendingId)
    assertEquals(48, trending.size)
    // Only live rows from 1767916800 on reach the output, each scored and for host web-1.
    assertTrue(trending.forall(r => r("_time").toDouble >= 1767916800 && r("score").nonEmpty && r("host") == "web-1"))
    assertEquals(Seq("242.7"), trending.filter(_("alert") == "true").map(_("input_value")))
    // A post is recorded as its request line followed by its body, so the JSON starts at the first
    // '{'.
    val alert = posts.filter(_.contains(trendingId)).map(p => p.substring(p.indexOf('{')).parseJson.asJsObject.fields)
    assertEquals(1, alert.size)
    assertEquals(JsString("trending"), alert.head("alert_type"))
    assertEquals(JsNumber(242.7), alert.head("cpu"))
    assertTrue(posts.head.startsWith("POST /services/mad/alerts "))
  }

  @Test def alertMessagesWriteTheirNumbersWithADotInAnyLocale(): Unit = {
    val default = Locale.getDefault
    // A locale that writes decimal commas; the default is JVM-wide, so it is restored in finally.
    Locale.setDefault(Locale.GERMANY)
    try {
      // 1767967200500 ms must appear as 1767967200.5 seconds in _time.
      val output = OutputData(UUID.fromString(trendingId), Map("host" -> "web-1"), 1767967200500L, 0.25, 0.125, alert = true, 242.7)
      assertEquals(Map("_time" -> JsNumber(1767967200.5), "score" -> JsNumber(0.25), "threshold" -> JsNumber(0.125)),
        AlertPosterMsg("trending", output, "cpu")("event").parseJson.asJsObject.fields.filterKeys(Set("_time", "score", "threshold")))
    } finally Locale.setDefault(default)
  }

  @Test def metricRegistryWritesTheActorTimersAsCsvFiles(): Unit = {
    assertEquals(Seq.empty, out.errors)
    // The files exist only because the shared run switched metric_registry on.
    val files = new File(home, "var/log/splunk").list().toSet
    assertTrue(files.toString, files.contains("com.splunk.mad.TrendingRTInstance.msg-ChunkedData.csv"))
  }

  @Test def cohesiveInstancePostsTheDepartingEntityAndTheMetricLimit(): Unit = {
    val after = rows(cohesiveId).filter(_("_time").toDouble >= 1767938400).groupBy(_("host"))
    assertEquals(Set("web-1", "web-2", "web-3", "web-4"), after.keySet)
    val mean = after.mapValues(rs => rs.map(_("score").toDouble).sum / rs.size)
    assertEquals("web-3", mean.maxBy(_._2)._1)
    assertTrue(posts.count(p => p.contains(cohesiveId) && p.contains("\"alert_type\":\"cohesive\"") && p.contains("\"host\":\"web-3\"")) > 10)

    // Limits the cohesive instance to three metrics; the output then keeps three hosts and a
    // metric_limit notice names the limit and the instance.
    val limited = variant(instances()(1), cohesiveId, List("config", "maximumNumberOfMetrics") -> JsNumber(3))
    val (limitedOut, limitedPosts) = Searches.realtime(kvstore(Seq(limited)))("context=web")
    assertEquals(3, limitedOut.rows.map(_("host")).toSet.size)
    val notices = limitedPosts.filter(_.startsWith("POST /services/mad/metric_limit "))
    assertTrue(notices.nonEmpty)
    assertTrue(notices.head, notices.head.contains("\"metric_limit\":3") && notices.head.contains(cohesiveId))
  }

  @Test def instancesChangedWhileTheSearchRunsAreUpdatedRestartedAddedAndStopped(): Unit = {
    val trending = instances().head
    // Ids such as aaaaaaaa-0000-4000-8000-000000000000, made by repeating each letter eight times.
    val Seq(a, b, c, d) = Seq("a", "b", "c", "d").map(x => s"${x * 8}-0000-4000-8000-000000000000")
    def on(id: String, host: String, changes: (List[String], JsValue)*) =
      // Replaces the whole filters object, so the instance keeps only the host filter.
      variant(trending, id, (List("selector", "filters") -> JsObject("host" -> JsString(host))) +: changes: _*)
    // The sample's cohesive instance runs past its backfill while the others are restarted and added.
    val cohesive = instances()(1)
    val folder = kvstore(Seq(on(a, "web-1"), on(b, "web-2"), on(d, "web-4"), cohesive))
    // A newer lastModified marks an entry as changed when the command compares configurations.
    val changed = List("lastModified") -> JsNumber(2)
    val home = Searches.home()
    val result = whileSearching(folder, home, rows = 4, pace = 300) {
      // The first configuration is in place once the command has backfilled and re-read the KV store.
      await(home, "Config is being changed")
      // Against the first state, a gets a new Naccum (an update), b a new pctOutlier (a restart),
      // c is added and d is dropped.
      write(folder, Seq(on(a, "web-1", changed, List("config", "alertConfig", "Naccum") -> JsNumber(3)),
        on(b, "web-2", changed, List("config", "thresholdConfig", "pctOutlier") -> JsNumber(0.1)), on(c, "web-3"), cohesive))
    }.rows

    val log = Searches.log(home)
    assertTrue(log.contains(s"Updating instances: Set($a)"))
    assertTrue(log.contains(s"Restarting instances: Set($b)"))
    assertTrue(log.contains(s"Adding instances: Set($c)"))
    assertTrue(log.contains(s"Removing instances: Set($d)"))
    // 14 is twice the seven slices logged by the shared run.
    assertEquals(14, "Backfill query earliest".r.findAllMatchIn(log).size)
    val times = result.groupBy(_("instance_id")).mapValues(_.map(_("_time").toDouble))
    // The update and the restart leave a and b with their full 48 rows.
    assertEquals(48, times(a).size)
    assertEquals(48, times(b).size)
    // c starts after 1767916800 and runs to a's last row; d starts at 1767916800 but stops before
    // it.
    assertTrue(times(c).min > 1767916800 && times(c).max == times(a).max)
    assertTrue(times(d).min == 1767916800 && times(d).max < times(a).max)
  }

  @Test def aContextThatStartsEmptyTakesAnInstanceAnUpdateAndAnotherInstance(): Unit = {
    val Seq(a, b) = Seq("a", "b").map(x => s"${x * 8}-0000-4000-8000-000000000000")
    val first = variant(instances().head, a)
    val second = variant(instances().head, b, List("selector", "filters", "host") -> JsString("web-2"))
    val folder = kvstore(Nil)
    val home = Searches.home()
    val updated = variant(first, a, List("lastModified") -> JsNumber(2), List("config", "alertConfig", "Naccum") -> JsNumber(3))
    // Each write waits for the log line of the previous one, so the command sees every state
    // separately.
    val result = whileSearching(folder, home, rows = 2, pace = 200) {
      await(home, "started in no op mode")
      write(folder, Seq(first))
      await(home, s"Adding instances: Set($a)")
      write(folder, Seq(updated))
      await(home, s"Updating instances: Set($a)")
      write(folder, Seq(updated, second))
    }

    assertEquals(Seq.empty, result.errors)
    val hosts = result.rows.groupBy(_("instance_id")).mapValues(_.map(_("host")).toSet)
    assertEquals(Map(a -> Set("web-1"), b -> Set("web-2")), hosts)
  }

  /** The README's real-time search on `folder`, re-reading it every 2 s, while `edit` changes its instances. */
  private def whileSearching(folder: File, home: File, rows: Int, pace: Long)(edit: => Unit): SearchOutput = {
    // The KV store is re-read every 2 s instead of every minute, so edits take effect during the
    // run.
    val conf = Searches.conf("kvstore_connect_interval = 1m" -> "kvstore_connect_interval = 2s")
    // Assigned on the search thread; join makes the value visible here before it is returned.
    var result: SearchOutput = null
    // realtime blocks until the search ends, so it runs on its own thread while edit runs on this
    // one.
    val search = new Thread(() => result = Searches.realtime(folder, home, conf, rows, pace)("context=web")._1)
    search.start()
    edit
    search.join()
    result
  }

  /** Waits until the command's log holds the text. */
  private def await(home: File, text: String): Unit = {
    // Polls every 200 ms for up to 60 s, and fails with the awaited text as the message.
    val deadline = System.currentTimeMillis() + 60000
    // The log may not exist yet when the search has only just started, and reading it first would
    // fail.
    while (!new File(home, "var/log/splunk/mad-log.log").exists() || !Searches.log(home).contains(text)) {
      assertTrue(text, System.currentTimeMillis() < deadline)
      Thread.sleep(200)
    }
  }

  @Test def errorsReachTheUser(): Unit = {
    // Real-time mode needs context=, so algorithm arguments alone are refused.
    assertEquals(Seq("Real-time mode requires a context=<context name> argument"),
      Searches.realtime(sample)("trending", "cpu", "span=1h")._1.errors)
    // An unknown context is reported with the KV store's error body.
    assertEquals(Seq("""Can not retrieve context: nope, Error: {"message":[{"text":"Could not find object id=nope"}]}"""),
      Searches.realtime(sample)("context=nope")._1.errors)
  }
}
