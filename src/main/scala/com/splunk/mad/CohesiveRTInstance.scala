/*
 * Runs one cohesive anomaly-detection policy over real-time and backfill data as an Akka FSM,
 * keeping two bounded buffers per entity and stepping a shared time cursor one resolution at a
 * time through CohesiveAlgorithm. Data messages only fill buffers and widen the CohesiveData
 * bookkeeping (first timestamps, max timestamp). Each PartialBackfillFinished starts a chain of
 * self-sent CohesiveDoBackfill batches that runs until the slice end is reached, and then the
 * slice is acknowledged to the parent. After BackfillFinished, each real-time chunk triggers an
 * immediate CohesiveDoSomething plus a rescheduled forced flush. Outputs and alerts are emitted
 * only for timestamps at or after the first real-time timestamp.
 */
package com.splunk.mad

import akka.actor.{Cancellable, _}
import com.codahale.metrics.MetricRegistry
import com.splunk.mad.MadTypes._
import com.splunk.mad.algorithm.{CohesiveAlgorithm, RTNormalization}
import com.splunk.mad.config._
import com.splunk.mad.util.Util

import scala.collection.immutable.Queue
import scala.collection.mutable
import scala.concurrent.duration.{FiniteDuration, _}

/**
 * States of a cohesive instance.
 * <p>
 * Normally BEGINNING => AccumulatingBackfill => ProcessingBackfill
 * => AccumulatingBackfill => ... => AfterBackfill
 * <p>
 * or, if backfill is disabled
 * from BEGINNING => AfterBackfill
 */
sealed trait CohesiveRTState

/**
 * Receiving backfill data from searching of the past.
 */
case object AccumulatingBackfill extends CohesiveRTState

/**
 * Receive request to process all backfill data buffered so far.
 */
case object ProcessingBackfill extends CohesiveRTState

/**
 * Backfill is all done, receiving data at real time.
 */
case object AfterBackfill extends CohesiveRTState

/**
 * Self-sent request to advance the cursor; None processes up to maxTimestamp minus one resolution,
 * Some(t) forces processing through t inclusive. Sent right after real-time data and by the
 * scheduler after FLUSH_INTERVAL.
 */
private case class CohesiveDoSomething(forcedEnd: Option[Timestamp])

/**
 * Self-sent batch request for one backfill slice; it is re-posted until the cursor passes
 * forcedEnd, and only then is the slice acknowledged with PartialBackfillProcessed.
 */
private case class CohesiveDoBackfill(forcedEnd: Timestamp, slice: Int)

/**
 * FSM state data: NoData until a message yields at least one ordered queue, CohesiveData from then
 * on.
 */
sealed trait CohesiveRTData

/**
 * Little piece of information we need per entity we are dealing with.
 *
 * @param backfillBuffer The backfill buffer.
 * @param rtBuffer       The buffer for receiving data in real time.
 * @param normalizer     The normalizer for this entity.
 */
case class EntityInfo(backfillBuffer: RTSignalBuffer, rtBuffer: RTSignalBuffer,
                      normalizer: RTNormalization, firstBackfill: Option[Timestamp], firstRT: Option[Timestamp])

/**
 * No data holder.
 */
case object NoData extends CohesiveRTData {
  override def toString = "{NoData}"
}

/**
 * Real data holder.
 *
 * @param entities          The EntityInfo objects we have.
 * @param minBackfill       If we are doing backfill, what is the minimum timestamp.
 * @param minRT             If we are doing real time, what is the minimum timestamp.
 * @param timestampToProcess When the next doSomething call should start.
 * @param maxTimestamp      The maximum timestamp seen so far.
 * @param cancellable       Timeout message scheduling that we can cancel.
 */
case class CohesiveData(entities: Map[EntityId, EntityInfo], minBackfill: Option[Timestamp],
                        minRT: Option[Timestamp], timestampToProcess: Option[Timestamp],
                        maxTimestamp: Timestamp, cancellable: Option[Cancellable]) extends CohesiveRTData {
  /**
   * minBackfill is left out of this text.
   */
  override def toString =
    s"{FullData = {entities = ${entities.keySet}, minRT=$minRT, timestampToProcess=$timestampToProcess, maxTimestamp=$maxTimestamp}, cancellable=$cancellable}"
}

/**
 * A cohesive instance takes care of a single aggregation policy using the cohesive algorithm.
 *
 * This is for real-time.
 */
class CohesiveRTInstance(protected override val config: CohesiveInstanceConfig,
                         alertPoster: Option[HttpPoster],
                         maxMetricSizeReachedNotifier: Option[HttpPoster],
                         defaults: ServiceDefaults)(implicit val metrics: MetricRegistry)
  extends CohesiveInstance(config) with RTInstance with FSM[CohesiveRTState, CohesiveRTData] {

  /**
   * One algorithm instance serves every state, so entities dropped in doSomething are removed from
   * it as well, and NAccum changes reach it from whenUnhandled.
   */
  private val algorithm = new CohesiveAlgorithm(config.instanceId, config.selector, config.config,
    config.resolution)

  // How long to wait after receiving real-time data before forcing processing up to the latest timestamp.
  private val FLUSH_INTERVAL: FiniteDuration = 2 minutes

  /**
   * For cohesive instance, always return None
   *
   */
  override def firstTimeSeenRT: Option[Timestamp] = None

  /**
   * Positions each buffer's algorithm cursor at that buffer's first recorded timestamp, if there
   * is one, and marks the buffer as finished with backfill. The isBackFillFinished check makes
   * repeated calls from later PartialBackfillFinished or BackfillFinished events leave
   * already-prepared buffers alone. Buffers created after backfill are prepared directly in
   * addMVData instead.
   */
  private def initEntities(entities: Map[EntityId, EntityInfo]): Unit = {
    entities.foreach { case (eid, entityInfo) =>
      if (!entityInfo.rtBuffer.isBackFillFinished) {
        entityInfo.firstRT.foreach { moveToTS => entityInfo.rtBuffer.moveAlgoCursor(moveToTS) }
        entityInfo.rtBuffer.backFillFinished(true)
      }
      if (!entityInfo.backfillBuffer.isBackFillFinished) {
        entityInfo.firstBackfill.foreach { moveToTS => entityInfo.backfillBuffer.moveAlgoCursor(moveToTS) }
        entityInfo.backfillBuffer.backFillFinished(true)
      }
    }
  }

  /**
   * Steps the cursor from timestampToProcess in resolution increments, with at most
   * MAX_PROCESSED_RECORD steps per call, and returns the next timestamp to process together with
   * the entities dropped along the way. Example: resolution 60000, start 0, maxTimestamp 300000,
   * forcedEnd None gives processUntil 240000. Steps run at 0, 60000, …, 240000 (five steps) and
   * the call returns 300000.
   */
  private def doSomething(forcedEnd: Option[Timestamp],
                          data: CohesiveData,
                          timestampToProcess: Timestamp): (Timestamp, Set[EntityId]) = {
    val results = mutable.ArrayBuffer.empty[OutputData]
    var processedCount = 0
    var finished = true
    forcedEnd.foreach { ft => madLogger.log(Util.CHATTY, s"Cohesive do something forced: $ft") }

    var current = timestampToProcess
    // True when no real-time data has been seen yet or when the cursor still lies before the first
    // real-time timestamp.
    val startedAsBackfill = data.minRT.map(x => current < x).getOrElse(true)
    // Without a forced end, the bucket holding maxTimestamp is not analyzed yet; only a forced end
    // such as the scheduled flush reaches it.
    val notForced = data.maxTimestamp - config.resolutionMilliSeconds
    val processUntil = forcedEnd.getOrElse(notForced)
    if (current < processUntil) {
      finished = false
    }

    var backfillDone = false
    var toRemove = Set[EntityId]()
    // Because of the step cap, a call can stop short of processUntil; callers resume from the
    // returned cursor by sending another message.
    while (current <= processUntil && processedCount < MAX_PROCESSED_RECORD) {
      if (current + config.resolutionMilliSeconds > processUntil) {
        finished = true
      }
      processedCount += 1

      val (allNormalizedOutput, entitiesToRemove) = normalizeAllOutputFromInfo(current, data.entities)
      current += config.resolutionMilliSeconds

      toRemove ++= entitiesToRemove
      // Removal happens before analyze, so reported entities take no part in this step or in later
      // ones.
      algorithm.remove(entitiesToRemove)

      val outputData = algorithm.analyze(allNormalizedOutput)

      // Outputs earlier than minRT still advance the algorithm but are neither alerted nor
      // returned; with no minRT at all, nothing is collected.
      data.minRT.foreach { minRT =>
        outputData.foreach { od =>
          if (minRT <= od.timestamp) {
            backfillDone = true
            if (od.alert) {
              alertPoster.foreach(_.post(AlertPosterMsg("cohesive", od, config.selector.value_key)))
            }
            results.append(od)
          }
        }
      }
    }

    // Tells the parent that backfill output is complete once a call that began before minRT brings
    // the cursor to at least minRT minus one resolution. Example: minRT 600000, resolution 60000,
    // ending cursor 540000 gives 540000 >= 540000, so the message is sent.
    val sendBackfillDone = data.minRT.map { x => startedAsBackfill && current >= x - config.resolutionMilliSeconds}.getOrElse(false)
    if (sendBackfillDone) {
      context.parent ! RTInstanceOutputBackfill(config.instanceId)
    }

    madLogger.log(Util.CHATTY, "Cohesive do something: " + results.size + " records out")
    // RTInstanceOutput goes out only if at least one output fell at or after minRT.
    if (backfillDone && results.nonEmpty) {
      context.parent ! RTInstanceOutput(config.instanceId, results)
    }
    (current, toRemove)
  }

  /**
   * Merges one message's per-entity queues into the backfill or real-time buffers and returns the
   * overall min and max timestamps plus the updated entity map. It returns None only when
   * orderQueue yields nothing for every entity. started marks data arriving after backfill, whose
   * new buffers must be prepared here.
   */
  private def addMVData(mvData: MultiVariateData, entities: Map[EntityId, EntityInfo],
                        backfill: Boolean, started: Boolean): Option[(Timestamp, Timestamp, Map[EntityId, EntityInfo])] = {
    var minAndMax: Option[(Timestamp, Timestamp)] = None

    var newEntities = entities
    mvData.records.foreach { case (entityId, queue) =>
      orderQueue(entityId, queue).foreach { case (orderedQ, min, max) =>
        var addToQueue = false
        var isNew = false
        // For a known entity, the map entry is replaced only when this batch starts earlier than
        // the recorded first timestamp; otherwise the data still goes into the shared mutable
        // buffer and the map is left untouched.
        val entityInfo = entities.get(entityId) match {
          case None =>
            addToQueue = true
            isNew = true
            // newEntities.size counts entities accepted earlier in this same message, so the
            // metric limit applies within a batch too.
            createEntityInfo(entityId, orderedQ, if (backfill) Some(min) else None,
              if (backfill) None else Some(min), newEntities.size)
          case Some(info) =>
            if (backfill) {
              if (info.firstBackfill.map { fb => min < fb }.getOrElse(true)) {
                addToQueue = true
                Some(EntityInfo(info.backfillBuffer, info.rtBuffer, info.normalizer, Some(min), info.firstRT))
              } else {
                addToQueue = false
                Some(info)
              }
            } else {
              if (info.firstRT.map { frt => min < frt }.getOrElse(true)) {
                addToQueue = true
                Some(EntityInfo(info.backfillBuffer, info.rtBuffer, info.normalizer, info.firstBackfill, Some(min)))
              } else {
                addToQueue = false
                Some(info)
              }
            }
        }

        entityInfo.foreach { entityInfo =>
          val buffer = if (backfill) entityInfo.backfillBuffer else entityInfo.rtBuffer
          val empty = addData(entityId, orderedQ, buffer)
          // When addData reports nothing added, a new entity is not stored, and neither map nor
          // cursor changes.
          if (!empty) {
            if (addToQueue) {
              newEntities = newEntities + (entityId -> entityInfo)
            }

            // initEntities does not run after backfill, so late-arriving entities get their cursor
            // set to their first timestamp here.
            if (isNew && started) {
              buffer.moveAlgoCursor(min)
              buffer.backFillFinished(true)
            }
          }
        }

        // Entities that were refused a buffer still widen the min and max range.
        minAndMax = minAndMax match {
          case Some((minmin, maxmax)) => Some((min.min(minmin), max.max(maxmax)))
          case None => Some((min, max))
        }
      }
    }
    minAndMax.flatMap { case (min, max) => Some((min, max, newEntities)) }
  }

  /**
   * Builds buffers for a new entity, or returns None when the metric limit is reached or every
   * value is NaN. The notifier is posted for every refused entity in every message. Each buffer's
   * capacity is its configured size divided by the resolution and rounded up: a size of 3600 at
   * resolution 60 gives 60 slots.
   */
  private def createEntityInfo(entityId: EntityId, queue: Queue[(Timestamp, Raw)],
                               minBackfill: Option[Timestamp], minRT: Option[Timestamp], currentSize: Int)
  : Option[EntityInfo] = {
    // The limit is checked against the entities held so far, those of the current message included.
    val hasSpace = currentSize < config.config.maximumNumberOfMetrics
    if (!hasSpace) {
      maxMetricSizeReachedNotifier.foreach(_.post(MetricsLimitReachedMsg(entityId, config)))
    }

    // Only create buffers for entities that have at least one non-NaN value.
    val hasValues = queue.exists(!_._2.isNaN)
    if (hasSpace && hasValues) {
      val bfb = SignalBuffer.createBounded(BoundedConfig(config.resolutionMilliSeconds,
        (defaults.commonConfig.cohesiveBackfillBufferSize / config.resolution).ceil.toInt, Array.empty[Long]))
      val rtb = SignalBuffer.createBounded(BoundedConfig(config.resolutionMilliSeconds,
        (defaults.commonConfig.cohesiveRTBufferSize / config.resolution).ceil.toInt, Array.empty[Long]))

      val n = RTNormalization(config.config.normalizationConfig)
      madLogger.info("New buffer created for " + entityId)
      Some(EntityInfo(bfb, rtb, n, minBackfill, minRT))
    } else {
      madLogger.log(Util.CHATTY, "New buffer needed for " + entityId + ", but can not be created. hasSpace=" + hasSpace + ", hasValues=" + hasValues)
      None
    }
  }

  // Collects both kinds of data without analyzing it; real-time chunks move minRT, backfill chunks
  // move minBackfill, and both raise maxTimestamp.
  when(AccumulatingBackfill) {
    case Event(ChunkedData(mvData: MultiVariateData), NoData) =>
      addMVData(mvData, Map.empty, false, false) match {
        case Some((min, max, entities)) => stay using CohesiveData(entities, None, Some(min), None, max, None)
        case None => stay()
      }

    case Event(ChunkedData(mvData: MultiVariateData), CohesiveData(entities, minBackfill, minRT, timestampToProcess, maxTimestamp, _)) =>
      addMVData(mvData, entities, false, false) match {
        case Some((min, max, newEntities)) =>
          stay using CohesiveData(newEntities, minBackfill, Some(Util.forceMin(min, minRT)),
            timestampToProcess, max.max(maxTimestamp), None)
        case None => stay()
      }

    case Event(BackfillData(mvData: MultiVariateData), NoData) =>
      addMVData(mvData, Map.empty, true, false) match {
        case Some((min, max, entities)) =>
          stay using CohesiveData(entities, Some(min), None, None, max, None)
        case None => stay()
      }

    case Event(BackfillData(mvData: MultiVariateData), CohesiveData(entities, minBackfill, minRT, timestampToProcess, maxTimestamp, cancellable)) =>
      addMVData(mvData, entities, true, false) match {
        case Some((min, max, newEntities)) =>
          stay using CohesiveData(newEntities, Some(Util.forceMin(min, minBackfill)),
            minRT, timestampToProcess, max.max(maxTimestamp), cancellable)
        case None => stay()
      }

    // Without any data there is nothing to process, so the slice is acknowledged at once.
    case Event(finished: PartialBackfillFinished, NoData) =>
      madLogger.info(s"${config.instanceId} received $finished")
      context.parent ! PartialBackfillProcessed(config.instanceId, finished.slice) // Ready for more backfill.
      stay

    case Event(finished: PartialBackfillFinished, data: CohesiveData) =>
      madLogger.info(s"${config.instanceId} received $finished")
      initEntities(data.entities)

      // timestampToProcess is None until the first slice is processed; the cursor is then started
      // at minBackfill.
      data.timestampToProcess match {
        case None =>
          data.minBackfill match {
            case None => // Pro-forma backfill, no data really.
              context.parent ! PartialBackfillProcessed(config.instanceId, finished.slice) // Ready for more backfill.
              stay
            case Some(backfill) =>
              //don't lose the finished.end, which will be used for the doSomething forced end below
              self ! CohesiveDoBackfill(finished.end, finished.slice)
              goto(ProcessingBackfill) using CohesiveData(data.entities, data.minBackfill, data.minRT,
                Some(backfill), data.maxTimestamp, data.cancellable)
          }
        case Some(_) =>
          self ! CohesiveDoBackfill(finished.end, finished.slice)
          goto(ProcessingBackfill)
      }

    case Event(BackfillFinished, NoData) =>
      // No data to backfill but need to mark all backfill request as sent instead of pending, so go to AfterBackfill
      // state instead of back to AccumulatingBackfill
      goto(AfterBackfill)

    // The CohesiveDoSomething is queued before the transition, so it is handled in AfterBackfill
    // with the data set below.
    case Event(BackfillFinished, data: CohesiveData) =>
      initEntities(data.entities)
      self ! CohesiveDoSomething(None)

      data.timestampToProcess match {
        case None =>
          // Jump to minRT as no need to backfill. firstTimeSeenRT is ignored by cohesive instances.
          goto(AfterBackfill) using CohesiveData(data.entities, data.minBackfill, data.minRT,
            data.minRT, data.maxTimestamp, data.cancellable)
        case Some(_) =>
          goto(AfterBackfill)
      }
  }

  // Real-time chunks are still buffered between batches; backfill chunks arriving now fall to
  // whenUnhandled and are only logged.
  when(ProcessingBackfill) {
    case Event(ChunkedData(mvData: MultiVariateData), CohesiveData(entities, minBackfill, minRT, timestampToProcess, maxTimestamp, cancellable)) =>
      addMVData(mvData, entities, false, false) match {
        case Some((min, max, newEntities)) =>
          stay using CohesiveData(newEntities, minBackfill, Some(Util.forceMin(min, minRT)),
            timestampToProcess, max.max(maxTimestamp), None)
        case None => stay()
      }

    case Event(finished: PartialBackfillFinished, _) =>
      // This should never happen!
      madLogger.warn(s"${config.instanceId} received $finished (this should not be)")
      context.parent ! PartialBackfillProcessed(config.instanceId, finished.slice) // Ready for more backfill.
      stay

    // Runs one capped doSomething batch per message, letting other queued messages interleave.
    // Example: forcedEnd 600000, resolution 60000, cursor 0 gives eleven steps (0 through 600000
    // inclusive), returns 660000, and the slice is acknowledged.
    case Event(request: CohesiveDoBackfill, data: CohesiveData) =>
      data.timestampToProcess match {
        case Some(timestampToProcess) =>
          val (newTimestampToProcess, toRemove) = doSomething(Some(request.forcedEnd), data, timestampToProcess)

          val newEntities = if (toRemove.isEmpty) data.entities else
            data.entities.filterKeys(k => !toRemove.contains(k))

          val newData = CohesiveData(newEntities, data.minBackfill, data.minRT, Some(newTimestampToProcess),
            data.maxTimestamp, data.cancellable)
          if (newTimestampToProcess >= request.forcedEnd) {
            context.parent ! PartialBackfillProcessed(config.instanceId, request.slice)
            goto(AccumulatingBackfill) using newData
          } else {
            // Not done yet, re-post own request to self for more backfill
            self ! CohesiveDoBackfill(request.forcedEnd, request.slice)
            stay using newData
          }
        // Returns to accumulating without sending PartialBackfillProcessed.
        case None =>
          // Nothing to process, go back
          goto(AccumulatingBackfill) using data
      }
  }

  when(AfterBackfill) {
    // Another instance's backfill waits for every instance to acknowledge each slice. Its data is ignored.
    case Event(finished: PartialBackfillFinished, _) =>
      context.parent ! PartialBackfillProcessed(config.instanceId, finished.slice)
      stay

    // The first data after backfill sets the cursor to its own minimum and schedules only the
    // delayed flush; no immediate CohesiveDoSomething is sent.
    case Event(ChunkedData(mvData: MultiVariateData), NoData) =>
      addMVData(mvData, Map.empty, false, true) match {
        case Some((min, max, newEntities)) =>
          import context.dispatcher
          val newCancellable = context.system.scheduler.scheduleOnce(FLUSH_INTERVAL, self, CohesiveDoSomething(Some(max)))
          stay using CohesiveData(newEntities, None, Some(min), Some(min), max, Some(newCancellable))
        case None => stay()
      }

    // Each accepted chunk cancels the pending flush and schedules a new one at newMax, so a forced
    // flush fires only after FLUSH_INTERVAL with no accepted chunk. The immediate
    // CohesiveDoSomething is handled after the update below and so sees newMax.
    case Event(ChunkedData(mvData: MultiVariateData), CohesiveData(entities, minBackfill, minRT, timestampToProcess, maxTimestamp, cancellable)) =>
      addMVData(mvData, entities, false, true) match {
        case Some((min, max, newEntities)) =>
          val newMax = max.max(maxTimestamp)
          cancellable.foreach(_.cancel())
          import context.dispatcher
          val newCancellable = context.system.scheduler.scheduleOnce(FLUSH_INTERVAL, self, CohesiveDoSomething(Some(newMax)))
          self ! CohesiveDoSomething(None)
          stay using CohesiveData(newEntities, minBackfill, Some(Util.forceMin(min, minRT)),
            timestampToProcess, newMax, Some(newCancellable))
        case None => stay()
      }

    // The cancellable is kept as it is, so handling the flush itself leaves no later flush
    // pending.
    case Event(CohesiveDoSomething(forcedEnd), data: CohesiveData) =>
      data.timestampToProcess match {
        case Some(timestampToProcess) =>
          val (newTimestampToProcess, toRemove) = doSomething(forcedEnd, data, timestampToProcess)
          val newEntities = if (toRemove.isEmpty) data.entities else
            data.entities.filterKeys(k => !toRemove.contains(k))
          val newData = CohesiveData(newEntities, data.minBackfill, data.minRT, Some(newTimestampToProcess),
            data.maxTimestamp, data.cancellable)
          stay using newData
        // With no cursor set, the request is dropped.
        case None =>
          stay
      }
  }

  // Handles messages valid in every state: ChunkFinished reports analysis done but leaves the
  // actor running, and CohesiveConfigChange updates only NAccum. Anything else is logged and
  // dropped, such as CohesiveDoSomething while data is NoData.
  whenUnhandled {
    case Event(ChunkFinished, _) =>
      madLogger.info(s"${config.instanceId} received ChunkFinished in state $stateName, exiting.")
      context.parent ! RTInstanceOutputAnalysisDone(config.instanceId)
      stay

    case Event(newConfig: CohesiveConfigChange, _) =>
      madLogger.log(Util.CHATTY, s"Instance ${config.instanceId} has received a new NAccum change: " +
        s"${newConfig.config.config.alertConfig.Naccum}")
      algorithm.changeNAccum(newConfig.config.config.alertConfig.Naccum)
      stay

    case Event(e, s) =>
      madLogger.warn(s"received unhandled request ${e.getClass.toString} in state $stateName/$s")
      stay
  }

  // Every instance starts by accumulating backfill with no data; Akka FSM requires initialize()
  // after startWith to enter that state.
  startWith(AccumulatingBackfill, NoData)
  initialize()
}
