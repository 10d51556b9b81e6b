// Stand-in for the uni-app runtime's JSON: stringify of arrays and UTSObjects' fields through
// Android's org.json.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject

import java.lang.reflect.Modifier

object JSON {
	/**
	 * A bare string comes back unquoted, unlike JavaScript's JSON.stringify, which quotes it.
	 */
	fun stringify(value: Any?): String? = toJson(value).toString()

	private fun toJson(value: Any?): Any = when (value) {
		null -> JSONObject.NULL
		is Collection<*> -> JSONArray(value.map { toJson(it) })
		is UTSObject -> {
			val json = JSONObject()
			var type: Class<*>? = value.javaClass
			while (type != null && type != UTSObject::class.java) {
				for (field in type.declaredFields) {
					if (Modifier.isStatic(field.modifiers) || json.has(field.name)) continue
					field.isAccessible = true
					json.put(field.name, toJson(field.get(value)))
				}
				type = type.superclass
			}
			json
		}
		else -> value
	}
}
