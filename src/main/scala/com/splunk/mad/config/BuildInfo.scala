/*
 * Holds fixed build metadata. toString renders it on one line, with commit printed in Option form.
 */
package com.splunk.mad.config

/**
 * Build-time Information
 */
case object BuildInfo {

  val name = "SA-ITSI-MetricAD"
  val version = "1.4.23"
  val commit = Option("7374903bbc7b853d4cef11c63f6b2f1db9d58000")
  val branch = "7374903bbc7b853d4cef11c63f6b2f1db9d58000"

  override val toString: String =
    "name: %s, version: %s, commit: %s, branch: %s".format(name, version, commit, branch)

}
