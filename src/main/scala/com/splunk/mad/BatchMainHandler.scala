/*
 * Runs batch-mode anomaly detection. handle sends each parsed chunk to a batch instance manager
 * actor and waits until a response appears on a shared queue, then wraps that response as an
 * output chunk or an error string. The companion's getConfig builds a BatchServiceConfig from the
 * search arguments: the first argument picks trending or cohesive, the second names the value
 * field, and the remaining key=value pairs split into algorithm parameters and filter predicates.
 * Every step returns a scalaz disjunction, so the first failure's message becomes the result.
 */
package com.splunk.mad

import java.util.UUID
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import akka.actor.{ActorRef, ActorSystem, Props}
import com.codahale.metrics.MetricRegistry
import com.splunk.chunked.{ChunkedExecuteOut, SearchInfo}
import com.splunk.mad.InstanceManager.{IMResponse, ParsedChunk}
import com.splunk.mad.util.Util.{CHATTY, dToFD}
import com.splunk.{MADConfParser, MADSection}
import com.splunk.mad.algorithm.config.{CohesiveConfig, TrendingConfig}
import com.splunk.mad.config._
import com.typesafe.scalalogging.Logger
import org.apache.logging.log4j.LogManager
import org.slf4j.LoggerFactory

import scala.concurrent.duration.FiniteDuration
import scalaz.\/
import scalaz.std.string._
import scalaz.syntax.either._

final class BatchMainHandler(system: ActorSystem, metrics: MetricRegistry, defaults: ServiceDefaults,
                             val config: BatchServiceConfig)
  extends MainHandler {

  private val logger = Logger(LoggerFactory.getLogger(this.getClass))
  /**
   * The instance manager writes its responses into this queue, and handle is the only reader.
   */
  private val receiveQueue = new LinkedBlockingQueue[IMResponse]()

  protected val instanceManager: ActorRef = system.actorOf(
    Props(new BatchInstanceManager(
      config.instanceConfigs, receiveQueue, defaults)(metrics)
    ), "batch-instance-manager")

  /**
   * Waits at most 100 ms and yields None on timeout, so the caller can poll again.
   */
  private def tryFetchResult() = {
    Option(receiveQueue.poll(100, TimeUnit.MILLISECONDS))
  }

  override def handle(chunk: ParsedChunk): String \/ MChunk = {
    try {
      instanceManager ! chunk
      // Keeps polling in 100 ms steps until a response arrives, with no overall time limit.
      var rs = tryFetchResult()
      while (rs.isEmpty) rs = tryFetchResult()
      val response = rs.get

      MChunk(
        ChunkedExecuteOut(finished = response.finished, error = response.error, inspector = response.inspector),
        MChunkData(values = response.data, extraCols = response.extraColumns)
      ).right
    } catch {
      // Any exception raised while sending or polling is logged with its detail, and the caller
      // gets only a generic message.
      case ex: Exception =>
        logger.error("fatal exception while processing data", ex)
        "fatal error while processing data".left
    }
  }
}

object BatchMainHandler {
  val SPAN = "span"
  val GROUP_BY = "group_by"
  /**
   * These are used with String.matches, so they must match the whole value key, such as
   * "span=10s".
   */
  private val SPAN_R     = SPAN + "=.*"
  private val GROUP_BY_R = GROUP_BY + "=.*"

  /**
   * The key is any run of characters without '=' or ','. The value is either a double-quoted
   * string, quotes kept, or text without quotes. In a pattern match the whole argument must fit,
   * so "a=b=c" gives key "a" and value "b=c".
   */
  private val regexKVPair = """([^=,]*)=("[^"]*"|[^"]*)""".r

  val logger = LogManager.getLogger(getClass)

  /**
   * Lets the conf parser read parameters straight from the search arguments; a name that is absent
   * yields None, not an error.
   */
  case class MADConfArgsSection(args: Map[String, String], sectionName: String) extends MADSection {
    override protected def getEntityValueStr(name: String): \/[Throwable, Option[String]] =
      args.get(name).right
  }

  def getConfig(defaults: ServiceDefaults, searchInfo: SearchInfo): String \/ BatchServiceConfig = {

    type PredicateMap = Map[String, String]

    // Fails on the first argument that is not key=value. Otherwise the pairs are cut at the first
    // key outside keywords, and every later pair becomes a predicate, keyword or not. With
    // keywords {span, threshold}, the list [span=1m, host=a, threshold=3] gives config {span→1m}
    // and predicates {host→a, threshold→3}. For duplicate keys, toMap keeps the last value.
    def parseArgs(args: List[String], keywords: Set[String]): String \/ (PredicateMap, PredicateMap) = {
      args.find { case regexKVPair(k, v) => false; case _ => true } match {
        case Some(arg) => s"Invalid argument $arg".left

        case None =>
          val pairs: List[(String, String)] = args map { case regexKVPair(key, value) => key -> value }

          pairs.indexWhere { case (key, value) => !keywords.contains(key) } match {
            case -1 => (pairs.toMap, Map.empty[String, String]).right
            case startOfExtras => {
              val (config, extras) = pairs.splitAt(startOfExtras)
              (config.toMap, extras.toMap).right
            }
          }
      }
    }

    def getResolution(valueKey: String, arguments: Map[String, String]): String \/ FiniteDuration =
      arguments.get(SPAN) match {
        case None =>
          // A value key shaped like "span=..." means the value field name was left out, so the
          // span was taken as the field.
          if (valueKey.matches(SPAN_R)) "Batch mode requires a value field name".left
          else "Please provide the resolution by specifying a span value".left

        case Some(duration) =>
          try {
            DurationUtils.fromString(duration).right
          } catch {
            // Any parse failure of the span text is reported with format examples.
            case _: Exception => "Wrong span format detected, examples: span=10s, span=1m, span=1h".left
          }
      }

    def getGroupBy(valueKey: String, arguments: Map[String, String]): String \/ String =
      arguments.get(GROUP_BY) match {
        case None =>
          if (valueKey.matches(GROUP_BY_R)) "Batch mode requires a value field name".left
          else "Batch mode requires non-empty group_by parameter".left

        case Some(value) =>
          value.right
      }

    def createBSCFromTrending(valueKey: String, newConfig: TrendingConfig, resolution: FiniteDuration,
                              predicates: PredicateMap): String \/ BatchServiceConfig = {
      val minPeriodMilliSec = try {
        // An empty periods map makes min throw; the exception is turned into an error result.
        newConfig.periodsConfig.keys.map(_.toMillis).min
      } catch {
        case _: Exception => return "Batch mode requires non-empty periods".left
      }

      // The resolution may not exceed the smallest period divided by the window size. For a 1h
      // period (3,600,000 ms) and window size 60, the limit is 60,000 ms, so span=2m is rejected
      // with "60 seconds".
      if (resolution.toMillis > (minPeriodMilliSec / newConfig.windowConfig.windowSize)) {
        (s"The resolution cannot be greater than " +
          s"${minPeriodMilliSec / newConfig.windowConfig.windowSize / 1000} seconds").left
      } else {
        // Builds a single instance, keyed by a fresh random UUID.
        BatchServiceConfig(
          Seq(TrendingInstanceConfig(
            instanceId = UUID.randomUUID(),
            selector = UniVariateMetricSelector(
              filters = predicates, value_key = valueKey
            ),
            // dummy values
            lastModified = 0.0, disabled = false,
            resolution = resolution,
            config = newConfig
          )).map { c => c.instanceId -> c }.toMap
        ).right
      }
    }

    def createBSCFromCohesive(valueKey: String, groupBy: String, newConfig: CohesiveConfig,
                              resolution: FiniteDuration, predicates: PredicateMap): String \/ BatchServiceConfig =
      BatchServiceConfig(
        Seq(CohesiveInstanceConfig(
          instanceId = UUID.randomUUID(),
          selector = MultiVariateMetricSelector(
            filters = predicates, value_key = valueKey, spl_filter = None, group_by = groupBy
          ),
          // dummy values
          lastModified = 0.0, disabled = false,
          resolution = resolution,
          config = newConfig
        )).map { c => c.instanceId -> c }.toMap
      ).right

    // Checked before any other parsing, so a context= argument is rejected whatever the algorithm.
    if (searchInfo.args.exists { case regexKVPair("context", _) => true; case _ => false }) {
      return ("Batch mode does not use a context= parameter; perhaps you meant to issue a real-time search?").left
    }

    searchInfo.args match {

      // The for-comprehension stops at the first left value, so later steps never run after an
      // earlier failure.
      case "trending" :: valueKey :: otherArgs =>
        for {
          (arguments, predicates) <- dToFD(parseArgs(otherArgs, MADConfParser.TRENDING_PARAMS + SPAN))

          resolution <- getResolution(valueKey, arguments)

          // A failure to load the defaults is reduced to the message of its first error.
          tc <- defaults.trendingConfigDefaults.leftMap(_.head.getMessage)
          newConfig <- MADConfParser.parseTrending(
            MADConfArgsSection(arguments,""), Some(tc),
            defaults.trendingConfigLimits
          ).leftMap(_.head.getMessage)

          batchConfig <- createBSCFromTrending(valueKey, newConfig, resolution, predicates)
        } yield {
          logger.log(CHATTY, s"Starting batch mode with config $batchConfig")
          batchConfig
        }

      // Reached when "trending" has no value field argument.
      case "trending" :: _ =>
        ("Incorrect trending batch mode syntax, batch mode syntax: " +
         "mad trending <KPI value field name> span=<resolution> [algorithm_parameter=<value>...] [key=<value>...]").left

      case "cohesive" :: valueKey :: otherArgs =>
        for {
          (arguments, predicates) <- dToFD(parseArgs(otherArgs, MADConfParser.COHESIVE_PARAMS + SPAN + GROUP_BY))

          resolution <- getResolution(valueKey, arguments)
          // Both span and group_by are required, and the span error is reported first.
          groupBy <- getGroupBy(valueKey, arguments)

          cc <- defaults.cohesiveConfigDefaults.leftMap(_.head.getMessage)
          newConfig <- MADConfParser.parseCohesive(
            MADConfArgsSection(arguments,""), Some(cc),
            defaults.cohesiveConfigLimits
          ).leftMap(_.head.getMessage)

          batchConfig <- createBSCFromCohesive(valueKey, groupBy, newConfig, resolution, predicates)

        } yield {
          logger.log(CHATTY, s"Starting batch mode with config $batchConfig")
          batchConfig
        }

      // Reached when "cohesive" has no value field argument.
      case "cohesive" :: _ =>
        ("Incorrect trending batch mode syntax, batch mode syntax: " +
         "mad trending <KPI value field name> span=<resolution> [algorithm_parameter=<value>...] [key=<value>...]").left

      case algorithmType :: _ =>
        s"Unknown algorithm [$algorithmType]".left

      // Reached only when the argument list is empty.
      case _ =>
        ("Incorrect batch mode syntax, batch mode syntax: " +
        "mad trending|cohesive <KPI value field name> span=<resolution> [algorithm_parameter=<value>...] [key=<value>...]").left
    }
  }
}
