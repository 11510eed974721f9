/*
 * Builds an alert message for an entity that reached its metric limit, as one "event" entry
 * holding compact JSON of entity, instance, limit and selector filters.
 */
package com.splunk.mad.config

import com.splunk.mad.MadTypes.EntityId
import spray.json.DefaultJsonProtocol._
import spray.json._

object MetricsLimitReachedMsg {

  def apply(entityId: EntityId, config: CohesiveInstanceConfig): Map[String, String] = {
    try {
      import com.splunk.mad.util.Util.DecoratedMap

      // Filters are appended last, so a filter named like a fixed key replaces that value.
      Map(
        "event" ->
        (
          Map[String, JsValue]("entity_id" -> JsString(entityId),
              "instance_id" -> JsString(config.instanceId.toString),
              "metric_limit" -> JsNumber(config.config.maximumNumberOfMetrics)
          ) ++ config.selector.filters.mapValuesSafe(JsString(_))
        ).toJson.compactPrint)
    }
    catch {
      // Any failure is rethrown with the original exception kept as its cause.
      case e: Exception =>
        throw new Exception("Unable to construct alert poster message", e)
    }
  }
}
