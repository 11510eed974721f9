/*
 * Immutable case class bundling nine settings: three Boolean flags, four Int counts and two Double
 * ratios, passed around as one value.
 */
package com.splunk.mad.algorithm.config

/**
 * No field is checked on construction, so zero or negative counts are accepted as given.
 */
case class NormalizationConfig(batch: Boolean,
                               Ninit: Int,
                               Nshift: Int,
                               Nwindow: Int,
                               MAratio: Double,
                               Ntrend: Int,
                               NArm: Boolean,
                               maxNAratio: Double,
                               trendOnly: Boolean)
