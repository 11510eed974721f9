package com.splunk.mad.util

import com.splunk.mad.util.Util._
import org.apache.logging.log4j.{Logger, LogManager}

/**
 * Utility class that helps coordinate the state of several participant components.
 *
 * @param participants initial set of participant keys
 * @tparam T key type
 */
final class Barrier[T](participants: Set[T]) {

  /** `log` - Logger */
  val log: Logger = LogManager.getLogger(this.getClass)

  /** `participantsMap` - Initialize all keys to `false` */
  private var participantsMap: Map[T, Boolean] = participants.map(_ -> false).toMap

  /**
   * - Converts `this` to `String`
   * @return String
   */
  override def toString =
    s"Barrier: ${participantsMap.toString}"

  /**
   * - Remove `keys` from `participantsMap`
   *
   * @param keys Set[T]
   */
  def removeKeys(keys: Set[T]) = keys.foreach(key => {
    // Unknown keys are only warned about, never an error.
    if (participantsMap.contains(key)) participantsMap -= key
    else log.warn(s"Barrier does not contain $key (removeKeys)")
  })

  /**
   * - Add `keys` to `participantsMap`
   *
   * @param keys Set[T]
   */
  def addKeys(keys: Set[T]) = keys.foreach(key => participantsMap += (key -> false))

  /**
   * - Reset `participantsMap` values to `false`
   */
  def reset = participantsMap = participantsMap.mapValuesSafe(_ => false)

  /**
   * - Return the status for some `key`
   * @param key T
   * @return Boolean
   */
  def status(key: T): Boolean = participantsMap.get(key) match {
    // An unknown key reads as not ready instead of failing.
    case None =>
      log.warn(s"Barrier does not contain $key (status)")
      false
    case Some(v) => v
  }

  /**
   * - Set the `key` value of `participantsMap` to `true`
   * @param key T
   */
  def ready(key: T) =
    // An unknown key is never added by marking it ready; it must come through addKeys first.
    if (participantsMap.contains(key)) {
      participantsMap += (key -> true)
    } else {
      log.warn(s"Barrier does not contain $key (ready)")
    }

  /**
   * - True if all values in the `participantsMap` are `true`
   * @return Boolean
   */
  def pass: Boolean = participantsMap.values.forall(_ == true)

  /**
   * - True if the `participantsMap.isEmpty`
   * @return Boolean
   */
  def empty: Boolean = participantsMap.isEmpty
}
