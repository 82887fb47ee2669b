package com.brirevex.agar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a playback: a Python module's syntax tree stored as JSON. Each node is a JSON array whose
 * first element names it; a bare JSON string, number, true, false or null is a constant. Values are
 * plain Java objects: None null, bool Boolean, int Integer, str String, list List, dict Map.
 */
class MiniPython {

    /** An error raised while playback code runs, carrying its Python type name. */
    static class ExecutionError extends Exception {
        private static final long serialVersionUID = 4170718410371526466L;

        /** Python type name, for instance TypeError */
        final String pyType;

        /** The playback functions the error passed through, innermost first */
        final List<String> trace = new ArrayList<String>();

        ExecutionError(String pyType, String message) {
            super(message);
            this.pyType = pyType;
        }

        /** Type, message and the playback functions the error passed through. */
        String toDetailedString() {
            String s = toString();
            if (!trace.isEmpty()) s += " (in " + String.join(" < ", trace) + ")";
            return s;
        }

        @Override
        public String toString() {
            return pyType + ": " + getMessage();
        }
    }

    /** Receives the errors and the output of the playback. */
    interface Client {
        void onError(ExecutionError e);
        void print(String s) throws ExecutionError;
    }

    /** A function defined with def */
    static class Function {
        final String name;
        final JSONArray params, body;

        Function(String name, JSONArray params, JSONArray body) {
            this.name = name;
            this.params = params;
            this.body = body;
        }
    }

    /** A Java object added with addModule; NAME on it calls its public method NAME. */
    static class Module {
        final Object target;

        Module(Object target) {
            this.target = target;
        }
    }

    /** A module method looked up as module.NAME */
    static class BoundMethod {
        final Object target;
        final String name;

        BoundMethod(Object target, String name) {
            this.target = target;
            this.name = name;
        }
    }

    /** Local names of one function call; null locals stand for the module level. */
    private static class Frame {
        final Map<String, Object> locals;
        final Set<String> globalNames = new HashSet<String>();
        Object result;

        Frame(Map<String, Object> locals) {
            this.locals = locals;
        }
    }

    /** Nodes of the binary operators */
    private static final Set<String> BINARY = new HashSet<String>(Arrays.asList(
        "+", "-", "*", "/", "%", "==", "!=", "<", "<=", ">", ">=", "in", "not in"));

    /** The builtin apply(f, args) */
    private static final Object APPLY = new Object();

    private final Map<String, Object> mGlobals = new HashMap<String, Object>();
    private final Map<String, Module> mModules = new HashMap<String, Module>();
    private Client mClient;

    void setClient(Client client) {
        mClient = client;
    }

    void addModule(String name, Object module) {
        mModules.put(name, new Module(module));
    }

    /** Drops the playback's functions and globals. */
    synchronized void clear() {
        mGlobals.clear();
    }

    /** Reads a playback, ["module", [statements]], and runs its top level. */
    synchronized void setCode(InputStream in) throws IOException, ExecutionError {
        JSONArray tree;
        try {
            tree = new JSONArray(Agar.inputStreamToString(in));
        } catch (JSONException e) {
            throw new ExecutionError("SyntaxError", e.getMessage());
        }
        if (!"module".equals(tree.opt(0))) throw new ExecutionError("SyntaxError", "not a module");
        try {
            exec(array(tree, 1), new Frame(null));
        } catch (RuntimeException e) {
            throw fromJava(e);
        }
    }

    /** Calls the playback's function (or the builtin apply); errors go to the client, then are thrown. */
    synchronized Object callMethod(String name, Object... args) throws ExecutionError {
        Object f = lookup(name, new Frame(null));
        try {
            return call(f, Arrays.asList(args));
        } catch (ExecutionError e) {
            if (mClient != null) mClient.onError(e);
            throw e;
        }
    }

    /** Raises a Python error of the given type. */
    void signalError(String pyType, String message) throws ExecutionError {
        throw new ExecutionError(pyType, message);
    }

    /** Python type name of a value */
    static String toPyTypeString(Object v) {
        if (v == null) return "NoneType";
        if (v instanceof Boolean) return "bool";
        if (v instanceof Integer) return "int";
        if (v instanceof String) return "str";
        if (v instanceof List) return "list";
        if (v instanceof Map) return "dict";
        if (v instanceof Function || v == APPLY || v instanceof BoundMethod) return "function";
        if (v instanceof Module) return "module";
        return v.getClass().getName();
    }

    /** Python repr of a value */
    static String toPyString(Object v) {
        if (v == null) return "None";
        if (v instanceof Boolean) return (Boolean) v ? "True" : "False";
        if (v instanceof String) return "'" + ((String) v).replace("\\", "\\\\").replace("'", "\\'") + "'";
        if (v instanceof List) {
            List<String> items = new ArrayList<String>();
            for (Object o : (List<?>) v) items.add(toPyString(o));
            return "[" + String.join(", ", items) + "]";
        }
        if (v instanceof Map) {
            List<String> items = new ArrayList<String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                items.add(toPyString(e.getKey()) + ": " + toPyString(e.getValue()));
            return "{" + String.join(", ", items) + "}";
        }
        if (v instanceof Function) return "<function " + ((Function) v).name + ">";
        return String.valueOf(v);
    }

    /** Python str of a value */
    private static String toStr(Object v) {
        return v instanceof String ? (String) v : toPyString(v);
    }

    /** Python truth of a value */
    private static boolean truth(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Integer) return (Integer) v != 0;
        if (v instanceof String) return !((String) v).isEmpty();
        if (v instanceof Collection) return !((Collection<?>) v).isEmpty();
        if (v instanceof Map) return !((Map<?, ?>) v).isEmpty();
        return true;
    }

    /** A Java exception raised under playback code, as a Python error */
    private static ExecutionError fromJava(Throwable t) {
        String type = "RuntimeError";
        if (t instanceof ClassCastException || t instanceof NullPointerException
            || t instanceof UnsupportedOperationException) type = "TypeError";
        else if (t instanceof IndexOutOfBoundsException) type = "IndexError";
        else if (t instanceof IllegalArgumentException) type = "ValueError";
        ExecutionError e = new ExecutionError(type, t.toString());
        e.initCause(t);
        return e;
    }

    private static ExecutionError typeError(String message) {
        return new ExecutionError("TypeError", message);
    }

    private static JSONArray array(JSONArray node, int i) throws ExecutionError {
        Object o = node.opt(i);
        if (o instanceof JSONArray) return (JSONArray) o;
        throw new ExecutionError("SyntaxError", "expected a list at " + i + " of " + node);
    }

    private static String string(JSONArray node, int i) throws ExecutionError {
        Object o = node.opt(i);
        if (o instanceof String) return (String) o;
        throw new ExecutionError("SyntaxError", "expected a name at " + i + " of " + node);
    }

    private Object lookup(String name, Frame frame) throws ExecutionError {
        if (frame.locals != null && frame.locals.containsKey(name)) return frame.locals.get(name);
        if (mGlobals.containsKey(name)) return mGlobals.get(name);
        if (mModules.containsKey(name)) return mModules.get(name);
        if (name.equals("apply")) return APPLY;
        throw new ExecutionError("NameError", "name '" + name + "' is not defined");
    }

    private void assign(String name, Object value, Frame frame) {
        if (frame.locals == null || frame.globalNames.contains(name)) mGlobals.put(name, value);
        else frame.locals.put(name, value);
    }

    /** Runs statements; true once a return has run, its value in frame.result. */
    private boolean exec(JSONArray body, Frame frame) throws ExecutionError {
        for (int n = 0; n < body.length(); ++n) {
            JSONArray node = array(body, n);
            String op = string(node, 0);
            switch (op) {
            case "def":
                assign(string(node, 1), new Function(string(node, 1), array(node, 2), array(node, 3)), frame);
                break;
            case "return":
                frame.result = node.length() > 1 ? eval(node.opt(1), frame) : null;
                return true;
            case "global":
                for (int i = 1; i < node.length(); ++i) frame.globalNames.add(string(node, i));
                break;
            case "assign":
                JSONArray target = array(node, 1);
                Object value = eval(node.opt(2), frame);
                if ("name".equals(target.opt(0))) {
                    assign(string(target, 1), value, frame);
                } else if ("sub".equals(target.opt(0))) {
                    setItem(eval(target.opt(1), frame), eval(target.opt(2), frame), value);
                } else {
                    throw new ExecutionError("SyntaxError", "cannot assign to " + target);
                }
                break;
            case "if":
                int i = 1;
                for (; i + 1 < node.length(); i += 2) {
                    if (truth(eval(node.opt(i), frame))) {
                        if (exec(array(node, i + 1), frame)) return true;
                        break;
                    }
                }
                if (i + 1 == node.length() && exec(array(node, i), frame)) return true;
                break;
            case "for":
                Object seq = eval(node.opt(2), frame);
                if (!(seq instanceof List)) throw typeError("'" + toPyTypeString(seq) + "' object is not iterable");
                List<?> list = (List<?>) seq;
                for (int k = 0; k < list.size(); ++k) {
                    assign(string(node, 1), list.get(k), frame);
                    if (exec(array(node, 3), frame)) return true;
                }
                break;
            case "print":
                List<String> words = new ArrayList<String>();
                for (int k = 1; k < node.length(); ++k) words.add(toStr(eval(node.opt(k), frame)));
                if (mClient != null) mClient.print(String.join(" ", words));
                break;
            default:
                eval(node, frame);
            }
        }
        return false;
    }

    /** Evaluates an expression node or constant. */
    private Object eval(Object expr, Frame frame) throws ExecutionError {
        if (!(expr instanceof JSONArray)) {
            if (expr == JSONObject.NULL) return null;
            if (expr instanceof String || expr instanceof Boolean || expr instanceof Integer) return expr;
            throw new ExecutionError("SyntaxError", "unsupported constant " + expr);
        }
        JSONArray node = (JSONArray) expr;
        String op = string(node, 0);
        switch (op) {
        case "name":
            return lookup(string(node, 1), frame);
        case "list":
            List<Object> list = new ArrayList<Object>();
            for (int i = 1; i < node.length(); ++i) list.add(eval(node.opt(i), frame));
            return list;
        case "dict":
            Map<Object, Object> dict = new LinkedHashMap<Object, Object>();
            for (int i = 1; i + 1 < node.length(); i += 2)
                dict.put(eval(node.opt(i), frame), eval(node.opt(i + 1), frame));
            return dict;
        case "sub":
            return getItem(eval(node.opt(1), frame), eval(node.opt(2), frame));
        case "attr":
            Object module = eval(node.opt(1), frame);
            if (!(module instanceof Module))
                throw new ExecutionError("AttributeError", "'" + toPyTypeString(module) + "' object has no attribute " + node.opt(2));
            return new BoundMethod(((Module) module).target, string(node, 2));
        case "call":
            Object f = eval(node.opt(1), frame);
            List<Object> args = new ArrayList<Object>();
            for (int i = 2; i < node.length(); ++i) args.add(eval(node.opt(i), frame));
            return call(f, args);
        case "not":
            return !truth(eval(node.opt(1), frame));
        case "and":
            Object a = eval(node.opt(1), frame);
            return truth(a) ? eval(node.opt(2), frame) : a;
        case "or":
            Object b = eval(node.opt(1), frame);
            return truth(b) ? b : eval(node.opt(2), frame);
        default:
            if (!BINARY.contains(op)) throw new ExecutionError("SyntaxError", "unknown node " + op);
            return binary(op, eval(node.opt(1), frame), eval(node.opt(2), frame));
        }
    }

    private Object binary(String op, Object a, Object b) throws ExecutionError {
        switch (op) {
        case "==": return a == null ? b == null : a.equals(b);
        case "!=": return !(a == null ? b == null : a.equals(b));
        case "in": return contains(b, a);
        case "not in": return !contains(b, a);
        }
        int c;
        if (a instanceof Integer && b instanceof Integer) {
            int x = (Integer) a, y = (Integer) b;
            switch (op) {
            case "+": return x + y;
            case "-": return x - y;
            case "*": return x * y;
            case "/":
            case "%":
                if (y == 0) throw new ExecutionError("ZeroDivisionError", "integer division or modulo by zero");
                return op.equals("/") ? Math.floorDiv(x, y) : Math.floorMod(x, y);
            }
            c = Integer.compare(x, y);
        } else if (a instanceof String && b instanceof String) {
            if (op.equals("+")) return (String) a + b;
            c = ((String) a).compareTo((String) b);
        } else if (op.equals("+") && a instanceof List && b instanceof List) {
            List<Object> sum = new ArrayList<Object>((List<?>) a);
            sum.addAll((List<?>) b);
            return sum;
        } else {
            throw operandError(op, a, b);
        }
        switch (op) {
        case "<": return c < 0;
        case "<=": return c <= 0;
        case ">": return c > 0;
        case ">=": return c >= 0;
        }
        throw operandError(op, a, b);
    }

    private static ExecutionError operandError(String op, Object a, Object b) {
        return typeError("unsupported operand type(s) for " + op + ": '" + toPyTypeString(a) + "' and '" + toPyTypeString(b) + "'");
    }

    private static boolean contains(Object container, Object item) throws ExecutionError {
        if (container instanceof List) return ((List<?>) container).contains(item);
        if (container instanceof Map) return ((Map<?, ?>) container).containsKey(item);
        if (container instanceof String && item instanceof String) return ((String) container).contains((String) item);
        throw typeError("argument of type '" + toPyTypeString(container) + "' is not iterable");
    }

    /** Python index into a sequence of the given size; negative counts from the end */
    private static int index(int size, Object i) throws ExecutionError {
        if (!(i instanceof Integer)) throw typeError("indices must be integers, not " + toPyTypeString(i));
        int n = (Integer) i < 0 ? (Integer) i + size : (Integer) i;
        if (n < 0 || n >= size) throw new ExecutionError("IndexError", "index out of range");
        return n;
    }

    private static Object getItem(Object o, Object i) throws ExecutionError {
        if (o instanceof List) return ((List<?>) o).get(index(((List<?>) o).size(), i));
        if (o instanceof Map) {
            if (!((Map<?, ?>) o).containsKey(i)) throw new ExecutionError("KeyError", toPyString(i));
            return ((Map<?, ?>) o).get(i);
        }
        if (o instanceof String) return String.valueOf(((String) o).charAt(index(((String) o).length(), i)));
        throw typeError("'" + toPyTypeString(o) + "' object is not subscriptable");
    }

    @SuppressWarnings("unchecked")
    private static void setItem(Object o, Object i, Object value) throws ExecutionError {
        if (o instanceof List) ((List<Object>) o).set(index(((List<?>) o).size(), i), value);
        else if (o instanceof Map) ((Map<Object, Object>) o).put(i, value);
        else throw typeError("'" + toPyTypeString(o) + "' object does not support item assignment");
    }

    /** Calls a playback function, a module method or apply with the given arguments. */
    private Object call(Object f, List<?> args) throws ExecutionError {
        if (f == APPLY) {
            if (args.size() != 2 || !(args.get(1) instanceof List)) throw typeError("apply() takes a function and a list");
            return call(args.get(0), (List<?>) args.get(1));
        }
        if (f instanceof BoundMethod) return invoke((BoundMethod) f, args);
        if (!(f instanceof Function)) throw typeError("'" + toPyTypeString(f) + "' object is not callable");

        Function fn = (Function) f;
        if (args.size() != fn.params.length())
            throw typeError(fn.name + "() takes " + fn.params.length() + " arguments (" + args.size() + " given)");
        Frame frame = new Frame(new HashMap<String, Object>());
        try {
            for (int i = 0; i < args.size(); ++i) frame.locals.put(string(fn.params, i), args.get(i));
            exec(fn.body, frame);
        } catch (ExecutionError e) {
            e.trace.add(fn.name);
            throw e;
        } catch (RuntimeException re) {
            ExecutionError e = fromJava(re);
            e.trace.add(fn.name);
            throw e;
        }
        return frame.result;
    }

    /** Calls the module's public method by reflection. */
    private static Object invoke(BoundMethod bm, List<?> args) throws ExecutionError {
        for (Method m : bm.target.getClass().getMethods()) {
            if (!m.getName().equals(bm.name) || m.getDeclaringClass() == Object.class) continue;
            if (m.getParameterTypes().length != args.size())
                throw typeError(bm.name + "() takes " + m.getParameterTypes().length + " arguments (" + args.size() + " given)");
            try {
                return m.invoke(bm.target, args.toArray());
            } catch (IllegalArgumentException e) {
                throw typeError("bad arguments for " + bm.name + "(): " + toPyString(args));
            } catch (IllegalAccessException e) {
                throw fromJava(e);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof ExecutionError) throw (ExecutionError) e.getCause();
                throw fromJava(e.getCause());
            }
        }
        throw new ExecutionError("AttributeError", "module has no attribute '" + bm.name + "'");
    }
}
