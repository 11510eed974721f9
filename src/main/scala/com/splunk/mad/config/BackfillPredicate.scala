/*
 * Backfill filters render to predicate strings: quoted key=value pairs or raw text left unchanged.
 */
package com.splunk.mad.config

sealed trait BackfillPredicate {
  def renderPredicate: String
}

case class KV(k: String, v: String) extends BackfillPredicate {
  /**
   * Backslashes are doubled first so those added for | and " aren't doubled again; a|b becomes
   * a\|b.
   */
  val escaped = v.replaceAll("\\\\", "\\\\\\\\")
    .replaceAll("\\|", "\\\\|")
    .replaceAll("\\\"", "\\\\\"")

  override val renderPredicate = s"""$k="$escaped""""
}

case class SPLPredicate(s: String) extends BackfillPredicate {
  override val renderPredicate = s
}
