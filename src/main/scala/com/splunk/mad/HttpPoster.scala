/*
 * Sends form-encoded POST requests to one fixed endpoint, authenticated with a Splunk session
 * token, and reports results only through logs. The URI and the async HTTP backend are built once,
 * when the case class is created, with the permissive trust-manager flag taken from the service
 * defaults, so every post reuses the same client. Each post starts the request and returns at
 * once, and a callback handles completion.
 */
package com.splunk.mad

import java.net.URL

import akka.util.Timeout
import com.splunk.mad.config.{ ServiceDefaults, SplunkInfo, SplunkSessionToken }
import com.typesafe.scalalogging.Logger
import org.asynchttpclient.DefaultAsyncHttpClientConfig
import org.slf4j.LoggerFactory
import sttp.client.{ Response, basicRequest, _ }
import sttp.client.asynchttpclient.WebSocketHandler
import sttp.client.asynchttpclient.future.AsyncHttpClientFutureBackend
import sttp.model.{ StatusCode, Uri }

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{ Failure, Success }

case class HttpPoster(url: URL, defaults: ServiceDefaults, splunkInfo: SplunkInfo) {
  implicit val timeout: Timeout = Timeout(60 seconds)

  protected val logger                = Logger(LoggerFactory.getLogger(getClass))
  /**
   * A URL that is not a valid URI makes toURI throw URISyntaxException, so construction fails.
   */
  private val uri                     = Uri(url.toURI)
  private val useInsecureTrustManager = defaults.alertRestConf.sslConfig.sslPermissiveTrustManager
  private val disableHostnameVerifier = defaults.alertRestConf.sslConfig.sslPermissiveHostnameVerifier
  /**
   * A null cookie store keeps no cookies between requests.
   */
  private val asyncHttpClient = new DefaultAsyncHttpClientConfig.Builder()
    .setCookieStore(null)
    .setUseInsecureTrustManager(useInsecureTrustManager)
    .build()

  /**
   * Every post shares this backend, so the trust setting above applies to all requests.
   */
  protected val sttpBackend = AsyncHttpClientFutureBackend.usingConfig(asyncHttpClient)

  def post(content: Map[String, String], additionalHeaders: Map[String, String] = Map.empty): Unit = {
    // The credential must be a SplunkSessionToken, and any other kind makes the cast throw
    // ClassCastException before anything is sent. The Map body is form-encoded, so Map("a" -> "1")
    // is sent as a=1.
    val request: Request[Either[String, String], Nothing] = basicRequest
      .header("Authorization", s"Splunk ${splunkInfo.cred.asInstanceOf[SplunkSessionToken].token}")
      .headers(additionalHeaders)
      .body(content)
      .post(uri)

    // A connection error comes back as a failed Future, not as an exception here.
    val response: Future[Response[Either[String, String]]] = sttpBackend.send(request)
    // The caller gets Unit and never sees the outcome; failures are only logged, on the global
    // execution context.
    response.onComplete {
      case Success(resp) => {
        // Only 200 counts as success; 201 or 204 are logged as failures.
        if (resp.code != StatusCode.Ok) {
          logger.warn(s"Failed to post to ${url.toString}, status code: ${resp.code}")
          logger.warn(s"Content: ${content.toString}")
        } else {
          logger.debug(s"Sent ${content}")
        }
      }
      case Failure(e) => {
        logger.warn(s"Failed to post to ${url.toString}", e)
        logger.warn(s"Content: ${content.toString}")
      }
    }
  }
}
