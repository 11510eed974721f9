/*
 * Plain immutable configuration records: a logging flag, REST SSL leniency flags, and common
 * settings that group several buffer durations, a KV connection interval and a default SSL
 * configuration.
 */
package com.splunk.mad.config

import scala.concurrent.duration.FiniteDuration

case class LoggingConfig(metricsEnabled: Boolean)

// Just for REST stuff for now:
case class RESTSSLConfig(sslPermissiveTrustManager: Boolean,
                         sslPermissiveHostnameVerifier: Boolean)

case class CommonConfig(batchBufferSize: FiniteDuration,
                        trendingRTBufferSize: FiniteDuration,
                        cohesiveRTBufferSize: FiniteDuration,
                        cohesiveBackfillBufferSize: FiniteDuration,
                        kvConnectInterval: FiniteDuration,
                        defaultSSLConf: RESTSSLConfig)
