package com.splunk.mad.util

import akka.actor.SupervisorStrategy.Stop
import akka.actor.{OneForOneStrategy, SupervisorStrategyConfigurator}

/**
  * Supervisor strategy configurator that ensures that if root dies then everything stops.
  */
final class WorldEnder extends SupervisorStrategyConfigurator {
  private val logger = com.typesafe.scalalogging.Logger(org.slf4j.LoggerFactory.getLogger(getClass))

  override def create(): OneForOneStrategy = {
    // Only Exception is matched; other Throwables are escalated instead.
    OneForOneStrategy() {
      // If the root actor dies, we must die also
      case e:Exception =>
        logger.error("The root actor has died, so we're going away now.", e)
        // Exits the JVM with status 13; the Stop below is normally never reached and only
        // satisfies the decider's type.
        System.exit(13)
        Stop
    }
  }
}
