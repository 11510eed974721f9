/*
 * Carries two integer settings, windowSize and stepSize, as an immutable case class.
 */
package com.splunk.mad.algorithm.config


case class WindowConfig(windowSize: Int,
                        stepSize: Int)
