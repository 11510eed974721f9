package com.splunk.mad

import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.Locale

import com.splunk._
import scala.collection.JavaConverters._

import com.splunk.mad.config.SplunkInfo
import com.typesafe.scalalogging.Logger

import scalaz.{-\/, \/-}

final class SplunkQueryBackfiller(splunkInfo: SplunkInfo) extends Backfiller {

  /** Backfill by running the backfill query against Splunk
    *
    * @param start  start time for backfill, millis since epoch
    * @param end    end time for backfill, millis since epoch
    *
    */
  def backfill(backfillInfo: BackfillInfo, start: Long, end: Long)
               (dispatch: Vector[java.util.Map[String, String]] => Unit)
               (implicit logger: Logger)  : Unit = {

    val fullQuery = BackfillManager.getSearchSPL(
      backfillInfo.query, backfillInfo.backfillPredicates, backfillInfo.requiredFields)

    logger.info("backfill query: " + fullQuery)

    val service = SplunkConnect.getService(splunkInfo)

    service match {
      case \/-(service) =>

    var returnedRecords = 0

    try {

      import JobExportArgs.{OutputMode, SearchMode}

      val df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT))
      df.setGroupingUsed(false)
      df.setMaximumFractionDigits(3)

      val jobargs = new JobExportArgs()
      jobargs.setTimeout(7200)
      jobargs.setSearchMode(SearchMode.NORMAL)

      jobargs.setOutputMode(OutputMode.JSON)
      // _time comes back as epoch seconds plus milliseconds, which matches the seconds-times-1000
      // parse in MessageDispatcher.groupMessages.
      jobargs.setTimeFormat("%s.%3N")

      // Millis become seconds with at most 3 decimals, so 1500 gives "1.5". Grouping is off so
      // that large epochs print without separators.
      val earliestTime = df.format(start / 1000.0)
      val latestTime = df.format(end / 1000.0)
      logger.info("Backfill query earliest time={} latest time={}", earliestTime, latestTime)

      jobargs.setLatestTime(latestTime)
      jobargs.setEarliestTime(earliestTime)
      jobargs.put("f", backfillInfo.requiredFields.toArray)

      // Get the data using Splunk export. Results are returned in a streaming
      // fashion and the service.export method makes it's best effort to return
      //  an unbounded InputStream for parsing the results.
      val job = service.export(fullQuery, jobargs)

      val multiResultsReader = new MultiResultsReaderJson(job)

      // The reader and the export stream are closed whether or not the results are read through.
      try {
        val mIterator = multiResultsReader.asScala

        // Iterate through the results
        for (searchResults <- mIterator withFilter { searchResults =>
          //skip preview results
          !searchResults.isPreview
        }){
          // Results are dispatched in batches of at most 1000. The last batch may be smaller, so the
          // actual size is counted.
          searchResults.asScala.grouped(1000) foreach { events =>
            val eventsVector = events.toVector
            dispatch(eventsVector)
            returnedRecords = returnedRecords + eventsVector.size
          }
        }
      } finally {
        multiResultsReader.close()
        job.close()
      }

      logger.info("Backfill query data fetching complete, {} returned.", returnedRecords)

    } catch {
      // Any failure here, including one thrown by dispatch, is logged with its stack trace and
      // rethrown as FatalActorError.
      case e: Exception =>
        logger.error("Exception during backfill:",e)
        throw new FatalActorError("exception caught while running backfill query")
    }
      // A failed connection also ends the backfill with FatalActorError, carrying the connect
      // message.
      case -\/(msg) =>
        throw new FatalActorError("Unable to connect to Splunk: %s".format(msg))
    }
  }
}
