/*
 * Describes a Splunk server connection: its URI, a credential that is either a password login or a
 * session token, and the app name placed in the KV store URL.
 */
package com.splunk.mad.config

import java.net.URI

/**
 * Sealed, so a match on credentials need cover only the login and token cases.
 */
sealed trait SplunkCredential {
  def username: String
}

case class SplunkLogin(username: String, password: String) extends SplunkCredential

case class SplunkSessionToken(username: String, token: String) extends SplunkCredential

case class SplunkInfo(uri: URI, cred: SplunkCredential, appName: String) {
  /**
   * Parts are joined with "/", so appName mad gives <uri>/servicesNS/nobody/mad/metric_ad.
   */
  def getKVStoreURL: String = Seq(uri.toString, "servicesNS", "nobody", appName, "metric_ad").mkString("/")
}
