/*
 * Builds a Gson tree from serializer callbacks. Simple values become string properties keyed by
 * tag. Constructed values become arrays, and each add call appends a new object with its own
 * serializer, so nesting follows the DER structure.
 */
package cn.torrilin.data.ex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class JsonDerValueSerializer implements DerValueSerializer {
	
	private JsonObject jsonObject;
	
	public JsonDerValueSerializer(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	public JsonDerValueSerializer() {
		jsonObject = new JsonObject();
	}

	@Override
	public void writeSimple(String tagString, String value) {
		// A repeated tagString in the same object replaces the earlier entry.
		jsonObject.add(tagString, new JsonPrimitive(value));
	}

	@Override
	public DerConstructedSerializer writeConstructed(String tagString) {
		
		final JsonArray child = new JsonArray();
		jsonObject.add(tagString, child);

		return new DerConstructedSerializer() {
			
			private JsonArray array = child;

			@Override
			public DerValueSerializer add() {
				JsonObject element = new JsonObject();
				array.add(element);
				return new JsonDerValueSerializer(element);
			}
		};
	}

	@Override
	public String toString() {
		return jsonObject.toString();
	}
}
