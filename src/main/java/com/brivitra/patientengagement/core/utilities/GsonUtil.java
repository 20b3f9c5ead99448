/*
 * Builds Gson instances and JSON adapters for the server's formats. Dates are read from
 * "/Date(millis)/" strings, with a fallback to an ISO-like pattern. AdjustedLocalDate values are
 * also moved by the offset embedded in the string. ListToMapAdapter turns arrays of Key/Value
 * objects into maps and back, and ColorJsonAdapter reads hex color strings into ints. createGson
 * is the shared entry point, and ListToMapAdapter calls it again for every key and value it
 * converts.
 */
package com.brivitra.patientengagement.core.utilities;

import android.graphics.Color;

import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GsonUtil {

    /**
     * Plain Date fields ignore any embedded offset and keep the raw UTC millis.
     */
    private static Date parseDate(JsonElement json) {
        return parseDateWithOffset(json, false);
    }

    private static Date parseDateWithOffset(JsonElement json, boolean applyTimeZoneOffset) {
        // Matches "/Date(millis)/" with an optional "+hhmm" or "-hhmm" offset
        String datePattern = "\\\\?/Date\\((([+-])?\\d+)(([+-]\\d{2})(\\d{2}))?\\)\\\\?/";
        // The pattern is compiled on every call. It also accepts an escaped form with a backslash
        // before each slash, as in "\/Date(123)\/".
        Pattern pattern = Pattern.compile(datePattern);
        Matcher matcher = pattern.matcher(json.getAsJsonPrimitive().getAsString());
        // Text that isn't the /Date()/ form must match "yyyy-MM-dd'T'HH:mm:ssZ", where Z is a
        // numeric offset such as "2017-02-15T12:00:00-0600". Otherwise a JsonParseException is
        // thrown.
        if (!matcher.matches()) {

            SimpleDateFormat format =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

            try {
                return format.parse(json.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }

        } else {
            // matches() has already consumed the whole input, so replaceAll("$1") returns just
            // group 1. For "/Date(1487176800000-0600)/" that is 1487176800000.
            long date = Long.valueOf(matcher.replaceAll("$1"));
            if (applyTimeZoneOffset) {
                // Without an offset groups 4 and 5 are unmatched and replaceAll puts an empty
                // string in their place, so the isEmpty checks skip the adjustment.
                String hh = matcher.replaceAll("$4");
                String mm = matcher.replaceAll("$5");
                if (hh != null && mm != null && !hh.isEmpty() && !mm.isEmpty()) {
                    int hour = Integer.parseInt(hh);
                    int minute = Integer.parseInt(mm);

                    if (hour < 0) {
                        minute *= -1;
                    }

                    // For "-0600": hour -6, minute 0, offsetSeconds -21600, offset -21,600,000 ms.
                    int offsetSeconds = (((hour * 60) * 60) + (minute * 60));
                    int offset = (offsetSeconds * 1000);
                    // Adds the server offset minus the device offset at that instant. With a
                    // device at -0500 this is -21,600,000 - (-18,000,000) = -3,600,000, which
                    // moves the date back an hour so it shows the server's wall-clock time in the
                    // device zone.
                    long differenceFromDeviceOffsetMilliseconds = (offset - Calendar.getInstance().getTimeZone().getOffset(date));
                    date += differenceFromDeviceOffsetMilliseconds;
                }
            }

            return new Date(date);
        }
    }

    /**
     * Every call returns a new instance; the adapters below are added to each one.
     */
    public static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Two registrations for Date: one for reading and one for writing.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(AdjustedLocalDate.class, new AdjustedLocalDateDeserializer());

        gsonBuilder.disableHtmlEscaping();

        return gsonBuilder.create();
    }

    private static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseDate(json);
        }
    }

    private static class DateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes only the UTC millis with no offset, e.g. "/Date(1487176800000)/", which
            // DateDeserializer reads back to the same instant.
            return new JsonPrimitive(String.format("/Date(%s)/", src.getTime()));
        }
    }

    private static class AdjustedLocalDateDeserializer implements JsonDeserializer<AdjustedLocalDate> {
        @Override
        public AdjustedLocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Unlike plain Date fields, the embedded offset is applied here.
            Date date = parseDateWithOffset(json, true);
            return new AdjustedLocalDate(date);
        }
    }

    /**
     * A base class for parsing Maps from MyChart server responses that look like:
     * "Values": [{
     "Key": 1487176800000,
     "Value": [{},{},{}]
     },
     {
     "Key": 1489596000000,
     "Value": [{},{}]
     }]
     */
    public static class ListToMapAdapter<K, V> implements JsonDeserializer<Map<K, V>>, JsonSerializer<Map<K, V>> {

        //<editor-fold desc="JsonDeserializer">
        @Override
        public Map<K, V> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Stays null and is returned when the JSON is not an array.
            Map<K, V> covidCheckResponseMap = null;
            if (json instanceof JsonArray) {
                JsonArray jsonArray = (JsonArray) json;
                Map<K, V> resultMap = new HashMap<K, V>();
                // Elements that are not objects, and objects lacking either field, are skipped
                // without error.
                for (JsonElement objectElement : jsonArray)
                    if (objectElement instanceof JsonObject) {
                        JsonObject jsonObjectElement = (JsonObject) objectElement;
                        JsonElement keyObject = jsonObjectElement.get(getKeyFieldName());
                        JsonElement valueObject = jsonObjectElement.get(getValueFieldName());
                        if (keyObject != null && valueObject != null) {
                            // typeOfT must be a parameterized Map type such as Map<Long, List<X>>,
                            // which gives the key and value types to parse with.
                            Type[] typeArguments = ((ParameterizedType) typeOfT).getActualTypeArguments();
                            // Keys and values are parsed with a fresh createGson() rather than the
                            // context, so only the adapters registered there apply to them.
                            K key = createGson().fromJson(keyObject, typeArguments[0]);
                            V value = createGson().fromJson(valueObject, typeArguments[1]);
                            // A repeated key replaces the earlier value, so the last entry wins.
                            resultMap.put(key, value);
                        }
                    }
                return resultMap;
            }
            return covidCheckResponseMap;
        }
        //</editor-fold>

        // <editor-fold desc="JsonSerializer">
        @Override
        public JsonElement serialize(Map<K, V> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonArray ret = new JsonArray();
            // A null map produces an empty JSON array, and entries follow the map's own iteration
            // order.
            if (src != null)
                for (K key : src.keySet()) {
                    V value = src.get(key);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.add(getKeyFieldName(), createGson().toJsonTree(key));
                    jsonObject.add(getValueFieldName(), createGson().toJsonTree(value));
                    ret.add(jsonObject);
                }
            return ret;
        }
        //</editor-fold>

        public String getKeyFieldName() {
            // Subclasses can override this and getValueFieldName to read and write other field
            // names.
            return "Key";
        }

        public String getValueFieldName() {
            return "Value";
        }
    }

    /**
     * Handles deserializing Core Colors from hex strings. Supports RRGGBB and AARRGGBB string formats.
     */
    public static class ColorJsonAdapter implements JsonDeserializer<Integer> {

        // <editor-fold desc="JsonDeserializer">
        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Returns a boxed int, so colors come out as the int form Android uses for colors.
            return parseColorString(json.getAsString());
        }
        // </editor-fold>

        /**
          Called from deserialize
         * @param color Hex color to parse. Supports RRGGBB and AARRGGBB string formats.
         * @return The color's value as a decimal RGB or ARGB value, or 0 if the string is blank
         */
        public static int parseColorString(String color) {
            int colorValue = 0;
            // Blank input gives 0 and no exception.
            if (StringUtils.isBlank(color)) {
                return colorValue;
            }
            // First try to simply parse using the android color engine
            try {
                // Android's parser is tried first; parseHexColor is only used if it throws.
                colorValue = Color.parseColor(color);
            } catch (Exception e) {
                // Fall back to parsing the hex string directly
                if (e instanceof RuntimeException) {
                    colorValue = parseHexColor(color);
                } else {
                    // Checked exceptions are rethrown as they are; only unchecked ones lead to the
                    // hex fallback.
                    throw e;
                }
            }
            return colorValue;
        }

        /**
         * Parses a #RRGGBB or #AARRGGBB string; #RRGGBB gets a fully opaque alpha.
         */
        private static int parseHexColor(String colorString) {
            // Input without a leading '#' is rejected. Non-hex digits make Long.parseLong throw
            // NumberFormatException.
            if (colorString.charAt(0) == '#') {
                // Use a long to avoid rollovers on #ffXXXXXX
                long color = Long.parseLong(colorString.substring(1), 16);
                // "#336699" is 7 characters, so alpha ff is added, giving 0xff336699. As an int
                // that is -13408615.
                if (colorString.length() == 7) {
                    // Set the alpha value
                    color |= 0x00000000ff000000;
                } else if (colorString.length() != 9) {

                    // Only 7- or 9-character strings (#RRGGBB or #AARRGGBB) are accepted.
                    throw new IllegalArgumentException("Unknown color");
                }
                // Cast long to integer (long is 64 bits which has losses integer).
                return (int) color;
            }
            throw new IllegalArgumentException("Unknown color");
        }
    }

}
