package com.splunk.mad.util

import akka.actor.Actor
import com.codahale.metrics.MetricRegistry

/**
 * Provides fine-grained instrumentation of an actor.
 */
trait ActorProfiler {
  this: Actor =>

  /**
   * Metrics registry in which the per-message timers are registered.
   */
  def metrics: MetricRegistry

  /**
   * cache of timers -- the map is populated lazily, one timer per (prefixed) message name
   */
  private var timersByMessageClass = Map[String, com.codahale.metrics.Timer]()

  /**
   * Class of the concrete actor, used to name the timers.
   */
  private val actorClass = getClass

  /**
   * if non-empty, adds a prefix to all metrics that can be used to control the grouping of actor metrics.
   * this can be useful to for example distinguish between different configurations ('a-settings' => 'xyz', 'b-setings' => 'abc')
   * or by purpose (data-export, logic etc)
   * if left empty, metrics are not prefixed
   */
  protected def metricsPrefix: Option[String] = None

  /**
   * Overrides Actor.aroundReceive in order to insert a Metrics Timer around the synchronous inner receive logic.
   */
  override def aroundReceive(receive: Receive,
                             msg: Any): Unit = {
    if (receive.isDefinedAt(msg)) {
      // All symbols share one class, so they are told apart by their name instead.
      val messageClassName = msg match {
        case sym: Symbol => "sym-" + sym.name
        case obj => "msg-" + obj.getClass.getSimpleName
      }

      // With prefix "export" and a message of class Foo, this gives "export.msg-Foo"; the registry
      // name then puts the actor class in front.
      val prefixedName = metricsPrefix.map(_ + ".").getOrElse("") + messageClassName
      // Updating the map without locking relies on the actor handling one message at a time.
      val timer = timersByMessageClass.getOrElse(prefixedName, {
        val newTimer = metrics.timer(MetricRegistry.name(actorClass, prefixedName))
        timersByMessageClass = timersByMessageClass + (prefixedName -> newTimer)
        newTimer
      })

      val timingContext = timer.time()

      // Stopping in finally records the time even when receive throws.
      try {
        receive(msg)
      } finally {
        timingContext.stop()
      }
    } else {
      unhandled(msg)
    }
  }
}
