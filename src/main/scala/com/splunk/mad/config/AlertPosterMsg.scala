package com.splunk.mad.config

import com.splunk.mad.OutputData
import com.splunk.mad.util.Util._
import spray.json.DefaultJsonProtocol._
import spray.json._

import java.text.{DecimalFormat, DecimalFormatSymbols}
import java.util.Locale

object AlertPosterMsg {

  def apply(algoType: String,
            outputData: OutputData,
            dataPointKey: String): Map[String, String] = {
    try {

      // we want big numbers to show up as big numbers. We also need to be mindful not to separate the thousands since we will be outputting
      // a Json number. Otherwise, we end up with something that looks invalid to the consumer. The
      // decimal point is a dot whatever the default locale.
      val df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT))
      df.setMinimumFractionDigits(0)
      // Up to 20 fraction digits keeps small values from being rounded away, e.g. 0.25 stays
      // "0.25" rather than "0.2".
      df.setMaximumFractionDigits(20)

      // NaN cannot be a JSON number, so a NaN score or threshold is left out of the event.
      val scoreOut = if (outputData.score.isNaN) None else Some(df.format(outputData.score))
      val thresholdOut = if (outputData.threshold.isNaN) None else Some(df.format(outputData.threshold))

      // These are merged last, so score and threshold override any filter with the same key.
      val optionals: Map[String, JsValue] = scoreOut.map("score" -> JsNumber(_)).toMap ++
        thresholdOut.map("threshold" -> JsNumber(_)).toMap

      // the instance_id allows us to associate an alert with its originating outlier.
      val data: JsValue = (Map[String, JsValue](
        "_time" -> JsNumber(df.format(outputData.timestamp / 1000.0)), // we need to format the timestamp, otherwise it will end up in scientific notation
        "instance_id" -> JsString(outputData.instanceId.toString),
        "alert" -> JsBoolean(outputData.alert),
        "alert_type" -> JsString(algoType),
        dataPointKey -> JsNumber(outputData.dataPoint)
      )
        ++ outputData.filters.mapValuesSafe(JsString(_))
        ++ optionals).toJson

      Map("event" -> data.compactPrint)
    } catch {
      // Any failure building the message is rethrown with the original exception as its cause.
      case ex: Exception =>
        throw new Exception(s"Unable to construct alert poster message", ex)
    }
  }

}
