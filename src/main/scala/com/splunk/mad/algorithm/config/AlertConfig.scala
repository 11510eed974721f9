/*
 * Immutable value holding one Double setting, Naccum, compared by value.
 */
package com.splunk.mad.algorithm.config

case class AlertConfig(Naccum: Double)
