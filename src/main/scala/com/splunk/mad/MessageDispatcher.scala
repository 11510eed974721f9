package com.splunk.mad

/**
  * A little type wrapper around instances and selectors
  */

import java.util.UUID

import akka.actor.ActorRef

import com.splunk.mad.util.Barrier
import com.splunk.mad.util.Util._
import com.splunk.mad.config.{InstanceConfig, MetricSelector}

import com.typesafe.scalalogging.Logger

import org.slf4j.LoggerFactory

case class MessageDispatcher(instances : Map[UUID,(ActorRef,InstanceConfig)],
                             selectors : Seq[(MetricSelector, UUID)],
                             backfillInfo: Option[BackfillInfo]) {

  val log = Logger(LoggerFactory.getLogger("MessageDispatcher"))

  val partialBackfillDone = new Barrier[UUID](instances.keySet)

  /**
    *  This takes a map of message data indexed by UUID ready to be sent to all the
    *  instances via the msg function and does the actual message submission.
    */
  def dispatch[T,U](data : Map[UUID, MetricData])
                (msg: (MetricData) => T ) : Unit = {
    broadcast(
      data.map { case (uuid, metricData) => uuid -> msg(metricData) }
    )
  }

  private def broadcast[X](msgFromUUID : Map[UUID, X]) : Unit = {
    // Every instance must have an entry in msgFromUUID, because Map apply throws
    // NoSuchElementException for a missing key.
    instances.foreach { case (instanceId,(instance, _)) => instance ! msgFromUUID(instanceId) }
  }

  def broadcast[X](finished: Finished) : Unit =
    instances.foreach { case (_,(instance, _)) => instance ! finished }

  def groupMessages(csv:Vector[java.util.Map[String, String]]) :
       (Map[UUID, MetricData], Option[Long]) = {

    var firstTimestamp : Option[Long] = None

        // tmp map to store the list of messages for each instance
        val messagesByInstanceId : Map[UUID, MetricSelector#MetricDataTmp] = (
          for {
            (selector, instanceId) <- selectors
          } yield  (instanceId -> selector.newq)
            ).toMap

        // fill up the lists of messages
        for ( record <- csv) {
          val time   : String    = record.get("_time")

          val mts : Option[Long] =
            // A null _time yields None, so the record is dropped without logging.
            Option(time) flatMap { time =>
              try {
                // _time holds epoch seconds with a fraction and is truncated to millis, so "12.5"
                // becomes 12500.
                val t : Long = (time.toDouble * 1000).toLong
                // The first parsed value always wins because the fallback is t+1, and after that
                // only a smaller value replaces it. For example, None then 5000 gives Some(5000),
                // and a later 4000 replaces it.
                if (t < firstTimestamp.getOrElse(t+1))
                  firstTimestamp = Some(t)
                Some(t)
              } catch {
                case (nfe : NumberFormatException) =>
                  log.error("Bad timestamp '{}' in record; skipping: {}", time, record.toString)
                  None
              }
            }

          mts foreach { time =>
            for {
             ( selector, instanceId) <- selectors
            } {
              if (selector.accept(record))
                // One record can land in several queues when several selectors accept it.
                // Selectors that share an instance id fill a single queue, because toMap keeps one
                // entry per id.
                messagesByInstanceId(instanceId).add(time,record)
            }
          }
        }
        (messagesByInstanceId.mapValuesSafe(_.toDataMsg), firstTimestamp)
  }
}
