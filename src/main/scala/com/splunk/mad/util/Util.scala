package com.splunk.mad.util

import com.splunk.mad._
import org.apache.logging.log4j.Level
import scalaz.{Monoid, \/}

import Ordered._

object Util {

  /** Adds withFilter to scalaz disjunctions, so they can be pattern-matched in for comprehensions. */
  class NoWarningDisjunction[T](disjunction: String \/ (Map[String, String], Map[String, String])) {
    /**
     * A value that fails p becomes a left built from scalaz's string monoid, and M is never used.
     */
    def withFilter[AA >: String](p: ((Map[String, String], Map[String, String])) => Boolean)(implicit M: Monoid[AA]): (AA \/ (Map[String, String], Map[String, String])) = disjunction.filter(p)(scalaz.std.string.stringInstance)
  }
  implicit def dToFD[T](disjunction: String \/ (Map[String, String], Map[String, String])): NoWarningDisjunction[T] = {
     new NoWarningDisjunction[T](disjunction)
  }

  /**
    * Custom log4j2 logging level that is even more verbose than DEBUG.
    */
  val CHATTY: Level = Level.forName("CHATTY", 550)

  /** Quantize a timestamp.
    */
  def timeSnap(timestamp: MadTypes.Timestamp, resolution: Long): Long =  timestamp - (timestamp % resolution)

  /**
    * Return Some minimum value of a comparable type. Returns actual minimum of the available parameters.
    * @tparam T the comparable type for which a minimum is desired
    */
  def forceMin[T: Ordering](left: T, right: Option[T]): T = right match {
    // On a tie, right is returned.
    case Some(r) => if (left < r) left else r
    case None => left
  }

  /**
    * Return Some maximum value of a comparable type. Returns actual maximum of the available parameters.
    * @tparam T the comparable type for which a maximum is desired
    */
  def forceMax[T: Ordering](left: T, right: Option[T]): T = right match {
    case Some(r) => if (left > r) left else r
    case None => left
  }

  /**
    * Return Some minimum value of a comparable type. Lowest Some if available, otherwise None.
    * @tparam T the comparable type for which a minimum is desired
    */
  def forceMin[T: Ordering](left: Option[T], right: Option[T]): Option[T] = left match {
    // Two Nones give None, and a single Some is returned unchanged.
    case Some(l) => Some(forceMin(l, right))
    case None => right
  }

  /**
    * Return Some maximum value of a comparable type. Highest Some if available, otherwise None.
    * @tparam T the comparable type for which a maximum is desired
    */
  def forceMax[T: Ordering](left: Option[T], right: Option[T]): Option[T] = left match {
    case Some(l) => Some(forceMax(l, right))
    case None => right
  }

  /**
    * Return major and minor java version for the currently running JVM. All Java versions
    * prior to 1.6 return not supported
    * @param versionStr Java version string system property
    */
  def getJavaVersion(versionStr: String): (Int, Int) = {
    // "1.8.0_292" gives (1, 8) and "11.0.2" gives (11, 0). A version with no dot, such as "17",
    // gives (17, 0).
    val regExVer = """([1-9][0-9]*)(?:\.([0-9]+))?.*""".r
    versionStr match {
      case regExVer(javaMajorVer, javaMinorVer) =>
        val (majorVer, minorVer) = (javaMajorVer.toInt, Option(javaMinorVer).fold(0)(_.toInt))
        // Only the 1.x scheme is checked, so any major version of 2 or more passes.
        if (majorVer == 1 && minorVer < 6) {
          throw new RuntimeException(f"Unsupported java version: $versionStr%s")
        }
        (majorVer, minorVer)
      case _ =>
        throw new RuntimeException(f"Unsupported java version: $versionStr%s")
    }
  }

    implicit class DecoratedMap[A, B](val actual: Map[A, B]) {
        // both filterKeys and mapValues return a lazy, unserializable map; these return plain maps
        def filterKeysSafe(f: A => Boolean): Map[A, B] = actual.filter { case (a, _) => f(a) }
        def mapValuesSafe[C](f: B => C): Map[A, C] = actual.map { case (a, b) => a -> f(b) }

    }

}
