/*
 * Sets up and drives real-time processing. getConfig reads a context argument from the search and
 * builds the KV store service, HTTP posters, instance configs and backfiller into one
 * RTServiceConfig, stopping at the first error message. RTMainHandler starts an instance-manager
 * actor that shares a concurrent queue with it. For each parsed chunk, handle sends the chunk to
 * that actor, then drains whatever responses are already queued and merges them into one output
 * chunk.
 */
package com.splunk.mad

import java.util.concurrent.ConcurrentLinkedQueue

import akka.actor.{ActorRef, ActorSystem, Props}
import com.codahale.metrics.MetricRegistry
import com.splunk.chunked.{ChunkedExecuteOut, Inspector, SearchInfo}
import com.splunk.mad.InstanceManager.{IMResponse, ParsedChunk}
import com.splunk.mad.config._
import com.splunk.mad.util.Util.CHATTY
import org.apache.logging.log4j.LogManager

import scala.concurrent.duration._
import scalaz.Scalaz._
import scalaz._

case class HttpPostHandlers(
  alert: Option[HttpPoster],
  maxMetricSizeReached: Option[HttpPoster]
)
object RTMainHandler {
  private val logger = LogManager.getLogger(this.getClass)
  private def getHttpPostHandlers(kvStoreService: KVStoreService, defaults: ServiceDefaults, splunkInfo: SplunkInfo):
  String \/ HttpPostHandlers = {
    try {
      HttpPostHandlers(
        kvStoreService.context.alert_url.map(new HttpPoster(_, defaults, splunkInfo)),
        kvStoreService.context.metric_limit_url.map(new HttpPoster(_, defaults, splunkInfo))
      ).right
    } catch {
      // Any exception while building either poster becomes a left with a fixed message, so
      // getConfig fails before instances are fetched.
      case e: Exception =>
        val errMsg = "failed to initizlize alert poster"
        logger.error(errMsg, e)
        errMsg.left
    }
  }
  /**
   * Used as an extractor, the regex must match the whole argument: context=prod captures prod, and
   * context="a,b" captures the value with its quotes; context=a,b does not match at all.
   */
  private val contextRegex = """context=("[^"]*"|[^,"]*)""".r
  def getConfig(defaults: ServiceDefaults, searchInfo: SearchInfo): String \/ RTServiceConfig = {
    searchInfo.args.headOption match {
      case Some(contextRegex(context)) =>
        // Each step here returns a disjunction, so the first left ends the chain and becomes
        // getConfig's result.
        for {
          splunkInfo <- searchInfo.toSplunkInfo(config.BuildInfo.name)
          kvStoreService = new KVStoreService(context, defaults, splunkInfo)
          httpPostHandlers <- getHttpPostHandlers(kvStoreService, defaults, splunkInfo)
          instanceConfigs <- kvStoreService.getInstances(Some(Retry(30, 10.seconds)))
          backfiller = new SplunkQueryBackfiller(splunkInfo)
        } yield RTServiceConfig(instanceConfigs, kvStoreService, httpPostHandlers, backfiller)
      case _ =>
        "Real-time mode requires a context=<context name> argument".left
    }
  }
}
class RTMainHandler(
  system: ActorSystem,
  metrics: MetricRegistry,
  defaults: ServiceDefaults,
  val config: RTServiceConfig
) extends MainHandler {
  private val receiveQueue = new ConcurrentLinkedQueue[IMResponse]

  /**
   * Lets Option errors combine with |+|: None with Some(b) gives Some(b), and Some(a) with Some(b)
   * gives Some(a + "\n" + b).
   */
  implicit val errorSemi = new Semigroup[String] {
    override def append(f1: String, f2: => String): String = f1 + "\n" + f2
  }

  implicit val inspectorSemi = new Semigroup[Inspector] {
    override def append(f1: Inspector, f2: => Inspector) =
      new Inspector(f1.messages ++ f2.messages)
  }

  protected val instanceManager: ActorRef = system.actorOf(Props(
    new RTInstanceManager(config, receiveQueue, config.kvStoreService, config.backfiller, config.httpPostHandlers, defaults)(metrics)
  ), "rt-instance-manager")

  override def handle(chunk: ParsedChunk): String \/ MChunk = {
    try {
      if (chunk.csv.nonEmpty) {
        RTMainHandler.logger.log(CHATTY, "Got %s results".format(chunk.csv.size))
      }

      // Fire-and-forget send: results come back through receiveQueue, so this call may drain
      // responses from earlier chunks and miss ones not yet queued.
      instanceManager ! chunk

      var finished = false
      var error: Option[String] = None
      var inspector: Option[Inspector] = None
      var dataOut = Vector.empty[OutputData]
      var exCols = Set.empty[String]
      // drain every response the instance manager has queued so far
      var mResp = Option(receiveQueue.poll)
      while (mResp.nonEmpty) {
        mResp foreach { resp =>
          // finished is overwritten, not merged, so the last drained response decides it.
          finished = resp.finished
          error = error |+| resp.error
          inspector = inspector |+| resp.inspector
          dataOut ++= resp.data
          exCols ++= resp.extraColumns
        }
        mResp = Option(receiveQueue.poll)
      }

      // If nothing was queued, this reports unfinished with no error, no inspector and empty data.
      MChunk(ChunkedExecuteOut(finished, error, inspector), MChunkData(dataOut, exCols)).right
    } catch {
      case ef: Exception =>
        RTMainHandler.logger.error("fatal exception while processing data", ef)
        "fatal error while processing data".left
    }
  }
}
