/*
 * Turns a positive count followed by a unit word, such as "4d" or "250ms", into a FiniteDuration,
 * and throws a RuntimeException for any other text.
 */
package com.splunk.mad.config

import scala.concurrent.duration.FiniteDuration

object DurationUtils {

  def fromString(s: String): FiniteDuration = {
    import java.util.concurrent.TimeUnit

    // The match must cover the whole string, so surrounding spaces fail, and the count must start
    // with 1 to 9, so "0s" and "05s" are rejected.
    val pattern = """([1-9][0-9]*)\s*(s|sec|secs|second|seconds|m|min|mins|minute|minutes|h|hr|hrs|hour|hours|d|day|days|ms|cs|ds)""".r
    s match {
      case pattern(howMany, regUnit) =>
        val (value, unit) = regUnit match {
          case "d" | "day" | "days" => (howMany.toLong, TimeUnit.DAYS)
          case "h" | "hr" | "hrs" | "hour" | "hours" => (howMany.toLong, TimeUnit.HOURS)
          case "m" | "min" | "mins" | "minute" | "minutes" => (howMany.toLong, TimeUnit.MINUTES)
          case "s" | "sec" | "secs" | "second" | "seconds" => (howMany.toLong, TimeUnit.SECONDS)
          case "ms" => (howMany.toLong, TimeUnit.MILLISECONDS)
          // The cs and ds units become milliseconds, so "3cs" gives 30 ms and "2ds" gives 200 ms.
          case "cs" => (howMany.toLong * 10, TimeUnit.MILLISECONDS)
          case "ds" => (howMany.toLong * 100, TimeUnit.MILLISECONDS)
        }
        FiniteDuration(value, unit)
      case _ => throw new RuntimeException(s"'$s' is not a valid duration (use something like 4d or 5s)")
    }
  }

}
