package com.splunk.mad.util

import akka.actor.Actor
import org.apache.logging.log4j.LogManager

/**
 * Common functionality mixed into mad actors.
 */
trait MActor extends Actor {
  /**
   * Logger for this actor
   */
  val madLogger = LogManager.getLogger(getClass)

  /**
   * Matches every message, so it must come last in a handler chain.
   */
  protected def unknownHandler(mode: String): Receive = {
    case msg => madLogger.error(s"Received unknown message $msg while in $mode mode")
  }
}
