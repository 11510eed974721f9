// Stand-in for the host's Java SDK (package com.splunk): only the members this program calls,
// written from its callers. It talks to splunkd's REST API over plain HTTP(S).
package com.splunk

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.net.{HttpURLConnection, URL, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import javax.net.ssl.{HttpsURLConnection, SSLSocketFactory}

import spray.json._

import scala.collection.JavaConverters._

class ServiceArgs {
  var host: String = "localhost"
  var port: Int = 8089
  var scheme: String = "https"
  var app: String = "-"
  var owner: String = "-"
  var username: String = _
  var password: String = _
  var token: String = _
  def setHost(h: String): Unit = host = h
  def setPort(p: Int): Unit = port = p
  def setScheme(s: String): Unit = scheme = s
  def setApp(a: String): Unit = app = a
  def setOwner(o: String): Unit = owner = o
  def setUsername(u: String): Unit = username = u
  def setPassword(p: String): Unit = password = p
  def setToken(t: String): Unit = token = t
}

object HttpService {
  @volatile private var sslSocketFactory: SSLSocketFactory = _
  def setSSLSocketFactory(factory: SSLSocketFactory): Unit = sslSocketFactory = factory

  /** Opens a connection to path under the service's namespace, with the token as Authorization. */
  private[splunk] def open(args: ServiceArgs, path: String): HttpURLConnection = {
    val url = new URL(s"${args.scheme}://${args.host}:${args.port}/servicesNS/${args.owner}/${args.app}/$path")
    val connection = url.openConnection().asInstanceOf[HttpURLConnection]
    connection match {
      case https: HttpsURLConnection if sslSocketFactory != null => https.setSSLSocketFactory(sslSocketFactory)
      case _ =>
    }
    if (args.token != null) connection.setRequestProperty("Authorization", args.token)
    connection
  }

  private[splunk] def failure(connection: HttpURLConnection): Nothing = {
    val body = Option(connection.getErrorStream).map(s => scala.io.Source.fromInputStream(s, "UTF-8").mkString).getOrElse("")
    throw new RuntimeException(s"HTTP ${connection.getResponseCode} from ${connection.getURL}: $body")
  }
}

class Service private (args: ServiceArgs) {

  /** Conf files by name; get answers null for a conf file that splunkd does not have. */
  def getConfs: EntityCollection[EntityCollection[Entity]] = new EntityCollection[EntityCollection[Entity]] {
    def get(name: String): EntityCollection[Entity] = {
      val connection = HttpService.open(args, s"configs/conf-$name?output_mode=json&count=0")
      if (connection.getResponseCode == HttpURLConnection.HTTP_NOT_FOUND) null
      else if (connection.getResponseCode != HttpURLConnection.HTTP_OK) HttpService.failure(connection)
      else {
        val json = scala.io.Source.fromInputStream(connection.getInputStream, "UTF-8").mkString.parseJson.asJsObject
        val stanzas = json.fields.get("entry").collect { case JsArray(entries) => entries }.getOrElse(Vector.empty).map { entry =>
          val fields = entry.asJsObject.fields
          val content = fields.get("content").map(_.asJsObject.fields).getOrElse(Map.empty).collect {
            case (key, JsString(value)) => key -> value
            case (key, value) => key -> value.toString
          }
          fields("name").asInstanceOf[JsString].value -> new Entity(content)
        }.toMap
        new EntityCollection[Entity] { def get(stanza: String): Entity = stanzas.getOrElse(stanza, null) }
      }
    }
  }

  /** Runs an export search and returns the streamed response body. */
  def export(search: String, exportArgs: JobExportArgs): InputStream = {
    val form = (("search" -> (search: AnyRef)) +: exportArgs.asScala.toSeq).flatMap {
      case (key, values: Array[_]) => values.map(key -> _.toString)
      case (key, value) => Seq(key -> value.toString)
    }.map { case (k, v) => URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val connection = HttpService.open(args, "search/jobs/export")
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    connection.getOutputStream.write(form.getBytes(UTF_8))
    connection.getOutputStream.close()
    if (connection.getResponseCode != HttpURLConnection.HTTP_OK) HttpService.failure(connection)
    connection.getInputStream
  }
}

object Service {
  /**
   * connect only builds the Service here and sends no login request even when a username and
   * password are set, whereas the SDK's Service.connect logs in when the arguments include a
   * username; requests carry nothing but the token, sent as the Authorization header.
   */
  def connect(args: ServiceArgs): Service = new Service(args)
}

trait EntityCollection[T] {
  /** The named member, or null when there is none. */
  def get(name: String): T
}

class Entity(content: Map[String, String]) {
  /** Throws NullPointerException for a key the stanza lacks. */
  def getString(key: String): String = content.getOrElse(key, throw new NullPointerException(s"no key $key"))
}

class JobExportArgs extends java.util.LinkedHashMap[String, AnyRef] {
  def setTimeout(seconds: Int): Unit = put("timeout", Integer.valueOf(seconds))
  def setSearchMode(mode: JobExportArgs.SearchMode): Unit = put("search_mode", mode.value)
  def setOutputMode(mode: JobExportArgs.OutputMode): Unit = put("output_mode", mode.value)
  def setTimeFormat(format: String): Unit = put("time_format", format)
  def setEarliestTime(time: String): Unit = put("earliest_time", time)
  def setLatestTime(time: String): Unit = put("latest_time", time)
}

object JobExportArgs {
  class OutputMode(val value: String)
  object OutputMode { val JSON = new OutputMode("json") }
  class SearchMode(val value: String)
  object SearchMode { val NORMAL = new SearchMode("normal") }
}

/** One result: its fields by name. */
class Event extends java.util.HashMap[String, String]

class SearchResults(preview: Boolean, events: Seq[Event]) extends java.lang.Iterable[Event] {
  def isPreview: Boolean = preview
  def iterator(): java.util.Iterator[Event] = events.iterator.asJava
}

/**
 * Reads the JSON lines of an export, {"preview":false,"result":{...}}; consecutive lines with the
 * same preview flag form one SearchResults.
 */
class MultiResultsReaderJson(stream: InputStream) extends java.lang.Iterable[SearchResults] {
  private val lines = new BufferedReader(new InputStreamReader(stream, UTF_8))

  private def parse(line: String): Option[(Boolean, Event)] = line.trim match {
    case "" => None
    case text =>
      val fields = text.parseJson.asJsObject.fields
      fields.get("result").map { result =>
        val event = new Event
        result.asJsObject.fields.foreach {
          case (key, JsString(value)) => event.put(key, value)
          case (key, value) => event.put(key, value.toString)
        }
        (fields.get("preview").contains(JsTrue), event)
      }
  }

  def iterator(): java.util.Iterator[SearchResults] = {
    val parsed = Iterator.continually(lines.readLine()).takeWhile(_ != null).flatMap(parse).buffered
    new Iterator[SearchResults] {
      def hasNext: Boolean = parsed.hasNext
      def next(): SearchResults = {
        val preview = parsed.head._1
        val events = Iterator.continually(parsed).takeWhile(p => p.hasNext && p.head._1 == preview).map(_.next()._2).toVector
        new SearchResults(preview, events)
      }
    }.asJava
  }

  def close(): Unit = lines.close()
}
