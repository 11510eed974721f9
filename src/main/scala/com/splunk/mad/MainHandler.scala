/*
 * Defines the contract that chunk handlers implement, and a factory that picks a real-time or
 * batch handler. getConfig uses the realtime flag to build a ServiceConfig. apply then matches on
 * that config's type to construct the matching handler. Any exception during construction is
 * logged and returned as a left error string.
 */
package com.splunk.mad

import akka.actor.{ActorSystem, ActorRef}
import com.codahale.metrics.MetricRegistry
import com.splunk.chunked.{ChunkedExecuteOut, SearchInfo}
import com.splunk.mad.config.{BatchServiceConfig, RTServiceConfig, ServiceConfig, ServiceDefaults}
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

import scalaz._
import scalaz.syntax.either._

trait MainHandler {
  import InstanceManager.ParsedChunk

  protected def instanceManager: ActorRef
  def config: ServiceConfig
  /**
   * Reads straight from the config on each call, so it reflects whichever config the
   * implementation supplies.
   */
  def getRequiredFields: Set[String] = config.getRequiredFields

  /**
   * A left carries an error message and a right carries the output chunk.
   */
  def handle(chunk: ParsedChunk): String \/ MChunk
}
object MainHandler {
  private val logger = Logger(LoggerFactory.getLogger(getClass))

  def getConfig(isRealtime: Boolean, defaults: ServiceDefaults, searchInfo: SearchInfo): String \/ ServiceConfig =
    if (isRealtime) RTMainHandler.getConfig(defaults, searchInfo) else BatchMainHandler.getConfig(defaults, searchInfo)

  def apply(system: ActorSystem, metrics: MetricRegistry, config: ServiceConfig, defaults: ServiceDefaults): String \/ MainHandler = {
    try {
      config match {
        case rtCfg: RTServiceConfig =>
          new RTMainHandler(system, metrics, defaults, rtCfg).right
        case batchCfg: BatchServiceConfig =>
          new BatchMainHandler(system, metrics, defaults, batchCfg).right
      }
    } catch {
      // Only Exception subclasses are caught.
      case e: Exception =>
        val errMsg = "Unable to initialize real-time command handler"
        logger.error(errMsg, e)
        errMsg.left
    }
  }
}

case class MChunkData(values: Vector[OutputData], extraCols: Set[String])

case class MChunk(metadata: ChunkedExecuteOut, data: MChunkData)
