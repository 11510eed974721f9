/*
 * Reads one named context and its instance list from a KV Store REST endpoint, sending the session
 * token from splunkInfo in the Authorization header of each GET. KVStoreService fetches the
 * context once, while it is being constructed, and parses it through RTContext.fromJson, which
 * turns relative URLs into absolute ones against the server URI. getInstances fetches the
 * instances each time it is called, drops disabled ones and keys the rest by id. After a
 * service-unavailable reply it retries while attempts remain. Both requests block for at most 15
 * seconds. A context timeout raises FatalActorError, while an instances timeout raises
 * RecoverableActorError.
 */
package com.splunk.mad.config

import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLContext

import com.splunk.mad.util.PermissiveX509TrustManager
import com.splunk.mad.{FatalActorError, RecoverableActorError}
import com.typesafe.scalalogging.Logger
import org.asynchttpclient.DefaultAsyncHttpClientConfig
import sttp.client._
import sttp.model.{StatusCode, Uri}
import sttp.client.asynchttpclient.future.AsyncHttpClientFutureBackend
import org.slf4j.LoggerFactory

import scala.concurrent.duration._
import scala.concurrent.Await
import scala.language.postfixOps
import scalaz.{-\/, \/, \/-}
import scalaz.syntax.either._
import spray.json._

/**
 * Attempt budget for getInstances: howMany is the number of requests still allowed, and
 * waitInBetween is the pause before each repeat after a service-unavailable reply.
 */
case class Retry( howMany: Int, waitInBetween: Duration )

object RTContext {
  object ApiUrl {
    def parse(splunkInfo: SplunkInfo, urlString: String): URL = {
      if (urlString.startsWith("http")) {
        new URL(urlString)
      } else {
        new URL(splunkInfo.uri.toURL, urlString)
      }
    }
  }
  def fromJson(rtContextJson: String, splunkInfo: SplunkInfo): RTContext = {
    val contextJson: JsObject = rtContextJson.parseJson.asJsObject
    // "search" must be present as a string and "managed_saved_search" as a boolean, otherwise
    // DeserializationException is thrown.
    contextJson.getFields("search", "managed_saved_search") match {
      case Seq(JsString(search), JsBoolean(managedSavedSearch)) =>
        // alert_url and metric_limit_url are optional: a missing field gives None, and only string
        // values are matched.
        val alertUrl = contextJson.getFields("alert_url").headOption.map {
          case JsString(s) => RTContext.ApiUrl.parse(splunkInfo, s)
        }
        val metricLimitUrl = contextJson.getFields("metric_limit_url").headOption.map {
          case JsString(s) => RTContext.ApiUrl.parse(splunkInfo, s)
        }
        RTContext(search, managedSavedSearch, alertUrl, metricLimitUrl)
      case _ =>
        throw new DeserializationException("Invalid RTContext JSON")
    }
  }
}
case class RTContext(search: String, managed_saved_search: Boolean, alert_url: Option[URL], metric_limit_url: Option[URL])

trait ContextService {
  def getInstances(retry: Option[Retry]): String \/ Map[UUID, InstanceConfig]
  def getSearch: String
  def context: RTContext
}

case class KVStoreService(contextName: String, implicit val defaults: ServiceDefaults, splunkInfo: SplunkInfo)

extends ContextService {

  private val logger: Logger = Logger(LoggerFactory.getLogger("kvstore"))

  private val useInsecureTrustManager = defaults.commonConfig.defaultSSLConf.sslPermissiveTrustManager
  private val disableHostnameVerifier = defaults.commonConfig.defaultSSLConf.sslPermissiveHostnameVerifier
  private val asyncHttpClient : DefaultAsyncHttpClientConfig = new DefaultAsyncHttpClientConfig.Builder()
    .setCookieStore(null) // disabling cookies
    .setUseInsecureTrustManager(useInsecureTrustManager).build();
  /**
   * Must stay declared above context, because vals initialize in declaration order and getContext
   * sends through this backend during construction.
   */
  protected val sttpBackend = AsyncHttpClientFutureBackend.usingConfig(asyncHttpClient)

  // Trusts any certificate when the permissive trust manager is configured.
  implicit val sslContext: SSLContext = {
    val ctx = SSLContext.getInstance("TLSv1.2")
    ctx.init(null,
      if (defaults.commonConfig.defaultSSLConf.sslPermissiveTrustManager)
        Array[javax.net.ssl.TrustManager](new PermissiveX509TrustManager())
      else
        null
      , null)
    ctx
  }

  /**
   * Evaluated once at construction, so creating a KVStoreService makes a blocking network call and
   * fails if the context cannot be read.
   */
  override val context = getContext

  private def getContext: RTContext = {

    // The cast assumes splunkInfo.cred is a SplunkSessionToken; any other credential type raises
    // ClassCastException.
    val request = basicRequest
      .header("Authorization",s"Splunk ${splunkInfo.cred.asInstanceOf[SplunkSessionToken].token}")
      .get(Uri(new java.net.URL(s"${splunkInfo.getKVStoreURL}/contexts/$contextName?output_mode=json").toURI))

    val response = sttpBackend.send(request)

    import scala.concurrent.ExecutionContext.Implicits.global
    val fResp = response.map { resp: Response[Either[String, String]] =>
      resp.body match {
        case Right(body) =>
          RTContext.fromJson(body, splunkInfo)
        case Left(error) =>
          // Thrown inside the future, so Await.result rethrows it to the constructor unchanged;
          // only a timeout is wrapped below.
          throw new Exception(f"Can not retrieve context: $contextName%s, Error: $error%s")
      }
    }

    try {
      Await.result(fResp, 15 seconds)
    } catch {
      case e:TimeoutException =>
        throw new FatalActorError(f"Timeout while trying to get context [$contextName%s]", Some(e))
    }
  }

  // We use the GET method of the KV Store REST API.
  // Get the instances from the KV Store.
  override def getInstances(retry: Option[Retry]): String \/ Map[UUID, InstanceConfig] = {
    val url = new URL(s"${splunkInfo.getKVStoreURL}/contexts/${contextName}/instances?output_mode=json")
    logger.debug("Trying to get the instances from the KVStore: {}", url)

    // Helper method to interact with the KV Store and process errors,
    // retrying while the service is unavailable
    def dialSplunk(retry: Retry): String \/ Map[UUID, InstanceConfig] = {
      logger.debug("real url = Trying to get the instances from the KVStore: {}", url)

      // Zero attempts left ends the recursion. With the default Retry(1, 0 seconds) exactly one
      // request is sent, and Retry(3, ...) allows up to three.
      if (retry.howMany == 0) {
        f"Can not retrieve instance configurations for context: $contextName%s".left
      } else {

        val request = basicRequest
          .header("Authorization", s"Splunk ${splunkInfo.cred.asInstanceOf[SplunkSessionToken].token}")
          .get(Uri(url.toURI))

        val response = sttpBackend.send(request)

        import DefaultJsonProtocol._
        import scala.concurrent.ExecutionContext.Implicits.global
        val fResp = response.map { resp: Response[Either[String, String]] =>
          resp.body match {
            case Right(body) =>
              val instances: Map[UUID, InstanceConfig] =
                // If two entries share an instanceId, toMap keeps the later one.
                body.parseJson.convertTo[List[InstanceConfig]]
                  .filterNot(_.disabled).map {
                  x => x.instanceId -> x
                }.toMap
              instances.right

            // The status code is kept with the error body so the caller can tell a 503 apart from
            // other failures.
            case Left(error) =>
              (resp.code, error).left
          }
        }

        val doOrDone: (StatusCode, String) \/ Map[UUID, InstanceConfig] =
          try {
            Await.result(fResp, 15 seconds)
          } catch {
            case e: TimeoutException =>
              throw new RecoverableActorError(f"Timeout while trying to retrieve instances for context [$contextName%s]", Some(e))
          }

        doOrDone match {
          case \/-(instances) =>
            instances.right

          case -\/((status, error)) =>
            // Sleeps on the calling thread, then recurses with one fewer attempt. When the
            // attempts run out, the result is the generic message without any server detail.
            if (StatusCode.ServiceUnavailable == status) {
              logger.info("Service unavailable received while trying to get the instances for {}. {} retries left.",
                contextName, retry.howMany - 1)
              Thread.sleep(retry.waitInBetween.toMillis)

              dialSplunk(Retry(retry.howMany - 1, retry.waitInBetween))
            } else {
              val message =
                try {
                  // Expects a body like {"message":[{"text":"a"},{"text":"b"}]}, which gives "a,
                  // b". A non-array message gives an empty string, and a parse failure is logged
                  // and also gives an empty string.
                  val messageJson = error.parseJson.asJsObject()
                  messageJson.fields("message") match {
                    case JsArray(elements) =>
                      elements.map {
                        _.asJsObject.fields("text").asInstanceOf[JsString].value
                      }.mkString(", ")
                    case _ =>
                      ""
                  }
                } catch {
                  case e: Exception =>
                    logger.warn(f"Can not read error message from REST API: $error%s", e)
                    ""
                }
              f"Can not retrieve instance configurations for context: $contextName%s, $message%s".left
            }
        }
      }
    }

    // When no Retry is given, one attempt is made with no pause.
    dialSplunk(retry.getOrElse(Retry(1, 0 seconds)))
  }

  // Returns the search of the context read from the KV Store.
  override def getSearch: String = {
    // Returns the search cached at construction; no request is sent.
    context.search
  }

}
