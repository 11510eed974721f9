package com.splunk.mad.algorithm

import com.splunk.mad.MadTypes.{EntityId, Score, Threshold}
import com.splunk.mad.algorithm.state.AlertState

import scala.collection.mutable

object TrendingAlert {

  // TODO add inertia to lost/new assets without scores
  def alert(score: Score, threshold: Threshold, prevState: AlertState, Naccum: Double): (Boolean, AlertState) = {
    var alert = false
    var accum = prevState.accum

    if(!score.isNaN && !threshold.isNaN) {

      // adjust accumulator
      if (score > threshold) {
        // Scores at or below 0.005 reset the sum even above the threshold.
        if(score > 0.005)
          accum = accum + score
        else
          accum = 0.0
      } else {
        accum = 0.0
      }

      // decide alert
      if(accum > Naccum * threshold) {
        alert = true
      }
    }
    else {
      accum = 0.0
    }

    // maintain state
    val nextState: AlertState = AlertState(accum)

    (alert, nextState)
  }
}

/**
  * CohesiveAlert class keeps the state of all entities
  *   and is capable of adding and removing them at every timebin
  *     while keeping the state of remaining entities untouched
  */
class CohesiveAlert private (state:mutable.Map[EntityId, AlertState]) {

  /**
    * removes state of entities that are not being tracked any longer
    * @param dead set of entities to stop tracking
    */
  def removeEntities(dead: Set[EntityId]): Unit = dead.foreach(state.remove)

  /**
    * keeps the states of entities consistent while adding and removing entities at runtime
    * @param scores - incoming scores that can contain new entities or miss old entities
    * @param threshold - threshold
    * @param Naccum - multiple of the threshold that the accumulated score must exceed to alert
    * @return alert flag per entity, for old and new entities
    */
  def alert(scores: Map[EntityId, Score], threshold: Threshold, Naccum:Double): Map[EntityId, Boolean] = {

    // process all entityIds, old and new
    val allEntityIds = state.keys.toSet.union(scores.keys.toSet)
    allEntityIds.toSeq.map { entityId =>

      // perform alert action
      val (alert, nextState) =
        // An entity missing from scores gets NaN, so its accumulator resets and it cannot alert,
        // but its state stays until removeEntities.
        TrendingAlert.alert(
          scores.getOrElse(entityId, Double.NaN),
          threshold,
          state.getOrElse(entityId, AlertState()),
          Naccum
        )

      // maintain state
      state.update(entityId, nextState)
      entityId -> alert
    }.toMap
  }

}

object CohesiveAlert {

  def apply(): CohesiveAlert = new CohesiveAlert(mutable.Map.empty[EntityId, AlertState])

}
