/*
 * Supplies implicit spray-json formats for the chunked protocol's messages, mostly derived from
 * case-class constructors. Incoming metadata goes through one polymorphic format that picks the
 * concrete type from the header's action field, and is written back by delegating to that concrete
 * type's own format.
 */
package com.splunk

import com.splunk.mad.util.JsonUtil
import spray.json.DefaultJsonProtocol._
import spray.json._

package object chunked {
  implicit val inspectorLevelFormat: JsonFormat[InspectorLevel] =
    // Encoded as a bare JSON string holding the level's name, and decoded back through valueOf.
    JsonUtil.jsonStringFormat[InspectorLevel](InspectorLevel.valueOf, { x ⇒ x.name})
  implicit val searchInfoFormat: RootJsonFormat[SearchInfo] = jsonFormat5(SearchInfo)
  implicit val inspectorFormat: RootJsonFormat[Inspector] = jsonFormat1(Inspector)
  implicit val getinfoFormat: RootJsonFormat[ChunkedGetInfoIn] = jsonFormat2(ChunkedGetInfoIn)
  implicit val executeFormat: RootJsonFormat[ChunkedExecuteIn] = jsonFormat1(ChunkedExecuteIn)
  implicit val getinfoOutFormat: RootJsonFormat[ChunkedGetInfoOut] = jsonFormat4(ChunkedGetInfoOut)
  implicit val executeOutFormat: RootJsonFormat[ChunkedExecuteOut] = jsonFormat3(ChunkedExecuteOut)
  implicit def metadataFormat = new JsonFormat[ChunkedMetadataIn] {
    def read(json: JsValue): ChunkedMetadataIn = json match {
      case JsObject(fields) ⇒
        // Only the exact strings "getinfo" and "execute" are accepted; a missing or different
        // action, like a non-object header, raises a deserialization error showing the
        // pretty-printed input.
        fields.get ("action") match {
          case Some(JsString ("getinfo") ) ⇒
            json.convertTo[ChunkedGetInfoIn]
          case Some(JsString ("execute") ) ⇒
            json.convertTo[ChunkedExecuteIn]
          case _ ⇒
            deserializationError ("Unsupported protocol header: \n" + json.prettyPrint)
        }
      case _ ⇒
        deserializationError ("Unsupported protocol header: \n" + json.prettyPrint)
    }
    def write(obj: ChunkedMetadataIn): JsValue = obj match {
      case inObj: ChunkedGetInfoIn ⇒ inObj.toJson
      case inObj: ChunkedExecuteIn ⇒ inObj.toJson
    }
  }
}
