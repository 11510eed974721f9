/*
 * Builds a Splunk SDK Service from SplunkInfo. It copies host, port and scheme from the URI,
 * optionally namespaces to the app with owner "nobody", adds login or token credentials, installs
 * a TLSv1.2 socket factory and connects. Any exception becomes a left message instead of
 * propagating.
 */
package com.splunk.mad

import java.security._
import javax.net.ssl._

import com.splunk.mad.config.{SplunkLogin, SplunkSessionToken}
import com.splunk.mad.util._
import com.splunk.{HttpService, Service, ServiceArgs}
import com.typesafe.scalalogging.Logger

import scalaz.\/
import scalaz.syntax.either._

object SplunkConnect {

  def getService(splunkInfo: config.SplunkInfo, isNamespaced: Boolean = true)
                (implicit logger: Logger): String \/ Service = {
    try {
      val serviceArgs: ServiceArgs = new ServiceArgs

      serviceArgs.setHost(splunkInfo.uri.getHost)
      serviceArgs.setPort(splunkInfo.uri.getPort)
      serviceArgs.setScheme(splunkInfo.uri.getScheme)
      if (isNamespaced) {
        serviceArgs.setApp(splunkInfo.appName)
        serviceArgs.setOwner("nobody")
      }

      splunkInfo.cred match {
        case SplunkLogin(username, password) =>
          serviceArgs.setUsername(username)
          serviceArgs.setPassword(password)
        case SplunkSessionToken(_, token) =>
          // Only the token is used, sent with a "Splunk " prefix. The session token's first field
          // is ignored.
          serviceArgs.setToken(s"Splunk $token")
      }

      val ctx: SSLContext = SSLContext.getInstance("TLSv1.2")
      // With null key and trust managers, init falls back to the default managers.
      ctx.init(null, null, new SecureRandom())
      // The factory is set through a static HttpService call, not through serviceArgs.
      HttpService.setSSLSocketFactory(new MADHttpsSocketFactory(ctx.getSocketFactory()))

      Service.connect(serviceArgs).right
    } catch {
      // Every Exception is logged and returned as a left, so callers handle failure through the
      // disjunction.
      case e: Exception  =>
        logger.error("Couldn't connect to Splunk", e)
        ("Unable to connect to Splunk: " + e.getMessage).left
    }
  }

}
