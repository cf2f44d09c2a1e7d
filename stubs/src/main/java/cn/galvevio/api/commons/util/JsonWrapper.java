// Stand-in for the platform library's JSON reader (outside code): only the members this project calls.
package cn.galvevio.api.commons.util;

import java.io.IOException;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Read access to a parsed JSON text (Jackson 1.x tree). A name may be a dotted path ("a.data")
 * when no field of that exact name exists. Missing fields give null, 0 or false.
 */
public class JsonWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode root;

    public JsonWrapper(String json) throws IOException {
        if (json == null) {
            throw new IOException("null json text");
        }
        this.root = MAPPER.readTree(json);
    }

    private JsonWrapper(JsonNode node) {
        this.root = node;
    }

    public JsonNode getRootNode() {
        return root;
    }

    private JsonNode find(String name) {
        if (root == null || name == null) {
            return null;
        }
        JsonNode node = root.get(name);
        if (node == null && name.indexOf('.') > 0) {
            node = root;
            for (String part : name.split("\\.")) {
                node = node.get(part);
                if (node == null) {
                    return null;
                }
            }
        }
        return node;
    }

    /** The node, or null when missing. */
    public JsonNode getJsonNode(String name) {
        return find(name);
    }

    /** The node as stored, including a JSON null; null when missing. */
    public JsonNode getRawJsonNode(String name) {
        return find(name);
    }

    /** A wrapper of the sub-node, or null when missing. */
    public JsonWrapper getNode(String name) {
        JsonNode node = find(name);
        return node == null ? null : new JsonWrapper(node);
    }

    public boolean isNull() {
        return root == null || root.isNull() || root.isMissingNode();
    }

    /** Text of a value field (numbers as their digits), JSON of a container; null when missing or null. */
    public String get(String name) {
        JsonNode node = find(name);
        if (node == null || node.isNull()) {
            return null;
        }
        return node.isContainerNode() ? node.toString() : node.asText();
    }

    public String getString(String name) {
        return get(name);
    }

    public long getLong(String name) {
        JsonNode node = find(name);
        return node == null ? 0L : node.asLong(0L);
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, int defaultValue) {
        JsonNode node = find(name);
        return node == null ? defaultValue : node.asInt(defaultValue);
    }

    public boolean getBoolean(String name) {
        JsonNode node = find(name);
        return node != null && node.asBoolean(false);
    }

    /** An array of numbers (or numeric texts), or a comma-separated text; null when missing. */
    public long[] getLongArr(String name) {
        JsonNode node = find(name);
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isArray()) {
            long[] arr = new long[node.size()];
            int i = 0;
            for (Iterator<JsonNode> it = node.getElements(); it.hasNext();) {
                arr[i++] = it.next().asLong();
            }
            return arr;
        }
        String text = node.asText().trim();
        if (text.length() == 0) {
            return new long[0];
        }
        String[] parts = text.split(",");
        long[] arr = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            arr[i] = Long.parseLong(parts[i].trim());
        }
        return arr;
    }

    @Override
    public String toString() {
        return root == null ? "null" : root.toString();
    }
}
