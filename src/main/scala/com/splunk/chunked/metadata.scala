/*
 * Holds the metadata records of a chunked exchange: inputs are a getinfo record carrying search
 * details or an execute record with a finished flag, and outputs carry an optional error and
 * optional inspector messages tagged by level. SearchInfo turns its fields into a SplunkInfo and
 * reports bad input as a left message instead of throwing.
 */
package com.splunk.chunked

import java.net.URI

import com.splunk.mad.config.{SplunkSessionToken, SplunkInfo}

import scalaz.\/
import scalaz.syntax.either._

sealed trait InspectorLevel {
  def name: String
}

object InspectorLevel {

  object ERROR extends InspectorLevel {
    val name = "ERROR"
  }

  object WARN extends InspectorLevel {
    val name = "WARN"
  }

  object INFO extends InspectorLevel {
    val name = "INFO"
  }

  object DEBUG extends InspectorLevel {
    val name = "DEBUG"
  }

  /**
   * Matching is exact and case-sensitive, so "WARN" yields WARN while "warn" or an empty string
   * throws.
   */
  def valueOf(s: String): InspectorLevel = s match {
    case ERROR.name => ERROR
    case WARN.name  => WARN
    case INFO.name  => INFO
    case DEBUG.name => DEBUG
    case _          => throw new RuntimeException(f"unsupported inspector level: $s")
  }
}

/**
 * Message order is kept, and update appends the argument's messages after this one's.
 */
case class Inspector(messages: Seq[(InspectorLevel, String)]) {

  // Creates a new inspector by adding new messages.
  def update(newInspector: Inspector): Inspector = this.copy(messages = this.messages ++ newInspector.messages)
}

case class SearchInfo(splunkd_uri: String,
                      session_key: String,
                      args: List[String],
                      owner: String,
                      sid: String) {
  /**
   * Any exception raised while building the URI or SplunkInfo becomes a left naming the URI, so
   * callers never see it thrown.
   */
  def toSplunkInfo(appName: String): String \/ SplunkInfo = {
    try {
      (new SplunkInfo(new URI(splunkd_uri),
        new SplunkSessionToken(owner, session_key),
        appName)
        ).right
    } catch {
      case e: Exception => s"[$splunkd_uri] is not a valid splunk URI".left
    }
  }
}

// Input metadata
sealed trait ChunkedMetadataIn
case class ChunkedGetInfoIn(preview: Boolean, searchinfo: SearchInfo) extends ChunkedMetadataIn
case class ChunkedExecuteIn(finished: Boolean) extends ChunkedMetadataIn

// Output metadata
case class ChunkedExecuteOut(finished: Boolean, error: Option[String] = None, inspector: Option[Inspector] = None)
/**
 * The field is backquoted because type is a Scala keyword.
 */
case class ChunkedGetInfoOut(`type`: String, required_fields: Option[Set[String]] = None, error: Option[String] = None, inspector: Option[Inspector] = None)
