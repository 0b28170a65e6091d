// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.json;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

import net.bytten.gameutil.Vec2D;

/** Converters for game types, for use with JSON.get(converter, key) and JSON.as(converter). */
public final class JSONUtil {
    private JSONUtil() {}

    /** A vector written as [x, y] or as {"x": x, "y": y}. */
    public static final JSON.Converter<Vec2D> cVec2D = new JSON.Converter<Vec2D>(Vec2D.class) {
        @Override public Vec2D convert(JSON json) {
            if (json.isArray()) {
                if (json.size() != 2) throw new JSONException("a vector needs 2 numbers: " + json);
                return new Vec2D(json.get(0).asDouble(), json.get(1).asDouble());
            }
            return new Vec2D(json.getDouble("x"), json.getDouble("y"));
        }
    };

    /** An enum constant written as its name, e.g. "FLAME". */
    public static <E extends Enum<E>> JSON.Converter<E> cEnum(final Class<E> type) {
        return new JSON.Converter<E>(type) {
            @Override public E convert(JSON json) { return Enum.valueOf(type, json.asString()); }
        };
    }

    /**
     * A weighted selection for RandUtil.choice, as an ordered map from option to weight.
     * Written either as an array of options (each weight 1) or as an object whose keys are
     * the options and whose values are the weights, e.g. {"Sir": 3, "Dame": 1}; object keys
     * are read with {@code options} as JSON strings.
     */
    public static <T> JSON.Converter<Map<T, Double>> cSelection(final JSON.Converter<T> options) {
        return new JSON.Converter<Map<T, Double>>(Map.class) {
            @Override public Map<T, Double> convert(JSON json) {
                Map<T, Double> out = new LinkedHashMap<>();
                if (json.isArray()) {
                    for (JSON o : json.asArray()) out.merge(options.convert(o), 1.0, Double::sum);
                } else {
                    for (String k : json.keySet())
                        out.merge(options.convert(new JSON(k)), json.getDouble(k), Double::sum);
                }
                return out;
            }
        };
    }
}
