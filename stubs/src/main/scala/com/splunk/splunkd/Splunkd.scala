// Stand-in for splunkd, the host program that starts the mad command. It is not splunkd: it serves
// only the REST calls the command makes (mad.conf, the KV store contexts, export searches, alert
// receivers) and plays the search pipeline's part over the chunked protocol.
package com.splunk.splunkd

import java.io._
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.csv.{CSVFormat, CSVPrinter}
import spray.json._

import scala.collection.JavaConverters._

/** What the search gave back: the rows as one table, the errors and the inspector messages. */
case class SearchOutput(header: Seq[String], rows: Seq[Map[String, String]], errors: Seq[String], messages: Seq[String])

/**
 * Serves, on 127.0.0.1, the stanzas of a .conf file, the KV store contexts of a folder
 * (`<name>.json` and `<name>.instances.json`, read on every request) and export searches over
 * the events of a CSV file (the index). Other POSTs are alert receivers: printed and kept.
 */
class SplunkdServer(conf: File, kvstore: Option[File], index: Seq[Map[String, String]]) {
  val sessionKey: String = UUID.randomUUID().toString
  val posts = new ConcurrentLinkedQueue[String]()

  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
  server.createContext("/", (exchange: HttpExchange) => try handle(exchange) finally exchange.close())
  server.start()

  def uri: String = s"http://127.0.0.1:${server.getAddress.getPort}"
  def stop(): Unit = server.stop(0)

  private def reply(exchange: HttpExchange, status: Int, body: String): Unit = {
    val bytes = body.getBytes(UTF_8)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
  }

  private def message(text: String) = JsObject("message" -> JsArray(JsObject("text" -> JsString(text)))).compactPrint

  private def handle(exchange: HttpExchange): Unit = {
    val path = exchange.getRequestURI.getPath.split("/").filter(_.nonEmpty).toList
    // Only the "Splunk <session key>" Authorization header is accepted here, whereas splunkd also
    // takes other credentials such as basic authentication.
    if (exchange.getRequestHeaders.getFirst("Authorization") != s"Splunk $sessionKey")
      reply(exchange, 401, message("call not properly authenticated"))
    else (exchange.getRequestMethod, path) match {
      // The owner and app segments of the servicesNS path are ignored. The reply is always JSON
      // with only a name and content per entry. Splunkd instead scopes the lookup by namespace and
      // answers in XML unless output_mode=json is asked for.
      case ("GET", "servicesNS" :: _ :: _ :: "configs" :: confName :: Nil) =>
        if (confName == "conf-mad" && conf.isFile) reply(exchange, 200, confJson(Splunkd.readConf(conf)))
        else reply(exchange, 404, message(s"$confName not found"))
      case ("GET", "servicesNS" :: _ :: _ :: "metric_ad" :: "contexts" :: name :: rest) =>
        val file = kvstore.map(new File(_, name + rest.map("." + _).mkString + ".json"))
        if (kvstore.exists(new File(_, s"$name.json").isFile) && file.exists(_.isFile)) reply(exchange, 200, Splunkd.read(file.get))
        else reply(exchange, 404, message(s"Could not find object id=$name"))
      // The search string sent with the request is ignored. This stub only filters the CSV index
      // by earliest_time and latest_time, which are epoch seconds with the upper bound excluded,
      // and keeps just the f fields. Splunkd would run the search itself.
      case ("POST", "servicesNS" :: _ :: _ :: "search" :: "jobs" :: "export" :: Nil) =>
        reply(exchange, 200, export(form(exchange)))
      // Any other POST, to any path, gets 200 with an empty body, and its event form value is
      // printed and kept in posts. Splunkd answers 404 for endpoints it does not have.
      case ("POST", _) =>
        val event = form(exchange).collect { case ("event", v) => v }.mkString
        val post = s"POST ${exchange.getRequestURI.getPath} $event"
        System.err.println(post)
        posts.add(post)
        reply(exchange, 200, "")
      case _ => reply(exchange, 404, message("not found"))
    }
  }

  private def form(exchange: HttpExchange): Seq[(String, String)] =
    new String(Splunkd.readAll(exchange.getRequestBody), UTF_8).split("&").toSeq.filter(_.nonEmpty).map { pair =>
      val Array(k, v) = (pair + "=").split("=", -1).take(2)
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }

  private def confJson(stanzas: Seq[(String, Map[String, String])]): String =
    JsObject("entry" -> JsArray(stanzas.map { case (name, content) =>
      JsObject("name" -> JsString(name), "content" -> JsObject(content.mapValues(JsString(_)).toMap))
    }.toVector)).compactPrint

  /** The index's events with earliest_time <= _time < latest_time, oldest first, as JSON lines. */
  private def export(args: Seq[(String, String)]): String = {
    val arg = args.toMap
    val earliest = arg.get("earliest_time").map(_.toDouble).getOrElse(Double.MinValue)
    val latest = arg.get("latest_time").map(_.toDouble).getOrElse(Double.MaxValue)
    val fields = args.collect { case ("f", f) => f }.toSet
    index.filter { e => val t = e("_time").toDouble; earliest <= t && t < latest }
      .sortBy(_("_time").toDouble)
      .map { e =>
        val kept = if (fields.isEmpty) e else e.filterKeys(fields.contains).toMap
        JsObject("preview" -> JsFalse, "result" -> JsObject(kept.mapValues(JsString(_)).toMap)).compactPrint + "\n"
      }.mkString
  }
}

object Splunkd {

  def readAll(in: InputStream): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val buffer = new Array[Byte](8192)
    Iterator.continually(in.read(buffer)).takeWhile(_ != -1).foreach(out.write(buffer, 0, _))
    out.toByteArray
  }

  def read(file: File): String = new String(java.nio.file.Files.readAllBytes(file.toPath), UTF_8)

  /** The stanzas of a .conf file, in order: `[name]` lines, then `key = value` lines. */
  def readConf(file: File): Seq[(String, Map[String, String])] = {
    val Stanza = """\s*\[(.*)\]\s*""".r
    val Pair = """\s*([^=#;]+?)\s*=\s*(.*?)\s*""".r
    read(file).split("\n").foldLeft(Vector.empty[(String, Map[String, String])]) {
      case (acc, Stanza(name)) => acc :+ (name -> Map.empty[String, String])
      case (acc :+ ((name, content)), Pair(k, v)) => acc :+ (name -> (content + (k -> v)))
      case (acc, _) => acc
    }
  }

  def readCsv(text: String): (Seq[String], Seq[Map[String, String]]) = {
    val parser = CSVFormat.EXCEL.builder().setHeader().build().parse(new StringReader(text))
    try {
      (parser.getHeaderNames.asScala.toVector, parser.getRecords.asScala.map(_.toMap.asScala.toMap).toVector)
    } finally parser.close()
  }

  def writeCsv(header: Seq[String], rows: Seq[Map[String, String]]): String = {
    val out = new java.lang.StringBuilder
    val printer = new CSVPrinter(out, CSVFormat.EXCEL)
    printer.printRecord(header: _*)
    rows.foreach(row => printer.printRecord(header.map(row.getOrElse(_, "")): _*))
    printer.flush()
    out.toString
  }

  /** The getinfo chunk's metadata that starts a search. */
  def getinfo(splunkdUri: String, sessionKey: String, sid: String, args: Seq[String], preview: Boolean = false): JsObject =
    // The searchinfo carries only these five fields, with owner fixed to admin, whereas splunkd
    // also sends fields such as the search text, the app, the username and the time range.
    JsObject("action" -> JsString("getinfo"), "preview" -> JsBoolean(preview), "searchinfo" -> JsObject(
      "splunkd_uri" -> JsString(splunkdUri), "session_key" -> JsString(sessionKey), "owner" -> JsString("admin"),
      "sid" -> JsString(sid), "args" -> JsArray(args.map(JsString(_)).toVector)))

  /** The mad command as splunkd starts it: a child process speaking the chunked protocol. */
  class Command(classpath: String, home: File) {
    new File(home, "var/log/splunk").mkdirs()
    private val builder = new ProcessBuilder("java", "-cp", classpath, "com.splunk.mad.MADMain")
      .redirectError(ProcessBuilder.Redirect.INHERIT)
    builder.environment().put("SPLUNK_HOME", home.getAbsolutePath)
    val process: Process = builder.start()
    private val in = new BufferedInputStream(process.getInputStream)
    private val out = process.getOutputStream

    /** Sends one chunk and reads the reply: its metadata and its body. */
    def exchange(metadata: JsObject, body: String = ""): (JsObject, String) = {
      val m = metadata.compactPrint.getBytes(UTF_8)
      val b = body.getBytes(UTF_8)
      out.write(s"chunked 1.0,${m.length},${b.length}\n".getBytes(UTF_8))
      out.write(m)
      out.write(b)
      out.flush()
      val header = Iterator.continually(in.read()).takeWhile(c => c != '\n' && c != -1).map(_.toChar).mkString
      val Header = """chunked 1\.0,(\d+),(\d+)""".r
      val Header(metadataSize, bodySize) = header.trim
      def part(size: Int) = new String(Array.fill(size)(in.read().toByte), UTF_8)
      val replyMetadata = part(metadataSize.toInt)
      (if (replyMetadata.trim.isEmpty) JsObject() else replyMetadata.parseJson.asJsObject, part(bodySize.toInt))
    }

    def close(): Int = {
      out.close()
      if (process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) process.exitValue()
      else { process.destroyForcibly(); -1 }
    }
  }

  /**
   * Runs one search through the mad command: getinfo, then the events in chunks of `rows`.
   * A real-time search (sid starting with rt_) sends the events from `realtimeFrom` on, one chunk
   * every `pace` ms, then empty chunks about once a second until no row has come for `idle`
   * seconds (at most `maxWait` seconds), and ends with finished: true.
   */
  def search(server: SplunkdServer, events: Seq[Map[String, String]], args: Seq[String], sid: String,
             classpath: String, home: File, rows: Int = 100, realtimeFrom: Option[Double] = None,
             pace: Long = 1000, idle: Int = 5, maxWait: Int = 120): SearchOutput = {
    var header = Vector("_time", "instance_id", "score", "threshold", "alert", "input_value")
    var results = Vector.empty[Map[String, String]]
    var errors = Vector.empty[String]
    var messages = Vector.empty[String]
    var finished = false
    var lastRow = System.currentTimeMillis()

    def collect(reply: (JsObject, String)): Unit = {
      val (metadata, body) = reply
      metadata.fields.get("error").foreach { case JsString(e) => errors :+= e; case _ => }
      metadata.fields.get("inspector").foreach(_.asJsObject.fields.get("messages").foreach {
        case JsArray(ms) => messages ++= ms.map { case JsArray(Vector(JsString(level), JsString(text))) => s"$level: $text"; case m => m.toString }
        case _ =>
      })
      finished = metadata.fields.get("finished").contains(JsTrue)
      if (body.trim.nonEmpty) {
        val (h, rs) = readCsv(body)
        header ++= h.filterNot(header.contains)
        results ++= rs
        if (rs.nonEmpty) lastRow = System.currentTimeMillis()
      }
    }

    val command = new Command(classpath, home)
    try {
      val (info, _) = command.exchange(getinfo(server.uri, server.sessionKey, sid, args))
      collect(info -> "")
      finished = finished || errors.nonEmpty
      def execute(last: Boolean, body: String) =
        collect(command.exchange(JsObject("action" -> JsString("execute"), "finished" -> JsBoolean(last)), body))
      val keys = events.headOption.map(_.keys.toVector.sortBy(k => if (k == "_time") "" else k)).getOrElse(Vector("_time"))
      val pieces = events.filter(e => realtimeFrom.forall(e("_time").toDouble >= _)).grouped(rows).toVector
      if (!finished) pieces.zipWithIndex.foreach { case (piece, i) =>
        val last = realtimeFrom.isEmpty && i == pieces.size - 1
        if (!finished) execute(last, writeCsv(keys, piece))
        if (realtimeFrom.nonEmpty) Thread.sleep(pace)
      }
      val start = System.currentTimeMillis()
      if (realtimeFrom.nonEmpty) while (!finished && System.currentTimeMillis() - lastRow < idle * 1000L &&
        System.currentTimeMillis() - start < maxWait * 1000L) {
        Thread.sleep(1000)
        execute(last = false, "")
      }
      while (!finished && System.currentTimeMillis() - start < (maxWait + 60) * 1000L) {
        execute(last = true, "")
        if (!finished && realtimeFrom.nonEmpty) Thread.sleep(1000)
      }
    } finally command.close()
    SearchOutput(header, results, errors, messages)
  }

  private val usage =
    """usage: Splunkd [--conf mad.conf] [--events events.csv] [--kvstore folder] [--home folder]
      |               [--rows N] [--realtime-from epoch_seconds] [--pace ms] [--idle s] [--max-wait s]
      |               -- <mad arguments>""".stripMargin

  def main(argv: Array[String]): Unit = {
    val (options, madArgs) = argv.toList.span(_ != "--")
    if (madArgs.isEmpty || options.size % 2 != 0) { System.err.println(usage); sys.exit(2) }
    val opt = options.grouped(2).map { case List(k, v) => k.stripPrefix("--") -> v }.toMap
    val events = opt.get("events").map(f => readCsv(read(new File(f)))._2).getOrElse(Seq.empty)
    val realtimeFrom = opt.get("realtime-from").map(_.toDouble)
    val server = new SplunkdServer(new File(opt.getOrElse("conf", "default/mad.conf")), opt.get("kvstore").map(new File(_)), events)
    try {
      val out = search(server, events, madArgs.tail, (if (realtimeFrom.nonEmpty) "rt_" else "") + "search_" + System.currentTimeMillis() / 1000,
        sys.props("java.class.path"), new File(opt.getOrElse("home", "target/splunk")), opt.get("rows").map(_.toInt).getOrElse(100),
        realtimeFrom, opt.get("pace").map(_.toLong).getOrElse(1000L), opt.get("idle").map(_.toInt).getOrElse(5),
        opt.get("max-wait").map(_.toInt).getOrElse(120))
      print(writeCsv(out.header, out.rows))
      out.messages.foreach(m => System.err.println(m))
      out.errors.foreach(e => System.err.println(s"error: $e"))
    } finally server.stop()
  }
}
