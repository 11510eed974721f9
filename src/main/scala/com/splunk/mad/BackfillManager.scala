package com.splunk.mad

import akka.actor.FSM
import com.codahale.metrics.MetricRegistry
import com.splunk.mad.config.BackfillPredicate
import com.splunk.mad.util.{ AkkaUtils, MActor }
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

import scala.concurrent.duration.FiniteDuration

/**
 * Supplies the [[BackfillManager]] with a dispatcher to dispatch backfill data.
 */
case class GetHistoricalData(dispatcher: MessageDispatcher, backfillInfo: BackfillInfo, now: Long)

/** Bundles a set of variables related to backfill.
 * Used internally by the [[BackfillManager]].
 */
case class BackfillInfo(query: String, backfillPredicates: Seq[Set[BackfillPredicate]], trainingPeriod: FiniteDuration, requiredFields: Set[String])

case class Proceed(dispatcher: MessageDispatcher)

case object Reset

/** [[BackfillManager]] states
 *
 */
sealed trait BMState
case object BMWaiting extends BMState
case object BMInProgress extends BMState
case object BMDone extends BMState

sealed trait BMData
case object BMNoData extends BMData
case class BMSlice(backfillInfo: BackfillInfo, now: Long, slice: Int) extends BMData

/** Actor that sequences the backfill, one slice of the training period at a time.
 *
 * Broadcasts [[BackfillFinished]] when done.
 *
 * @param backfiller an object that backfills data for a given time range.
 */
class BackfillManager(backfiller: Backfiller)(implicit val metrics: MetricRegistry)
    extends MActor with FSM[BMState, BMData] {

  implicit private val logger = Logger(LoggerFactory.getLogger(getClass))

  // Do 7 batches of backfill.
  val SLICES: Int = 7

  import AkkaUtils.screamRealLoud
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    super.preRestart(reason, message)
    screamRealLoud(context, logger, reason, message)
  }

  startWith(BMWaiting, BMNoData)

  when(BMWaiting) {
    case Event(GetHistoricalData(dispatcher, backfillInfo, now), _) =>
      self ! Proceed(dispatcher)
      // Slices are 1-based, running 1 to SLICES.
      goto(BMInProgress) using BMSlice(backfillInfo, now, 1) // First backfill is #1
    case Event(Reset, _) =>
      // Already waiting for the next backfill, as after a config change that needed none.
      stay()
  }

  when(BMInProgress) {
    case Event(Proceed(dispatcher), BMSlice(backfillInfo, now, slice)) =>
      val minTime = now - backfillInfo.trainingPeriod.toMillis
      // Multiplying before dividing makes each slice end exactly where the next starts and the
      // last slice end at now. For a 7-day period (604800000 ms), slice 1 covers minTime to
      // minTime + 86400000.
      val start: Long = minTime + ((slice - 1) * backfillInfo.trainingPeriod.toMillis) / SLICES // scalastyle:ignore magic.number
      val end: Long = minTime + (slice * backfillInfo.trainingPeriod.toMillis) / SLICES // scalastyle:ignore magic.number
      try {
        backfiller.backfill(backfillInfo, start, end) { v =>
          val (map, _) = dispatcher.groupMessages(v)
          dispatcher.dispatch(map)(BackfillData)
        }
      } finally {
        // Broadcast in finally so listeners see the slice reported even when the backfill throws.
        dispatcher.broadcast(PartialBackfillFinished(start, end, slice))
      }
      // Only the first Proceed is self-sent; each later slice waits for a Proceed from outside.
      if (slice < (SLICES)) {
        stay() using (BMSlice(backfillInfo, now, slice + 1))
      } else {
        // BackfillFinished is not sent here; it goes out on the next Proceed received in BMDone.
        goto(BMDone) using BMNoData
      }
  }

  when(BMDone) {
    case Event(Proceed(dispatcher), _) =>
      dispatcher.broadcast(BackfillFinished)
      stay()
    case Event(Reset, _) =>
      goto(BMWaiting)
  }

  whenUnhandled {
    case Event(e, s) =>
      madLogger.warn(s"received unhandled request ${e.getClass.toString} in state $stateName/$s")
      // Any message not matched for the current state fails the actor rather than being dropped.
      throw FatalActorError("Aborting, BackfillManager is in an inconsistent state.")
  }

  initialize()

}

object BackfillManager {

  /**
   * Build a Splunk query to be used in the backfill.
   *
   * The predicates are appended to the query, and the search list is reversed.
   *
   * @param query The base query
   * @param args Predicate sets; each set is AND-ed, the sets are OR-ed.
   * @param requiredFields currently unused
   * @return A string of the form search $query [| search] pred1 [OR pred2] ... | reverse
   */
  def getSearchSPL(query: String, args: Seq[Set[BackfillPredicate]], requiredFields: Set[String]): String = {

    val baseQuery = if (args.nonEmpty) { //note the requiredFields are currently not used
      val makeExpression = (args flatMap { arg =>
        val argSet = arg.map(_.renderPredicate)
        // Empty predicate sets yield None and add nothing to the OR list.
        if (argSet.size > 1) Some(argSet.mkString("(", " AND ", ")"))
        else if (argSet.size == 1) Some(argSet.head) else None
      }).mkString(" OR ")

      // If every set was empty, the query is left unchanged; after a pipe the predicates need
      // their own search command.
      if (makeExpression.isEmpty) query
      else if (query.contains("|")) s"$query | search $makeExpression"
      else s"$query $makeExpression"
    } else query

    "search %s | reverse".format(baseQuery)

  }

}
