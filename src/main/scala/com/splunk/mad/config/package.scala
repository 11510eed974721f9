/*
 * Provides spray-json formats for metric selectors and a read-only format for InstanceConfig.
 * Reading looks up fields by name, parses the id as a UUID and chooses the concrete config by the
 * "type" string. A "trending" config gets a univariate selector and TrendingConfig, and a
 * "cohesive" one gets a multivariate selector and CohesiveConfig. Any other type, or JSON of the
 * wrong shape, raises DeserializationException.
 */
package com.splunk.mad

import java.util.UUID

import com.splunk.mad.algorithm.config.{CohesiveConfig, TrendingConfig}
import spray.json.DefaultJsonProtocol._

import spray.json._

package object config {

  /**
   * JSON keys are matched to the case class fields by position, so "value_key" maps to the second
   * field.
   */
  implicit val simpleSelector = jsonFormat(UniVariateMetricSelector, "filters", "value_key", "spl_filter")
  implicit val multiSelector = jsonFormat(MultiVariateMetricSelector, "filters", "value_key", "spl_filter", "group_by")

  implicit val rTInstanceConfigF = new JsonFormat[InstanceConfig] {
    override def read(value: JsValue): InstanceConfig = {
      value.asJsObject.getFields("id", "type", "selector", "config", "disabled", "lastModified", "resolution") match {
        // getFields drops absent keys, so a missing key or a wrong JSON type fails this pattern
        // and falls through to the generic error.
        case Seq(JsString(id), JsString(algoType), selector, config, JsBoolean(disabled), JsNumber(lastModified), JsString(resolution)) => {
          val uuid = UUID.fromString(id)
          algoType match {
            // lastModified arrives as a BigDecimal and is narrowed to Double.
            case "trending" => TrendingInstanceConfig(uuid, selector.convertTo[UniVariateMetricSelector], lastModified.toDouble, disabled, DurationUtils.fromString(resolution), config.convertTo[TrendingConfig])
            case "cohesive" => CohesiveInstanceConfig(uuid, selector.convertTo[MultiVariateMetricSelector], lastModified.toDouble, disabled, DurationUtils.fromString(resolution), config.convertTo[CohesiveConfig])
            case _ => {
              throw new DeserializationException("Invalid algorithm type: %s".format(algoType))
            }
          }
        }
        case _ => throw new DeserializationException("Invalid InstanceConfig json")
      }
    }
    // writing InstanceConfig to JSON is not supported
    override def write(obj: InstanceConfig): JsValue = sys.error("")
  }
}
