/*
 * Turns a JSON value into a java.awt.Color for Gson. A value beginning with '#' is decoded as a
 * hex color. Other strings are looked up, ignoring case, in a table of CSS color names that a
 * static initializer fills once when the class loads. Unknown names fall back to white, and
 * non-primitive JSON values are rejected.
 */
package io.meltedor.plugin.stamp;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ColorDeserializer implements JsonDeserializer<Color>, NotObfuscated {
    /**
     * Keys are lowercase CSS names, because deserialize lowercases its input before the lookup.
     * The table is written only in the static initializer and is only read afterwards.
     */
    private static Map<String, Color> cssColors = new HashMap<>();

    static {
        // Both the "gray" and "grey" spellings are entered with equal values, so either spelling
        // resolves the same way.
        cssColors.put("aliceblue", fromHex("#F0F8FF"));
        cssColors.put("antiquewhite", fromHex("#FAEBD7"));
        cssColors.put("aqua", fromHex("#00FFFF"));
        cssColors.put("aquamarine", fromHex("#7FFFD4"));
        cssColors.put("azure", fromHex("#F0FFFF"));
        cssColors.put("beige", fromHex("#F5F5DC"));
        cssColors.put("bisque", fromHex("#FFE4C4"));
        cssColors.put("black", fromHex("#000000"));
        cssColors.put("blanchedalmond", fromHex("#FFEBCD"));
        cssColors.put("blue", fromHex("#0000FF"));
        cssColors.put("blueviolet", fromHex("#8A2BE2"));
        cssColors.put("brown", fromHex("#A52A2A"));
        cssColors.put("burlywood", fromHex("#DEB887"));
        cssColors.put("cadetblue", fromHex("#5F9EA0"));
        cssColors.put("chartreuse", fromHex("#7FFF00"));
        cssColors.put("chocolate", fromHex("#D2691E"));
        cssColors.put("coral", fromHex("#FF7F50"));
        cssColors.put("cornflowerblue", fromHex("#6495ED"));
        cssColors.put("cornsilk", fromHex("#FFF8DC"));
        cssColors.put("crimson", fromHex("#DC143C"));
        cssColors.put("cyan", fromHex("#00FFFF"));
        cssColors.put("darkblue", fromHex("#00008B"));
        cssColors.put("darkcyan", fromHex("#008B8B"));
        cssColors.put("darkgoldenrod", fromHex("#B8860B"));
        cssColors.put("darkgray", fromHex("#A9A9A9"));
        cssColors.put("darkgrey", fromHex("#A9A9A9"));
        cssColors.put("darkgreen", fromHex("#006400"));
        cssColors.put("darkkhaki", fromHex("#BDB76B"));
        cssColors.put("darkmagenta", fromHex("#8B008B"));
        cssColors.put("darkolivegreen", fromHex("#556B2F"));
        cssColors.put("darkorange", fromHex("#FF8C00"));
        cssColors.put("darkorchid", fromHex("#9932CC"));
        cssColors.put("darkred", fromHex("#8B0000"));
        cssColors.put("darksalmon", fromHex("#E9967A"));
        cssColors.put("darkseagreen", fromHex("#8FBC8F"));
        cssColors.put("darkslateblue", fromHex("#483D8B"));
        cssColors.put("darkslategray", fromHex("#2F4F4F"));
        cssColors.put("darkslategrey", fromHex("#2F4F4F"));
        cssColors.put("darkturquoise", fromHex("#00CED1"));
        cssColors.put("darkviolet", fromHex("#9400D3"));
        cssColors.put("deeppink", fromHex("#FF1493"));
        cssColors.put("deepskyblue", fromHex("#00BFFF"));
        cssColors.put("dimgray", fromHex("#696969"));
        cssColors.put("dimgrey", fromHex("#696969"));
        cssColors.put("dodgerblue", fromHex("#1E90FF"));
        cssColors.put("firebrick", fromHex("#B22222"));
        cssColors.put("floralwhite", fromHex("#FFFAF0"));
        cssColors.put("forestgreen", fromHex("#228B22"));
        cssColors.put("fuchsia", fromHex("#FF00FF"));
        cssColors.put("gainsboro", fromHex("#DCDCDC"));
        cssColors.put("ghostwhite", fromHex("#F8F8FF"));
        cssColors.put("gold", fromHex("#FFD700"));
        cssColors.put("goldenrod", fromHex("#DAA520"));
        cssColors.put("gray", fromHex("#808080"));
        cssColors.put("grey", fromHex("#808080"));
        cssColors.put("green", fromHex("#008000"));
        cssColors.put("greenyellow", fromHex("#ADFF2F"));
        cssColors.put("honeydew", fromHex("#F0FFF0"));
        cssColors.put("hotpink", fromHex("#FF69B4"));
        cssColors.put("indianred", fromHex("#CD5C5C"));
        cssColors.put("indigo", fromHex("#4B0082"));
        cssColors.put("ivory", fromHex("#FFFFF0"));
        cssColors.put("khaki", fromHex("#F0E68C"));
        cssColors.put("lavender", fromHex("#E6E6FA"));
        cssColors.put("lavenderblush", fromHex("#FFF0F5"));
        cssColors.put("lawngreen", fromHex("#7CFC00"));
        cssColors.put("lemonchiffon", fromHex("#FFFACD"));
        cssColors.put("lightblue", fromHex("#ADD8E6"));
        cssColors.put("lightcoral", fromHex("#F08080"));
        cssColors.put("lightcyan", fromHex("#E0FFFF"));
        cssColors.put("lightgoldenrodyellow", fromHex("#FAFAD2"));
        cssColors.put("lightgray", fromHex("#D3D3D3"));
        cssColors.put("lightgrey", fromHex("#D3D3D3"));
        cssColors.put("lightgreen", fromHex("#90EE90"));
        cssColors.put("lightpink", fromHex("#FFB6C1"));
        cssColors.put("lightsalmon", fromHex("#FFA07A"));
        cssColors.put("lightseagreen", fromHex("#20B2AA"));
        cssColors.put("lightskyblue", fromHex("#87CEFA"));
        cssColors.put("lightslategray", fromHex("#778899"));
        cssColors.put("lightslategrey", fromHex("#778899"));
        cssColors.put("lightsteelblue", fromHex("#B0C4DE"));
        cssColors.put("lightyellow", fromHex("#FFFFE0"));
        cssColors.put("lime", fromHex("#00FF00"));
        cssColors.put("limegreen", fromHex("#32CD32"));
        cssColors.put("linen", fromHex("#FAF0E6"));
        cssColors.put("magenta", fromHex("#FF00FF"));
        cssColors.put("maroon", fromHex("#800000"));
        cssColors.put("mediumaquamarine", fromHex("#66CDAA"));
        cssColors.put("mediumblue", fromHex("#0000CD"));
        cssColors.put("mediumorchid", fromHex("#BA55D3"));
        cssColors.put("mediumpurple", fromHex("#9370DB"));
        cssColors.put("mediumseagreen", fromHex("#3CB371"));
        cssColors.put("mediumslateblue", fromHex("#7B68EE"));
        cssColors.put("mediumspringgreen", fromHex("#00FA9A"));
        cssColors.put("mediumturquoise", fromHex("#48D1CC"));
        cssColors.put("mediumvioletred", fromHex("#C71585"));
        cssColors.put("midnightblue", fromHex("#191970"));
        cssColors.put("mintcream", fromHex("#F5FFFA"));
        cssColors.put("mistyrose", fromHex("#FFE4E1"));
        cssColors.put("moccasin", fromHex("#FFE4B5"));
        cssColors.put("navajowhite", fromHex("#FFDEAD"));
        cssColors.put("navy", fromHex("#000080"));
        cssColors.put("oldlace", fromHex("#FDF5E6"));
        cssColors.put("olive", fromHex("#808000"));
        cssColors.put("olivedrab", fromHex("#6B8E23"));
        cssColors.put("orange", fromHex("#FFA500"));
        cssColors.put("orangered", fromHex("#FF4500"));
        cssColors.put("orchid", fromHex("#DA70D6"));
        cssColors.put("palegoldenrod", fromHex("#EEE8AA"));
        cssColors.put("palegreen", fromHex("#98FB98"));
        cssColors.put("paleturquoise", fromHex("#AFEEEE"));
        cssColors.put("palevioletred", fromHex("#DB7093"));
        cssColors.put("papayawhip", fromHex("#FFEFD5"));
        cssColors.put("peachpuff", fromHex("#FFDAB9"));
        cssColors.put("peru", fromHex("#CD853F"));
        cssColors.put("pink", fromHex("#FFC0CB"));
        cssColors.put("plum", fromHex("#DDA0DD"));
        cssColors.put("powderblue", fromHex("#B0E0E6"));
        cssColors.put("purple", fromHex("#800080"));
        cssColors.put("red", fromHex("#FF0000"));
        cssColors.put("rosybrown", fromHex("#BC8F8F"));
        cssColors.put("royalblue", fromHex("#4169E1"));
        cssColors.put("saddlebrown", fromHex("#8B4513"));
        cssColors.put("salmon", fromHex("#FA8072"));
        cssColors.put("sandybrown", fromHex("#F4A460"));
        cssColors.put("seagreen", fromHex("#2E8B57"));
        cssColors.put("seashell", fromHex("#FFF5EE"));
        cssColors.put("sienna", fromHex("#A0522D"));
        cssColors.put("silver", fromHex("#C0C0C0"));
        cssColors.put("skyblue", fromHex("#87CEEB"));
        cssColors.put("slateblue", fromHex("#6A5ACD"));
        cssColors.put("slategray", fromHex("#708090"));
        cssColors.put("slategrey", fromHex("#708090"));
        cssColors.put("snow", fromHex("#FFFAFA"));
        cssColors.put("springgreen", fromHex("#00FF7F"));
        cssColors.put("steelblue", fromHex("#4682B4"));
        cssColors.put("tan", fromHex("#D2B48C"));
        cssColors.put("teal", fromHex("#008080"));
        cssColors.put("thistle", fromHex("#D8BFD8"));
        cssColors.put("tomato", fromHex("#FF6347"));
        cssColors.put("turquoise", fromHex("#40E0D0"));
        cssColors.put("violet", fromHex("#EE82EE"));
        cssColors.put("wheat", fromHex("#F5DEB3"));
        cssColors.put("white", fromHex("#FFFFFF"));
        cssColors.put("whitesmoke", fromHex("#F5F5F5"));
        cssColors.put("yellow", fromHex("#FFFF00"));
        cssColors.put("yellowgreen", fromHex("#9ACD32"));
    }

    /**
     * The value is checked in order: JSON kind first, then a leading '#', then the name table, and
     * finally the white fallback.
     */
    @Override
    public Color deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // JSON objects and arrays fail here with a parse error. Numbers and booleans are JSON
        // primitives, so they pass this check and are read as strings below.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The color should be a string value, like any css color name or #rrggbb");
        }

        // A primitive such as the number 5 becomes the string "5", which matches no name and so
        // resolves to white.
        String value = json.getAsString();
        if (value == null) {
            value = "";
        }

        // Any string starting with '#' goes to Color.decode. Malformed digits such as "#GG0000"
        // raise a NumberFormatException there rather than a JsonParseException, and they do not
        // fall back to white.
        if (value.startsWith("#")) {
            return fromHex(value);
        }
        // Matching ignores case, so "Red", "RED" and "red" all find the same entry.
        if (cssColors.containsKey(value.toLowerCase())) {
            return cssColors.get(value.toLowerCase());
        }
        // Empty strings and unrecognised names give white instead of an error.
        return Color.WHITE;
    }

    /**
     * Color.decode reads the text as an integer, so "#FF0000" gives red 255, green 0 and blue 0.
     * Alpha is always fully opaque. The table values go through this same method.
     */
    public static Color fromHex(String colorStr) {
        return Color.decode(colorStr);
    }
}
