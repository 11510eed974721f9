package com.splunk.mad

import com.splunk.mad.MadTypes._
import com.splunk.mad.algorithm.{NormOutput, RTNormalization}
import com.splunk.mad.config._
import com.splunk.mad.util.{ActorProfiler, MActor, Util}
import com.splunk.mad.util.Util.CHATTY

import scala.collection.immutable.Queue
import scala.collection.mutable.{Set => MSet}

trait Instance extends MActor with ActorProfiler {
  // Message definition held by instances
  protected case class DoSomething(isSearchFinished: Boolean)
}

/**
  * Cross sectional analytics instance
  */
abstract class CohesiveInstance(protected val config: CohesiveInstanceConfig)
  extends Instance {

  /**
    * Order the queue by time
    * @return Ordered queue, first and last timestamp in millisec
    */
  protected def orderQueue(entityId: EntityId,
                           queue: Queue[(Timestamp, Raw)]
                          ): Option[(Queue[(Timestamp, Raw)], Long, Long)] = {
    // An empty queue yields None.
    for {
      first <- queue.headOption
      last <- queue.lastOption
    } yield {
      val firstT = Util.timeSnap(first._1, config.resolutionMilliSeconds) // snap to the resolution
      val lastT = Util.timeSnap(last._1, config.resolutionMilliSeconds) // snap to the resolution

      // Only the two ends are compared, so a chunk is taken as already sorted one way or the
      // other; a reversed chunk is flipped whole and its bounds swapped.
      if (firstT <= lastT) (queue, firstT, lastT)
      else {
        madLogger.warn(s"Entity $entityId received a chunk that needs to be reversed.")
        (queue.reverse, lastT, firstT)
      }
    }
  }

  protected def addData(entityId: EntityId, queue: Queue[(Timestamp, Raw)], sb: SignalBuffer): Boolean = {
    // Timestamps are snapped before the continuity check, so values inside one resolution step
    // become equal and count as repeats.
    val (timestamps, raws) = queue.map { case (timestamp, raw) =>
      (Util.timeSnap(timestamp, config.resolutionMilliSeconds), raw)
    }.unzip

    val intervals = Instance.indexBackfillData(timestamps.toArray, config.resolutionMilliSeconds)

    if (intervals.size > 1) madLogger.info(s"$entityId has either holes or repeated timestamps, ${intervals.size} intervals")

    intervals.foreach { case ((start, end)) =>
      // Interval ends are inclusive, hence end + 1 for the exclusive slice bound.
      sb.addData(BufferInput(raws.toArray.slice(start, end + 1), timestamps(start)))
    }
    // True only for an empty queue, in which case no interval and no data reach the buffer.
    timestamps.isEmpty
  }

  private def normalizeOutput(current: Timestamp,
                              entityId: EntityId,
                              signalBuffer: SignalBuffer,
                              normalizer: RTNormalization,
                              remove: MSet[EntityId]
                             ): Option[(EntityId, NormOutput)] = {
    val output = signalBuffer.getTheNextAvailableTimestamp match {
      case Some(t) =>
        // An empty output is still sent to the normalizer so every entity advances one step at
        // current.
        if (t == current) signalBuffer.getData.getOrElse(BufferOutput.empty(current))
        else if (t < current) {
          madLogger.log(CHATTY, s"$entityId is lagging. Available timestamp=$t, fast forwarding to $current")
          signalBuffer.fastForward(current).getOrElse(BufferOutput.empty(current))
        }
        else {
          madLogger.log(CHATTY, s"$entityId is ahead. Available timestamp=$t, requested=$current")
          BufferOutput.empty(current)
        }
      case None =>
        madLogger.log(CHATTY, s"$entityId doesn't have data, requested=$current")
        signalBuffer.fastForward(current).getOrElse(BufferOutput.empty(current))
    }

    val normalizerOutput = normalizer.normalize(output)

    // Check if can be removed.
    if (normalizer.canDelete) {

      // The normalizer's output for this step is dropped when the entity is removed, since None is
      // returned.
      if (!signalBuffer.skipToValidNumber()) {
        // The buffer has no more valid data, so this entity can be removed
        madLogger.info(s"$entityId is being removed. Timestamp=$current")
        remove.add(entityId)
        None
      }
      else {
        // Normalizer is empty but the buffer still has data, keep the entity
        madLogger.log(CHATTY, s"$entityId can not be removed. Normalizer is empty but the signal buffer still has data. Timestamp=$current")
        Some(entityId -> normalizerOutput)
      }
    }
    else {
      // return normalizer's output, do not remove entity
      Some(entityId -> normalizerOutput)
    }
  }

  def normalizeAllOutputFromInfo(current: Timestamp,
                                 buffers: Map[EntityId, EntityInfo]
                                ): (Vector[(EntityId, NormOutput)], Set[EntityId]) = {
    val remove = collection.mutable.Set.empty[EntityId]

    val allNormalizedOutput = buffers.toSeq.flatMap { case (entityId, entityInfo) =>
      // With no real-time timestamp seen yet, every step reads from the backfill buffer.
      val isBackfill = entityInfo.firstRT.map(firstRT => current < firstRT).getOrElse(true)
      val buffer = if (isBackfill) entityInfo.backfillBuffer else entityInfo.rtBuffer
      normalizeOutput(current, entityId, buffer, entityInfo.normalizer, remove)
    }.toVector

    allNormalizedOutput -> remove.toSet
  }

  def normalizeAllOutput(current: Timestamp,
                         buffers: Map[EntityId, (SignalBuffer, RTNormalization)]
                        ): (Vector[(EntityId, NormOutput)], Set[EntityId]) = {
    val remove = collection.mutable.Set.empty[EntityId]

    val allNormalizedOutput = buffers.toSeq.flatMap { case (entityId, (signalBuffer, normalizer)) =>
      normalizeOutput(current, entityId, signalBuffer, normalizer, remove)
    }.toVector

    allNormalizedOutput -> remove.toSet
  }
}

trait RTInstance {
  val MAX_PROCESSED_RECORD = 1000

  def firstTimeSeenRT: Option[Timestamp]

  def emit(data: OutputData) : Boolean = {
    // Nothing is emitted before the first real-time timestamp is known, and afterwards only data
    // at or after it.
    firstTimeSeenRT.flatMap(ts => Some(ts <= data.timestamp)).getOrElse(false)
  }
}

object Instance {
  /**
    * Buffer input have to be continuous, find the discontinuity and chunk it
    * @param data timestamps of the data
    * @param resolution expected step between consecutive timestamps
    * @return Intervals of continuous data, inclusive bounds
    * @example indexBackfillData(Array(1,2), 1) == Queue((0,1))
    * @example indexBackfillData(Array(1,2,4,5), 1) == Queue((0,1), (2,3))
    * @example indexBackfillData(Array(1,2,4,5,7), 1) == Queue((0,1), (2,3), (4,4))
    * @example indexBackfillData(Array(1,2,4,5,6), 1) == Queue((0,1), (2,4))
    */
  private[mad] def indexBackfillData(data: Array[Long], resolution: Long): Queue[(Int, Int)] = {
    // find intervals of continuous data
    def go(start: Int, end: Int, acc: Queue[(Int, Int)]): Queue[(Int, Int)] = {
      // either empty data
      if (data.isEmpty) acc
      // reached the end
      else if (end >= data.length - 1) acc :+ (start, end)
      // element of continuous data
      else if (data(end) + resolution == data(end + 1)) go(start, end + 1, acc)
      // discontinuity occurred
      else go(end + 1, end + 1, acc :+(start, end))
    }

    go(0, 0, Queue.empty)
  }
}
