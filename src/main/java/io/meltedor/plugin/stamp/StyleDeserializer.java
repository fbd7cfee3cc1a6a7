/*
 * Gson adapter that reads a Style from a JSON string and falls back to plain instead of failing on
 * an unknown name.
 */
package io.meltedor.plugin.stamp;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import io.meltedor.plugin.stamp.api.Style;

import java.lang.reflect.Type;

public class StyleDeserializer implements JsonDeserializer<Style>,NotObfuscated {

    @Override
    public Style deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // JSON objects and arrays are rejected with a parse error; only a primitive gets through.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The style should be a string value, like plain, bold, italic, bolditalic");
        }
        String value = json.getAsString();
        if (value == null)
            value = "plain";
        try {
            // valueOf matches constant names exactly, so any other spelling, including a different
            // case, becomes plain.
            return Style.valueOf(value);
        } catch (IllegalArgumentException e) {
            return Style.plain;
        }
    }
}
