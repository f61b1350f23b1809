package com.velledex.json.impl;

import com.velledex.json.JsonArray;
import com.velledex.json.JsonObject;
import com.velledex.json.JsonParser;
import com.velledex.json.JsonString;
import com.velledex.json.JsonValue;
import com.velledex.settings.logging.LoggerProvider;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * JSON reader (strict RFC 8259 text), writer, and the binding of JSON to plain Java objects
 * through their fields. Dates travel as milliseconds since the epoch.
 */
public class DefaultJsonParser implements JsonParser {

    private static final Logger log = LoggerProvider.INSTANCE.getLogger(DefaultJsonParser.class.getName());

    @Override
    public JsonArray parseArray(String json) {
        try {
            JsonValue value = read(json);
            if (value.isArray()) {
                return (JsonArray) value;
            }
            log.warn("Not a JSON array: {}", json);
        } catch (IllegalArgumentException e) {
            log.warn("Malformed JSON array: {}", e.getMessage());
        }
        return new JsonArray(new ArrayList<JsonValue>());
    }

    @Override
    public <T> T fromJson(String json, Class<T> type) {
        return type.cast(bind(read(json), type));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> LinkedList<T> fromJsonList(String json, Class<T> elementType) {
        JsonValue value = read(json);
        if (!value.isArray()) {
            throw new IllegalArgumentException("Expected a JSON array");
        }
        LinkedList<T> list = new LinkedList<T>();
        JsonArray array = (JsonArray) value;
        for (int i = 0; i < array.size(); i++) {
            list.add((T) bind(array.get(i), elementType));
        }
        return list;
    }

    @Override
    public String toJson(Object value) {
        return toTree(value).toString();
    }

    // ---- reading

    static JsonValue read(String json) {
        if (json == null) {
            throw new IllegalArgumentException("No JSON text");
        }
        Reader reader = new Reader(json);
        reader.skipSpace();
        JsonValue value = reader.value();
        reader.skipSpace();
        if (reader.pos < json.length()) {
            throw reader.error("Unexpected text after the value");
        }
        return value;
    }

    private static final class Reader {
        private final String s;
        int pos;

        Reader(String s) {
            this.s = s;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at offset " + pos);
        }

        void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                    return;
                }
                pos++;
            }
        }

        char next() {
            if (pos >= s.length()) {
                throw error("Unexpected end of JSON text");
            }
            return s.charAt(pos++);
        }

        void expect(char c) {
            skipSpace();
            if (next() != c) {
                pos--;
                throw error("Expected '" + c + "'");
            }
        }

        JsonValue value() {
            if (pos >= s.length()) {
                throw error("Unexpected end of JSON text");
            }
            char c = s.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return new JsonString(string());
                case 't': return word("true", JsonValue.TRUE);
                case 'f': return word("false", JsonValue.FALSE);
                case 'n': return word("null", JsonValue.NULL);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return number();
                    }
                    throw error("Unexpected character '" + c + "'");
            }
        }

        private JsonValue word(String word, JsonValue value) {
            if (!s.startsWith(word, pos)) {
                throw error("Unknown literal");
            }
            pos += word.length();
            return value;
        }

        private JsonValue object() {
            pos++;
            Map<String, JsonValue> members = new LinkedHashMap<String, JsonValue>();
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == '}') {
                pos++;
                return new JsonObject(members);
            }
            while (true) {
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != '"') {
                    throw error("Expected a member name");
                }
                String name = string();
                expect(':');
                skipSpace();
                members.put(name, value());
                skipSpace();
                char c = next();
                if (c == '}') {
                    return new JsonObject(members);
                }
                if (c != ',') {
                    pos--;
                    throw error("Expected ',' or '}'");
                }
            }
        }

        private JsonValue array() {
            pos++;
            List<JsonValue> values = new ArrayList<JsonValue>();
            skipSpace();
            if (pos < s.length() && s.charAt(pos) == ']') {
                pos++;
                return new JsonArray(values);
            }
            while (true) {
                skipSpace();
                values.add(value());
                skipSpace();
                char c = next();
                if (c == ']') {
                    return new JsonArray(values);
                }
                if (c != ',') {
                    pos--;
                    throw error("Expected ',' or ']'");
                }
            }
        }

        private String string() {
            pos++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return sb.toString();
                }
                if (c < 0x20) {
                    pos--;
                    throw error("Control character in string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > s.length()) {
                            throw error("Short \\u escape");
                        }
                        try {
                            if (!s.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
                                throw error("Bad \\u escape");
                            }
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException nfe) {
                            throw error("Bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default:
                        pos--;
                        throw error("Bad escape");
                }
            }
        }

        private JsonValue number() {
            int start = pos;
            if (s.charAt(pos) == '-') {
                pos++;
            }
            if (pos < s.length() && s.charAt(pos) == '0') {
                pos++;
            } else if (digits() == 0) {
                throw error("Bad number");
            }
            if (pos < s.length() && s.charAt(pos) == '.') {
                pos++;
                if (digits() == 0) {
                    throw error("Bad number");
                }
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                pos++;
                if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                if (digits() == 0) {
                    throw error("Bad number");
                }
            }
            return JsonValue.number(s.substring(start, pos));
        }

        private int digits() {
            int start = pos;
            while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                pos++;
            }
            return pos - start;
        }
    }

    // ---- writing

    static JsonValue toTree(Object value) {
        if (value == null) {
            return JsonValue.NULL;
        }
        if (value instanceof JsonValue) {
            return (JsonValue) value;
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return new JsonString(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? JsonValue.TRUE : JsonValue.FALSE;
        }
        if (value instanceof Number) {
            if ((value instanceof Double && !Double.isFinite((Double) value))
                    || (value instanceof Float && !Float.isFinite((Float) value))) {
                throw new IllegalArgumentException("JSON has no number " + value);
            }
            return JsonValue.number(value.toString());
        }
        if (value instanceof Enum) {
            return new JsonString(((Enum<?>) value).name());
        }
        if (value instanceof Date) {
            return JsonValue.number(Long.toString(((Date) value).getTime()));
        }
        if (value instanceof Map) {
            Map<String, JsonValue> members = new LinkedHashMap<String, JsonValue>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object key = e.getKey();
                members.put(key instanceof Enum ? ((Enum<?>) key).name() : String.valueOf(key),
                        toTree(e.getValue()));
            }
            return new JsonObject(members);
        }
        if (value instanceof Collection) {
            List<JsonValue> values = new ArrayList<JsonValue>();
            for (Object o : (Collection<?>) value) {
                values.add(toTree(o));
            }
            return new JsonArray(values);
        }
        if (value.getClass().isArray()) {
            List<JsonValue> values = new ArrayList<JsonValue>();
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(toTree(Array.get(value, i)));
            }
            return new JsonArray(values);
        }
        Map<String, JsonValue> members = new LinkedHashMap<String, JsonValue>();
        for (Field f : fields(value.getClass())) {
            try {
                Object fieldValue = f.get(value);
                if (fieldValue != null) {
                    members.put(f.getName(), toTree(fieldValue));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return new JsonObject(members);
    }

    /**
     * The instance fields of type and its superclasses, superclass fields first; static,
     * transient and synthetic fields are left out.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<Field>();
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    own.add(f);
                }
            }
            result.addAll(0, own);
        }
        return result;
    }

    // ---- binding

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object bind(JsonValue value, Type type) {
        Class<?> raw = rawClass(type);
        if (value.isNull()) {
            if (raw.isPrimitive()) {
                throw new IllegalArgumentException("null for " + raw);
            }
            return null;
        }
        if (raw == Object.class) {
            return natural(value);
        }
        if (JsonValue.class.isAssignableFrom(raw)) {
            return raw.cast(value);
        }
        if (raw == String.class) {
            return value.isString() ? ((JsonString) value).asString() : scalar(value, raw).toString();
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw) || raw == Boolean.class
                || raw == Character.class) {
            return number(scalarText(value, raw), raw);
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, scalarText(value, raw));
        }
        if (raw == Date.class) {
            return new Date((Long) number(scalarText(value, raw), Long.class));
        }
        if (raw.isArray()) {
            JsonArray array = asArray(value, raw);
            Type componentType = type instanceof GenericArrayType
                    ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            Object result = Array.newInstance(raw.getComponentType(), array.size());
            for (int i = 0; i < array.size(); i++) {
                Array.set(result, i, bind(array.get(i), componentType));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            JsonArray array = asArray(value, raw);
            Type elementType = typeArgument(type, 0);
            Collection collection;
            if (EnumSet.class.isAssignableFrom(raw)) {
                collection = EnumSet.noneOf((Class<Enum>) rawClass(elementType));
            } else if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers())) {
                collection = (Collection) instantiate(raw);
            } else if (SortedSet.class.isAssignableFrom(raw)) {
                collection = new TreeSet();
            } else if (Set.class.isAssignableFrom(raw)) {
                collection = new HashSet();
            } else if (raw.isAssignableFrom(LinkedList.class)) {
                collection = new LinkedList();
            } else {
                collection = new ArrayList();
            }
            for (int i = 0; i < array.size(); i++) {
                collection.add(bind(array.get(i), elementType));
            }
            return collection;
        }
        if (!value.isObject()) {
            throw new IllegalArgumentException("Expected a JSON object for " + raw.getName() + ": " + value);
        }
        JsonObject object = (JsonObject) value;
        if (Map.class.isAssignableFrom(raw)) {
            Map map;
            if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers())) {
                map = (Map) instantiate(raw);
            } else if (SortedMap.class.isAssignableFrom(raw)) {
                map = new TreeMap();
            } else {
                map = new LinkedHashMap();
            }
            Type keyType = typeArgument(type, 0);
            Type valueType = typeArgument(type, 1);
            for (Map.Entry<String, JsonValue> e : object.members().entrySet()) {
                map.put(bind(new JsonString(e.getKey()), keyType), bind(e.getValue(), valueType));
            }
            return map;
        }
        Object result = instantiate(raw);
        for (Field f : fields(raw)) {
            if (object.has(f.getName())
                    && !(object.get(f.getName()).isNull() && f.getType().isPrimitive())) {
                Object fieldValue = bind(object.get(f.getName()), f.getGenericType());
                if (fieldValue != null || !f.getType().isPrimitive()) {
                    try {
                        f.set(result, fieldValue);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return result;
    }

    private static JsonArray asArray(JsonValue value, Class<?> raw) {
        if (!value.isArray()) {
            throw new IllegalArgumentException("Expected a JSON array for " + raw.getName() + ": " + value);
        }
        return (JsonArray) value;
    }

    private static Object scalar(JsonValue value, Class<?> raw) {
        if (value.isObject() || value.isArray()) {
            throw new IllegalArgumentException("Expected a plain value for " + raw.getName() + ": " + value);
        }
        return value;
    }

    private static String scalarText(JsonValue value, Class<?> raw) {
        return value.isString() ? ((JsonString) value).asString() : scalar(value, raw).toString();
    }

    private static Object number(String text, Class<?> raw) {
        try {
            if (raw == boolean.class || raw == Boolean.class) {
                if (!text.equals("true") && !text.equals("false")) {
                    throw new IllegalArgumentException("Not a boolean: " + text);
                }
                return Boolean.valueOf(text);
            }
            if (raw == char.class || raw == Character.class) {
                if (text.length() != 1) {
                    throw new IllegalArgumentException("Not a character: " + text);
                }
                return text.charAt(0);
            }
            if (raw == double.class || raw == Double.class) {
                return Double.valueOf(text);
            }
            if (raw == float.class || raw == Float.class) {
                return Float.valueOf(text);
            }
            if (raw == BigDecimal.class) {
                return new BigDecimal(text);
            }
            BigDecimal exact = new BigDecimal(text);
            if (raw == long.class || raw == Long.class) {
                return exact.longValueExact();
            }
            if (raw == int.class || raw == Integer.class) {
                return exact.intValueExact();
            }
            if (raw == short.class || raw == Short.class) {
                return exact.shortValueExact();
            }
            if (raw == byte.class || raw == Byte.class) {
                return exact.byteValueExact();
            }
            if (raw == Number.class) {
                return Double.valueOf(text);
            }
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Not a " + raw.getSimpleName() + ": " + text, e);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + text, e);
        }
        throw new IllegalArgumentException("Cannot bind " + raw.getName());
    }

    /**
     * A value for a field typed Object: String, Long or Double, Boolean, Map or List.
     */
    private static Object natural(JsonValue value) {
        if (value.isString()) {
            return ((JsonString) value).asString();
        }
        if (value.isBoolean()) {
            return value == JsonValue.TRUE;
        }
        if (value.isNumber()) {
            String text = value.toString();
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                try {
                    return Long.valueOf(text);
                } catch (NumberFormatException e) {
                    // too large for a long
                }
            }
            return Double.valueOf(text);
        }
        if (value.isArray()) {
            return bind(value, List.class);
        }
        return bind(value, Map.class);
    }

    private static Object instantiate(Class<?> raw) {
        if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
            throw new IllegalArgumentException("Cannot create " + raw.getName());
        }
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + raw.getName(), e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }
}
