/*
 * Mixes into an actor the handling of parsed CSV chunks and per-instance results: processChunk
 * hands a chunk's rows to a MessageDispatcher, and receiveResult appends returned OutputData to a
 * shared buffer. isInstanceDone records which instance ids have finished. Inspector and error text
 * gather in mutable fields. Implementors define flushOutput, which deathWatch calls when a watched
 * child terminates.
 */
package com.splunk.mad

import java.util.{Map => JMap}
import java.util.UUID

import akka.actor.Terminated
import com.splunk.chunked.{Inspector, InspectorLevel}
import com.splunk.mad.InstanceManager.ParsedChunk
import com.splunk.mad.MadTypes.Timestamp
import com.splunk.mad.util.{ActorProfiler, Barrier, MActor}

trait InstanceManager extends MActor with ActorProfiler {

  /**
   * The barrier starts with an empty set of ids, and receiveResult readies an id only once that
   * instance reports its analysis as done.
   */
  protected val isInstanceDone: Barrier[UUID] = new Barrier[UUID](Set.empty)
  protected var outputBuffer: Vector[OutputData] = Vector.empty
  protected var inspectorMessage: Option[Inspector] = None
  protected var errorMessage: Option[String] = None
  protected def flushOutput(): Unit

  protected final def updateInspector(level: InspectorLevel, msg: String): Unit = {
    val newInspector = Inspector(Seq(level -> msg))
    // The first message creates the Inspector, and later ones are merged into it through update.
    inspectorMessage = Some(inspectorMessage.map(_.update(newInspector)).getOrElse(newInspector))
  }

  protected final def processChunk(dispatcher: MessageDispatcher, chunk: ParsedChunk): Option[Timestamp] = {
    // The first timestamp from grouping is what processChunk returns.
    val (data, firstTime) = dispatcher.groupMessages(chunk.csv)

    dispatcher.dispatch(data)(ChunkedData)

    // ChunkFinished is broadcast only for a finished chunk, and only after that chunk's data has
    // been dispatched.
    if (chunk.finished) dispatcher.broadcast(ChunkFinished)

    firstTime
  }

  /**
    * Appends the results to the output buffer and marks the instance as done
    * once its analysis has finished.
    */
  protected final def receiveResult(id: UUID, isAnalysisDone: Boolean, data: Option[Seq[OutputData]]): Unit = {

    data.foreach { newOutputData =>
      // The trailing () makes the block return Unit.
      outputBuffer ++= newOutputData; ()
    }

    madLogger.info(s"OutputBuffer size = ${outputBuffer.length}")

    if (isAnalysisDone) isInstanceDone.ready(id)
  }

  protected def deathWatch: Receive = {
    case Terminated(child) =>
      madLogger.error(s"Child $child died. Forcefully terminating mad with exit code 13.")
      // errorMessage is set before flushOutput so the flush can carry the error.
      errorMessage = Some(s"Instance $child died. Forcefully terminating mad with exit code 13. see mad-log.log")
      flushOutput()
  }

}

object InstanceManager {
  case class ParsedChunk(finished: Boolean, csv: Vector[JMap[String, String]], timeOfIssue: Long)
  case class IMResponse(finished: Boolean,
                        data: Vector[OutputData],
                        extraColumns: Set[String],
                        error: Option[String],
                        inspector: Option[Inspector])
}
