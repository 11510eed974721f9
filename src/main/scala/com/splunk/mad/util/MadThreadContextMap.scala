package com.splunk.mad.util

import java.lang.management.ManagementFactory
import java.util

import org.apache.logging.log4j.spi.ThreadContextMap

/**
  * Thread context map that ignores all writes and always reports the process id.
  */
class MadThreadContextMap extends ThreadContextMap {
  val PID = "PID"

  // Our RuntimeMXBean is (normally) in the form PID@HOSTNAME
  val rt = ManagementFactory.getRuntimeMXBean
  val pidAndHost = rt.getName

  // Format as pid:<pid> when the name starts with a numeric pid; otherwise keep the name as is.
  val pid: String = try {
    // With no '@', indexOf gives -1 and substring throws, so the name is kept as is. For example,
    // "1234@host" becomes "pid:1234".
    val pidOnly = pidAndHost.substring(0, pidAndHost.indexOf('@'))
    pidOnly.toLong // make sure we have a number
    "pid:" + pidOnly
  } catch {
    case _ : Throwable => pidAndHost // no transform
  }

  /**
   * Any key yields the pid, which matches containsKey always returning true.
   */
  override def get(key: String): String = pid

  override def getCopy(): util.Map[String, String] = {
    val map = new util.HashMap[String, String]
    map.put(PID, pid)
    map
  }

  override def clear(): Unit = { /* no-op */ }

  override def put(key: String, value: String): Unit = { /* no-op */ }

  override def remove(key: String): Unit = { /* no-op */ }

  override def containsKey(key: String): Boolean = true

  override def isEmpty(): Boolean = false

  /**
   * Builds a new map on each call and never returns null.
   */
  override def getImmutableMapOrNull(): util.Map[String, String] = {
    val map = new util.HashMap[String, String]
    map.put(PID, pid)
    map
  }
}
