/*
 * Returns the union of every selector's required fields, always including "_time", even for an
 * empty map.
 */
package com.splunk.mad.util

import java.util.UUID

import com.splunk.mad.config.InstanceConfig

object ConfUtils {
  def getRequiredFields(instanceConfigs: Map[UUID, InstanceConfig]): Set[String] = {
    instanceConfigs.map { case (_, iconf) => iconf.selector.getRequiredFields }
      .foldLeft(Set("_time"))(_ ++ _)
  }
}
