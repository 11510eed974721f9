/*
 * Builds spray-json formats that carry a value as a JSON string through a pair of parse and print
 * functions, supplies implicit UUID, FiniteDuration and URL formats made that way, and wraps a
 * JsObject field lookup in Try.
 */
package com.splunk.mad.util

import java.net.URL
import java.util.UUID

import com.splunk.mad.config.DurationUtils
import spray.json.{JsObject, JsString, JsValue, JsonFormat, deserializationError}

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success, Try}

object JsonUtil {
  def jsonStringFormat[T](x: String => T, y : T => String) = new JsonFormat[T]() {
    def read(json: JsValue) = { json match {
      case JsString(s) => x(s)
      case _ => deserializationError("Can't decode string format")
      }
    }
    def write(obj: T) = { JsString(y(obj)) }
  }

  implicit val uuidF: JsonFormat[UUID] = jsonStringFormat(UUID.fromString, _.toString)
  /**
   * Durations are written in whole milliseconds, so 1.5 seconds becomes "1500ms" and any
   * sub-millisecond part is dropped.
   */
  implicit val durationF: JsonFormat[FiniteDuration] =  jsonStringFormat(DurationUtils.fromString, fd => { fd.toMillis.toString + "ms"})
  implicit val urlF: JsonFormat[URL] = jsonStringFormat(new URL(_), _.toString)

  def getJsObjectField(jsObj: JsObject, name: String): Try[JsValue] = {
    jsObj.getFields(name).headOption match {
      case Some(f) => Success(f)
      case None => Failure(new RuntimeException(f"no field named '$name%s' found in the JsObject"))
    }
  }

}
