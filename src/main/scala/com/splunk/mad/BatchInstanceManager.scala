/*
 * Starts one watched child actor per configured instance, hands parsed chunks to them through a
 * dispatcher, and gathers their outputs into a buffer that is pushed onto a blocking queue as one
 * response. Two barriers keyed by instance id track whole-analysis completion and completion of
 * the current chunk. A flush happens only when either barrier passes or an error is pending, and
 * it then clears the chunk barrier, the messages and the buffer.
 */
package com.splunk.mad

import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import akka.actor.SupervisorStrategy.{Resume, Stop}
import akka.actor.{OneForOneStrategy, _}
import com.codahale.metrics.MetricRegistry
import com.splunk.chunked.InspectorLevel
import com.splunk.mad.InstanceManager._
import com.splunk.mad.config._
import com.splunk.mad.util.Barrier

import scala.collection.immutable._

/**
  * Handles all of the Batch Instance work.
  */
final class BatchInstanceManager(instanceConfigs: Map[UUID, InstanceConfig],
                                 val receiveQ: LinkedBlockingQueue[IMResponse],
                                 defaults: ServiceDefaults)
                                (implicit val metrics: MetricRegistry) extends
  InstanceManager {

  override val supervisorStrategy: OneForOneStrategy = {
    OneForOneStrategy(loggingEnabled = true) {
      case e: RecoverableActorError =>
        updateInspector(InspectorLevel.WARN, e.reason)
        flushOutput()
        Resume
      // A fatal error still resumes the child; storing the reason makes the following flush send
      // it even if no barrier has passed.
      case e: FatalActorError =>
        errorMessage = Some(e.reason)
        flushOutput()
        Resume
      case e: Exception =>
        madLogger.error("Shutting down due to an exception", e)
        Stop
    }
  }

  private def getDispatcher: MessageDispatcher = {
    val uuids = instanceConfigs.keySet
    // Every id is registered with both barriers before any child exists, so no output can reach an
    // unknown key.
    isInstanceDone.addKeys(uuids)
    isChunkDone.addKeys(uuids)
    val instances = instanceConfigs.map { case (instanceId, config) =>
      config match {
        case conf: TrendingInstanceConfig =>
          val newInstance = context.actorOf(Props(new TrendingBatchInstance(conf, defaults)),
            instanceId.toString)
          context.watch(newInstance)
          instanceId ->(newInstance, config)
        case conf: CohesiveInstanceConfig =>
          val newInstance = context.actorOf(Props(new CohesiveBatchInstance(conf, defaults)),
            instanceId.toString)
          context.watch(newInstance)
          instanceId ->(newInstance, config)
      }
    }
    // Pairs each config's selector with its instance id for routing.
    val selectors = instanceConfigs.toSeq.map { case (uuid, config) => (config.selector, uuid) }
    MessageDispatcher(instances, selectors, None)
  }

  override def flushOutput(): Unit = {
    val allDone = isInstanceDone.pass
    val chunkDone = isChunkDone.pass
    if (allDone || chunkDone || errorMessage.nonEmpty) {
      // The filter set is the union over buffered outputs; for example, filters {a,b} and {b,c}
      // give {a,b,c}.
      receiveQ.add(IMResponse(allDone, outputBuffer, outputBuffer.flatMap {
        output =>
          output.filters.keySet
      }.toSet, errorMessage, inspectorMessage))
      // Only the chunk barrier is reset here; the instance barrier keeps its state across chunks.
      isChunkDone.reset
      inspectorMessage = None
      errorMessage = None
      outputBuffer = Vector.empty
    }
  }

  private def batchMgrReceive(dispatcher: MessageDispatcher): Receive = {
    case parsedChunk: ParsedChunk =>
      processChunk(dispatcher, parsedChunk)
    case BatchInstanceOutput(isAnalysisDone, chunkDone, instanceId, data) =>
      // The chunk is marked done before the flush below, so that this output can complete the
      // barrier.
      if (chunkDone) isChunkDone.ready(instanceId)
      receiveResult(instanceId, isAnalysisDone, data)
      flushOutput()
  }

  // Has the current chunk been completed
  private val isChunkDone = new Barrier[UUID](Set.empty)

  /**
   * Death-watch messages are matched first, and anything neither handler accepts goes to the
   * fallback handler.
   */
  override def receive: Receive = deathWatch orElse batchMgrReceive(getDispatcher) orElse unknownHandler("batch")
}
