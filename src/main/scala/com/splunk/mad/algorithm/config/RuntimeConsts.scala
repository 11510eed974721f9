/*
 * Holds process-wide constants: a window label and the running JVM's Java version, parsed once and
 * logged by preflightCheck.
 */
package com.splunk.mad.algorithm.config

import com.splunk.mad.util.Util
import com.typesafe.scalalogging.Logger
import org.slf4j.LoggerFactory

object RuntimeConsts {
  val currentWindowIx = "current"
  private val logger = Logger(LoggerFactory.getLogger(getClass))

  /**
   * Computed on first access to the object; sys.props throws NoSuchElementException if
   * java.version is absent.
   */
  val JAVA_VERSION: (Int, Int) = Util.getJavaVersion(sys.props("java.version"))

  def preflightCheck(): Unit = {
    // For example, a parsed pair (11, 0) logs "JAVA VERSION: 11.0".
    logger.info("JAVA VERSION: %s.%s".format(JAVA_VERSION._1, JAVA_VERSION._2))
  }
}
