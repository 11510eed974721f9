/*
 * Holds the SSL settings and connection limit for alert REST calls.
 */
package com.splunk.mad.config

case class AlertRESTConfiguration(sslConfig : RESTSSLConfig,
                                  maxConnection : Int)
