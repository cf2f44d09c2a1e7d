// Stand-in for the platform library's JSON builder (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

import java.util.List;

/**
 * Builds one JSON object text: append(...) adds "name":value pairs in call order, flip() closes
 * the object, toString() gives the text. String values are escaped and quoted (null gives null).
 * A builder made with (json, true) holds ready JSON text and is written verbatim wherever it is
 * appended.
 */
public class JsonBuilder {

    private final StringBuilder sb;
    private boolean raw;
    private boolean flipped;
    private boolean empty = true;

    public JsonBuilder() {
        sb = new StringBuilder(128).append('{');
    }

    public JsonBuilder(String value, boolean isRaw) {
        if (isRaw) {
            sb = new StringBuilder(value == null ? "null" : value);
            raw = true;
        } else {
            sb = new StringBuilder(128).append('"').append(JsonUtil.toJsonStr(value)).append('"');
            raw = true;
        }
    }

    private JsonBuilder name(String name) {
        if (raw || flipped) {
            throw new IllegalStateException("JsonBuilder is closed: " + sb);
        }
        if (!empty) {
            sb.append(',');
        }
        empty = false;
        sb.append('"').append(JsonUtil.toJsonStr(name)).append("\":");
        return this;
    }

    public JsonBuilder append(String name, String value) {
        name(name);
        if (value == null) {
            sb.append("null");
        } else {
            sb.append('"').append(JsonUtil.toJsonStr(value)).append('"');
        }
        return this;
    }

    public JsonBuilder append(String name, long value) {
        name(name).sb.append(value);
        return this;
    }

    public JsonBuilder append(String name, int value) {
        name(name).sb.append(value);
        return this;
    }

    public JsonBuilder append(String name, boolean value) {
        name(name).sb.append(value);
        return this;
    }

    public JsonBuilder append(String name, JsonBuilder value) {
        name(name).sb.append(value == null ? "null" : value.toString());
        return this;
    }

    public JsonBuilder appendLongArr(String name, long[] values) {
        name(name);
        if (values == null) {
            sb.append("null");
            return this;
        }
        sb.append('[');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        sb.append(']');
        return this;
    }

    public JsonBuilder appendLongList(String name, List<Long> values) {
        name(name);
        if (values == null) {
            sb.append("null");
            return this;
        }
        sb.append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values.get(i));
        }
        sb.append(']');
        return this;
    }

    /** A null list is written as an empty array. */
    public JsonBuilder appendJsonArr(String name, List<JsonBuilder> values) {
        name(name).sb.append('[');
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                JsonBuilder v = values.get(i);
                sb.append(v == null ? "null" : v.toString());
            }
        }
        sb.append(']');
        return this;
    }

    /** Closes the object; later calls do nothing. */
    public JsonBuilder flip() {
        if (!raw && !flipped) {
            sb.append('}');
            flipped = true;
        }
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
