/*
 * Polls the context service for every instance configuration and forwards non-empty results to the
 * parent as a ConfigChange. A one-shot timer started at construction sends CheckConfig to itself,
 * and each handling re-arms it, so polling repeats every duration. A failed lookup throws
 * RecoverableActorError, leaving recovery to the supervisor.
 */
package com.splunk.mad

import java.util.UUID

import akka.actor.{ Actor, ActorLogging, ActorRef }
import com.codahale.metrics.MetricRegistry
import com.splunk.mad.config.{ ContextService, InstanceConfig }
import com.splunk.mad.util.{ ActorProfiler, AkkaUtils }
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory
import scalaz.{ -\/, \/- }

import scala.concurrent.ExecutionContextExecutor
import scala.concurrent.duration.FiniteDuration

class KVStoreManager(parent: ActorRef,
                     duration: FiniteDuration,
                     contextService: ContextService)(implicit val metrics: MetricRegistry)
    extends Actor with ActorProfiler with ActorLogging {

  implicit private val logger: Logger = Logger(LoggerFactory.getLogger(getClass))

  implicit val executionContext: ExecutionContextExecutor = context.dispatcher

  context.system.scheduler.scheduleOnce(duration, self, CheckConfig)

  object CheckConfig

  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    super.preRestart(reason, message)
    AkkaUtils.screamRealLoud(context, logger, reason, message)
  }

  override def receive: Receive =  {
    case CheckConfig =>
      // Re-armed before the lookup so the next poll is already queued even if this one throws.
      context.system.scheduler.scheduleOnce(duration, self, CheckConfig)
      contextService.getInstances(None) match {
        case -\/(error) =>
          throw new RecoverableActorError(error)
        case \/-(instances) =>
          // An empty result sends nothing, so the parent only receives non-empty instance maps.
          if (instances.nonEmpty) {
            parent ! ConfigChange(instances)
          }
      }
  }

}

case class ConfigChange(instances: Map[UUID, InstanceConfig])
