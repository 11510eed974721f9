package com.splunk

package object mad {
  // Types used across
  object MadTypes {
    /**
     * Seconds as Double, unlike Timestamp in milliseconds as Long: 1.5 here equals 1500 there.
     */
    type SplunkTimestamp = Double //Seconds since Epoch in UTC, with millisec represented after decimal
    type Timestamp = Long // Milliseconds Since Epoch in UTC
    type Raw = Double
    type Median = Double
    type Score = Double
    type Norm = Double
    type Threshold = Double
    type EntityId = String
    type RawDataWindows = Map[EntityId, mad.algorithm.Window[Raw]]
    type SmoothWindow = Map[EntityId, mad.algorithm.Window[Median]]
  }
}
