/*
 * Logs an actor restart as a banner: rule lines around the actor path, the message and the reason,
 * with the throwable attached to the reason line. Two overloads adapt scala-logging and Akka
 * loggers to one shared helper.
 */
package com.splunk.mad.util

import akka.actor.ActorContext
import akka.event.LoggingAdapter
import com.typesafe.scalalogging.Logger

object AkkaUtils {
  private def logIt(context: ActorContext, logString: String => Unit,
                    logThrow: (Throwable, String) => Unit, reason: Throwable, message: Option[Any]) = {

    val msg1 = "Restarting %s!".format(context.self.path)
    val msg2 = "Message: %s".format(message)
    val msg3 = "Reason: %s".format(reason)
    // For example, a 20-character path line and shorter others give a rule of 20 "=" characters.
    val line = "=" * (Math.max(Math.max(msg1.length, msg2.length), msg3.length))
    logString(line)
    logString(msg1)
    logString(msg2)
    logThrow(reason, msg3)
    logString(line)
  }

  def screamRealLoud(context: ActorContext, log: Logger, reasons: Throwable, message: Option[Any]) = {
    // scala-logging takes (message, throwable), so the arguments are swapped here to match the
    // helper.
    logIt(context, log.error(_: String), (t: Throwable, s: String) => log.error(s, t), reasons, message)
  }

  def screamRealLoud(context: ActorContext, log: LoggingAdapter, reasons: Throwable, message: Option[Any]) = {
    logIt(context, log.error(_: String), log.error(_: Throwable, _: String), reasons, message)
  }
}
