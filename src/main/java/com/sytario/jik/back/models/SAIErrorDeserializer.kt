/*
 * Gson deserializer that builds an SAIError from a JSON object's code and msg fields, using 0 and
 * an empty message when they are missing or null.
 */
package com.sytario.jik.back.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class SAIErrorDeserializer : JsonDeserializer<SAIError> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): SAIError {
        // Arrays, primitives and JSON null all produce the no-argument SAIError.
        if (!json.isJsonObject) {
            return SAIError()
        }

        val jsonObject = json.asJsonObject
        // Accept both lower- and upper-case field names
        val codeElement = jsonObject.get("code") ?: jsonObject.get("Code")
        val msgElement = jsonObject.get("msg") ?: jsonObject.get("Msg")

        val code = when {
            codeElement == null || codeElement.isJsonNull -> 0
            codeElement.isJsonPrimitive && codeElement.asJsonPrimitive.isNumber -> codeElement.asInt
            else -> codeElement.asString.toIntOrNull() ?: 0
        }

        val msg = if (msgElement == null || msgElement.isJsonNull) {
            ""
        } else {
            msgElement.asString
        }

        return SAIError(code, msg)
    }
}
