/**
 * Stand-in for the JS side of React Native: records every event emitted to JS
 * (RCTDeviceEventEmitter.emit), every Callback invoke and every Promise resolve/reject, in order.
 * Tests and the start command read them with events(), take(name) and clear(); setListener sees
 * each as it happens; toJson gives a payload as JSON.
 */
package com.facebook.react.bridge;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * No JavaScript runs here: emitted events, callback arguments and promise settlements are only
 * appended to a static list, kept until clear(), instead of being delivered to a JS runtime.
 */
public final class JsHost {
    /** kind: "event", "callback", "resolve" or "reject"; payload: the event's data, the callback's argument list, the resolved value, or {code, message}. */
    public record Event(String kind, String name, Object payload) {
    }

    private static final List<Event> EVENTS = new ArrayList<>();
    private static volatile Consumer<Event> listener;

    private JsHost() {
    }

    static void emit(String eventName, Object data) {
        record(new Event("event", eventName, data));
    }

    public static Callback callback(String name) {
        return new Callback() {
            private boolean invoked;

            @Override
            public void invoke(Object... args) {
                synchronized (this) {
                    if (invoked) {
                        throw new RuntimeException("Illegal callback invocation from native module. This callback type only permits a single invocation from native code.");
                    }
                    invoked = true;
                }
                record(new Event("callback", name, new ArrayList<>(Arrays.asList(args))));
            }
        };
    }

    public static Promise promise(String name) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                record(new Event("resolve", name, value));
            }

            @Override
            public void reject(String code, String message) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", code);
                error.put("message", message);
                record(new Event("reject", name, error));
            }

            @Override
            public void reject(String code, Throwable throwable) {
                reject(code, throwable.getMessage());
            }
        };
    }

    private static void record(Event event) {
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
        Consumer<Event> current = listener;
        if (current != null) {
            current.accept(event);
        }
    }

    public static List<Event> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static Object take(String name) {
        synchronized (EVENTS) {
            for (int i = EVENTS.size() - 1; i >= 0; i--) {
                if (EVENTS.get(i).name().equals(name)) {
                    return EVENTS.get(i).payload();
                }
            }
        }
        return null;
    }

    public static void clear() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }

    public static void setListener(Consumer<Event> eventListener) {
        listener = eventListener;
    }

    static Object plain(Object value) {
        if (value instanceof WritableMap) {
            return ((WritableMap) value).toHashMap();
        }
        if (value instanceof WritableNativeArray) {
            return ((WritableNativeArray) value).toArrayList();
        }
        return value;
    }

    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof WritableNativeMap) {
            value = ((WritableNativeMap) value).values();
        } else if (value instanceof WritableNativeArray) {
            value = ((WritableNativeArray) value).values();
        }
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            out.append(value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                out.append("null");
            } else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                out.append((long) d);
            } else {
                out.append(value);
            }
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            write(out, items);
        } else {
            writeString(out, String.valueOf(value));
        }
    }

    private static void writeString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
