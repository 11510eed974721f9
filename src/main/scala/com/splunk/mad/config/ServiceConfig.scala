/*
 * Two config variants share per-instance configs keyed by UUID, from which required fields come
 * via ConfUtils; the real-time variant adds a context service, HTTP post handlers and a
 * backfiller.
 */
package com.splunk.mad.config

import java.util.UUID

import com.splunk.mad.util.ConfUtils
import com.splunk.mad.{Backfiller, HttpPostHandlers}

sealed trait ServiceConfig {

  def instanceConfigs: Map[UUID, InstanceConfig]

  /**
   * @return required fields for this Service config
   */
  def getRequiredFields: Set[String] = {
    ConfUtils.getRequiredFields(instanceConfigs)
  }
}

case class RTServiceConfig(instanceConfigs: Map[UUID, InstanceConfig],
                           kvStoreService: ContextService,
                           httpPostHandlers: HttpPostHandlers,
                           backfiller: Backfiller) extends ServiceConfig

case class BatchServiceConfig(instanceConfigs: Map[UUID, InstanceConfig]) extends ServiceConfig
