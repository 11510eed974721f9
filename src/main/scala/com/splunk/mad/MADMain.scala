/*
 * Runs a chunked request/response loop in which each incoming chunk gets its JSON metadata decoded
 * and is then handled by type. A getinfo chunk either gets a bare reply or builds a MainHandler
 * from the search info and config files and keeps it in mHandler. Later execute chunks turn their
 * CSV body into row maps, pass them to that handler and encode its output back as CSV. Execute
 * chunks depend on an earlier full getinfo, or they fail with "no handler found". Any failure,
 * returned or thrown, becomes an error chunk marked finished.
 */
package com.splunk.mad

import java.io.StringReader
import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.{Locale, UUID}

import akka.actor.ActorSystem
import com.splunk.MADConfFile
import com.splunk.chunked.{metadataFormat, getinfoOutFormat, executeOutFormat, _}
import com.splunk.mad.InstanceManager.ParsedChunk
import com.splunk.mad.algorithm.config.RuntimeConsts
import com.splunk.mad.config.BuildInfo
import com.splunk.mad.util.MetricsUtils
import com.typesafe.scalalogging.Logger
import org.apache.commons.csv.{CSVFormat, CSVPrinter}
import org.slf4j.LoggerFactory
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.control.NonFatal
import scalaz.syntax.std.option._
import scalaz.syntax.either._
import scalaz.\/

object MADMain {

  /**
   * Random per process; it tags the start log line and is passed to the conf file parser.
   */
  val processId: UUID = UUID.randomUUID()
  /**
   * Shared state between chunks: only the non-preview getinfo path sets it, and only execute
   * chunks read it.
   */
  var mHandler: Option[MainHandler] = None
  val logger: Logger = Logger(LoggerFactory.getLogger("main"))

  private def escChunkHandler(system: ActorSystem, chunk: Chunk): ProcessChunkResult = {

    try {

      // The disjunction for-comprehension stops at the first left, so a metadata error skips
      // processChunk.
      val maybeChunk = for {
        metadata <- getMetadata(chunk.metadata)
        result <- processChunk(system, metadata, chunk.body)
      } yield result

      maybeChunk.fold(
        e => handleError(e),
        result => result
      )

    } catch {
      // Catches everything thrown below, including errors from CSV parsing and handler code, and
      // turns the message into a finished error chunk.
      case e: Throwable =>
        handleError(e.getMessage)
    }
  }

  /**
    * Handles every CEXC chunk received from splunkd.
    *
    * @param metadata chunk metadata
    * @param body     chunk body
    */
  //noinspection ScalaStyle
  private def processChunk(system: ActorSystem, metadata: ChunkedMetadataIn, body: String): String \/ ProcessChunkResult = metadata match {

    case getInfoIn: ChunkedGetInfoIn =>

      val isPreview: Boolean = getInfoIn.preview
      val searchInfo = getInfoIn.searchinfo
      // Real-time searches are recognised only by the "rt_" sid prefix and are declared "stateful"
      // rather than "events".
      val isRealtime: Boolean = searchInfo.sid.startsWith("rt_")
      val cmdType = if (isRealtime)
        "stateful"
      else
        "events"

      RuntimeConsts.preflightCheck()

      // Preview, parse-only or URI-less searches get just the command type and finished=true; no
      // handler is built and mHandler stays as it was.
      if (isPreview || searchInfo.sid.startsWith("searchparsetmp_") || searchInfo.splunkd_uri == null || searchInfo.splunkd_uri.isEmpty) {
        val outputMetadata = ChunkedGetInfoOut(cmdType)
        ProcessChunkResult(Chunk(body = "", metadata = outputMetadata.toJson.compactPrint), finished = true).right
      }
      else {
        logger.info(f"$processId%s--------------------- MAD START ------------------------")
        logger.info(f"Search job ID: ${searchInfo.sid}%s")
        for {
          splunkInfo <- searchInfo.toSplunkInfo(BuildInfo.name)
          defaults <- MADConfFile.parse(splunkInfo, processId)
          config <- MainHandler.getConfig(isRealtime, defaults, searchInfo)
          metrics = MetricsUtils.setupMetrics(logger, defaults.loggingConf.metricsEnabled)
          handler <- MainHandler(system, metrics, config, defaults)
        } yield {
          mHandler = Some(handler)
          // Real-time requests every field plus _time; otherwise the handler decides which fields
          // it needs.
          val rf = if (isRealtime) Set("*", "_time") else handler.getRequiredFields
          val outputMetadata = ChunkedGetInfoOut(cmdType, required_fields = Some(rf))
          // finished=false keeps the exchange open so execute chunks can follow.
          ProcessChunkResult(Chunk(body = "", metadata = outputMetadata.toJson.compactPrint), finished = false)
        }
      }

    case executeIn: ChunkedExecuteIn =>
      val finished = executeIn.finished
      for {
        csv <- readCsv(body)
        // Turns a missing handler into a left, which becomes an error chunk.
        handler <- mHandler \/> "no handler found"
        outputChunk <- handler.handle(ParsedChunk(finished, csv, System.currentTimeMillis()))
        encodedChunk <- writeCsv(outputChunk.metadata, outputChunk.data)
      } yield {
        // The finished flag sent back comes from the handler's output metadata, not from the
        // incoming chunk.
        ProcessChunkResult(encodedChunk, finished = outputChunk.metadata.finished)
      }
  }

  /**
   * Only DeserializationException is caught here; other exceptions reach the catch-all in
   * escChunkHandler.
   */
  private def getMetadata(metadata: String): String \/ ChunkedMetadataIn = {
    try {
      val metadataJson = metadata.parseJson
      logger.debug(s"METADATA IN:\n${metadataJson.prettyPrint}")
      metadataJson.convertTo[ChunkedMetadataIn].right
    }
    catch {
      case e: DeserializationException =>
        logger.error("Unable to decode metadata chunk", e)
        s"Unable to decode metadata chunk: ${e.getMessage}".left
    }
  }

  private def readCsv(str: String): String \/ Vector[java.util.Map[String,String]] = {

    // withHeader() takes the first CSV row as column names; it is created before the try, so
    // failures here skip this method's error handling.
    val reader = CSVFormat.EXCEL.withHeader().parse(new StringReader(str))
    try {
      val headerMap = reader.getHeaderMap
      // Each record becomes a fresh map keyed by header name, e.g. header "a,b" and row "1,2" give
      // {a->1, b->2}; rows keep input order.
      val keys = headerMap.keySet().toArray(new Array[String](headerMap.size))
      var javaCSV = Vector.empty[java.util.Map[String,String]]
      val iterator = reader.iterator()
      while (iterator.hasNext) {
        val record = iterator.next()
        val map = new java.util.HashMap[String,String]()
        for (key <- keys) {
          map.put(key, record.get(headerMap.get(key)))
        }
        javaCSV = javaCSV :+ map
      }
      javaCSV.right
    }
    catch {
      case e: Exception =>
        logger.error("Unable to parse incoming CSV data", e)
        s"Unable to parse incoming CSV data: ${e.getMessage}".left
    } finally {
      reader.close()
    }
  }

  private def writeCsv(metadataOut: ChunkedExecuteOut, data: MChunkData): String \/ Chunk = {

    // With no output rows, the body is empty and not even the header row is written.
    if (data.values.isEmpty) {
      return Chunk(body = "", metadata = metadataOut.toJson.compactPrint).right
    }

    val bao = new java.lang.StringBuilder

    val writer = new CSVPrinter(bao, CSVFormat.EXCEL)
    try {
      // Writes whole numbers without a decimal point and keeps up to 20 fraction digits, so 3.0
      // becomes "3" and 0.125 becomes "0.125", with a dot whatever the default locale.
      val df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT))
      df.setMinimumFractionDigits(0)
      df.setMaximumFractionDigits(20)
      val extraColsSeq: Seq[String] = data.extraCols.toSeq
      // Six fixed columns come first, then the extra columns in the set's iteration order; a row
      // with no value for an extra column gets "".
      val columns = Seq("_time", "instance_id", "score", "threshold", "alert", "input_value") ++ extraColsSeq
      writer.printRecord(columns: _*)
      for (output <- data.values) {
        val instanceId = output.instanceId
        val filters = output.filters
        val timestamp = output.timestamp
        val score = output.score
        val threshold = output.threshold
        val alert = output.alert
        val input = output.dataPoint
        // NaN values are written as empty cells rather than "NaN".
        val scoreOut = if (score.isNaN)
          ""
        else
          df.format(score)
        val thresholdOut = if (threshold.isNaN)
          ""
        else
          df.format(threshold)
        val inputOut = if (input.isNaN)
          ""
        else
          df.format(input)
        val extraValues = extraColsSeq.map(x => filters.getOrElse(x, ""))
        // Timestamps are in milliseconds and printed as seconds with six decimals, e.g.
        // 1500000000123 gives "1500000000.123000".
        val values = Seq("%f".formatLocal(Locale.ROOT, timestamp.toDouble / 1000), instanceId.toString, scoreOut, thresholdOut, alert.toString, inputOut) ++ extraValues
        writer.printRecord(values: _*)
      }
      Chunk(body = bao.toString, metadata = metadataOut.toJson.compactPrint).right
    } catch {
      case e: Exception =>
        logger.error("Couldn't make CSV chunk", e)
        s"Couldn't make CSV chunk! ${e.getMessage}".left
    } finally {
      writer.close()
    }
  }

  private def handleError(e: String): ProcessChunkResult = {
    // Puts a JSON object with the message and finished=true into the chunk next to an empty
    // string, and marks the result finished.
    val chunk = Chunk(new JsObject(Map("error" -> JsString(e), "finished" -> JsBoolean(true))).compactPrint, "")
    ProcessChunkResult(chunk, finished = true)
  }

  def main(args: Array[String]): Unit = {

    implicit val system = ActorSystem("mad-service")
    val cexc: CEXC = CEXC()
    try {
      cexc.run(chunk => escChunkHandler(system, chunk))
      logger.info("stdin has closed, we're done")
      // If the actor system takes longer than 10 seconds to stop, Await throws a TimeoutException,
      // which NonFatal catches, so the exit code is -1.
      Await.result(system.terminate(), 10.seconds)
      sys.exit(0)
    }
    catch {
      case NonFatal(e) =>
        logger.error("Error occurred during CEXC processing", e)
        sys.exit(-1)
    }
  }

}
