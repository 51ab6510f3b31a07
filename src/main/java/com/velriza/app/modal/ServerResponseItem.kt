/*
 * Holds the server's reply envelope as Gson parses it: list payloads go in data and single objects
 * in dataObject. Keys missing from the reply stay null.
 */
package com.velriza.app.modal

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class ServerResponseItem(

		@SerializedName("data")
		var data: JsonArray? = null,

		@SerializedName("data_object")
		var dataObject: JsonObject? = null,

		@SerializedName("message")
		var message: String? = null,

		@SerializedName("success")
		var success: Boolean? = null
)
