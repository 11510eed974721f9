/*
 * Defines implicit spray-json formats so these config case classes can be read from and written to
 * JSON.
 */
package com.splunk.mad.algorithm

import spray.json.DefaultJsonProtocol._
import com.splunk.mad.util.JsonUtil._

package object config {
  implicit val normalizationCfg = jsonFormat9(NormalizationConfig)
  /**
   * jsonFormat2 matches WindowConfig's two constructor fields, so adding a field needs a matching
   * arity.
   */
  implicit val windowCfgF = jsonFormat2(WindowConfig)
  implicit val alertCfgF = jsonFormat1(AlertConfig)
  implicit val thresholdingCfgF = jsonFormat4(ThresholdingConfig)
  implicit val trendingCfgF = jsonFormat9(TrendingConfig)
  implicit val cohesiveCfgF = jsonFormat8(CohesiveConfig)
}
