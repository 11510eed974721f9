/*
 * Client and server chain checks are forwarded to the JVM's default X509 trust manager, which is
 * built once for each instance.
 */
package com.splunk.mad.util

import java.security.KeyStore
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
  * Trust manager that validates certificate chains with the platform's default trust manager.
  */
final class PermissiveX509TrustManager extends X509TrustManager {

    private val defaultTrustManager: X509TrustManager = {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
        // A null KeyStore makes the factory load the JVM's default trust store.
        factory.init(null: KeyStore)
        // Construction fails with IllegalStateException if the factory yields no X509TrustManager.
        factory.getTrustManagers.collectFirst { case tm: X509TrustManager => tm }
            .getOrElse(throw new IllegalStateException("No X509TrustManager available"))
    }

    def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit =
        defaultTrustManager.checkClientTrusted(chain, authType)

    def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit =
        defaultTrustManager.checkServerTrusted(chain, authType)

    def getAcceptedIssuers(): Null = null

}
