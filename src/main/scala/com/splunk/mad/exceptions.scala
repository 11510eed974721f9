/*
 * Fatal and recoverable actor error exceptions, each carrying a reason and optional throwable.
 */
package com.splunk.mad

case class FatalActorError(reason: String, throwable: Option[Throwable] = None) extends Exception(reason)

case class RecoverableActorError(reason: String, throwable: Option[Throwable] = None) extends Exception(reason)
