/*
 * Unit tests of the MiniPython interpreter on its own, without Agar. `setUp` installs a client
 * that collects printed lines and reported errors, and registers `Module` as `m` so that code can
 * call Java methods. `load` compiles compact-form statements built with Host's helpers. The first
 * test compares printed output with Python's semantics; the second checks error types, the
 * function chain recorded in detailed messages, load-time syntax errors, and which errors reach
 * the client.
 */
package com.brirevex.agar;

import static com.brirevex.agar.Host.def;
import static com.brirevex.agar.Host.jmp;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniPythonTest {
    final List<String> out = new ArrayList<String>();
    final List<String> errors = new ArrayList<String>();
    final MiniPython mp = new MiniPython();

    /** The module the tests call as m.NAME */
    public static class Module {
        public int twice(int x) {
            return 2 * x;
        }

        public void append(List<Object> l, Object x) {
            l.add(x);
        }

        public void fail() {
            // A Java exception from a module method must surface as a Python `IndexError` whose
            // message keeps this text.
            throw new IndexOutOfBoundsException("no such slot");
        }
    }

    @Before
    public void setUp() {
        mp.setClient(new MiniPython.Client() {
            public void onError(MiniPython.ExecutionError e) {
                // Every error raised while code runs lands here. The second test relies on this
                // list's order matching the case numbers.
                errors.add(e.toDetailedString());
            }

            public void print(String s) {
                out.add(s);
            }
        });
        mp.addModule("m", new Module());
    }

    void load(String... statements) throws Exception {
        mp.setCode(new ByteArrayInputStream(jmp(statements).getBytes("UTF-8")));
    }

    static String n(String name) {
        return "['name','" + name + "']";
    }

    /**
     * For example, `call(n("f"), "1")` gives `['call',['name','f'],1]`.
     */
    static String call(String f, String... args) {
        return "['call'," + f + (args.length > 0 ? "," : "") + String.join(",", args) + "]";
    }

    @Test
    public void statementsAndExpressionsFollowPython() throws Exception {
        // `bump` changes the global `g` from 1 to 2, while its `local` stays inside the function.
        // `d['k'][-1] = 7` replaces the 2 through a negative index. `m.append` then adds `'x'` to
        // that same list, so the Java method received the live list.
        load("['assign'," + n("g") + ",1]",
             def("bump", "", "['global','g']", "['assign'," + n("g") + ",['+'," + n("g") + ",1]]", "['assign'," + n("local") + ",5]"),
             def("sign", "'x'", "['if',['<'," + n("x") + ",0],[['return','neg']],['=='," + n("x") + ",0],[['return','zero']],[['return','pos']]]"),
             def("total", "'l'", "['assign'," + n("s") + ",0]", "['for','i'," + n("l") + ",[['assign'," + n("s") + ",['+'," + n("s") + "," + n("i") + "]]]]",
                 "['return'," + n("s") + "]"),
             call(n("bump")),
             "['assign'," + n("d") + ",['dict','k',['list',1,2]]]",
             "['assign',['sub',['sub'," + n("d") + ",'k'],-1],7]",
             call("['attr'," + n("m") + ",'append']", "['sub'," + n("d") + ",'k']", "'x'"),
             "['print'," + n("g") + "," + call(n("sign"), "-3") + "," + call(n("sign"), "0") + "," + call(n("sign"), "4") + "," + n("d") + "]",
             "['print',['/',-7,2],['%',-7,2],['*',3,4],['-',1,5],['+','a','b'],['+',['list',1],['list',2]]," + call(n("total"), "['list',1,2,3]") + "]",
             "['print',['and',0,'x'],['or',0,'x'],['not',['list']],['in',2,['list',1,2]],['not in','k'," + n("d") + "],['in','b','abc'],['<=','a','b']]",
             "['print'," + call(n("apply"), n("total"), "['list',['list',4,5]]") + "," + call("['attr'," + n("m") + ",'twice']", "21") + ",['sub','abc',1],null,"
                 + n("sign") + "]");
        // The expected lines follow Python: -7/2 is -4 (floor division), -7%2 is 1, `0 and 'x'` is
        // 0, `0 or 'x'` is `'x'`, `apply(total, [[4,5]])` is 9, `'abc'[1]` is `'b'`, null prints
        // `None`, and a function prints as `<function sign>`.
        assertEquals(Arrays.asList("2 neg zero pos {'k': [1, 7, 'x']}", "-4 1 12 -4 ab [1, 2] 6", "0 x True True False True True",
                                   "9 42 b None <function sign>"), out);
        assertEquals("pos", mp.callMethod("sign", 4));
        // After `clear`, the definitions are gone, so calling `sign` fails with NameError. That
        // failure is only thrown and is not passed to `onError`.
        mp.clear();
        try {
            mp.callMethod("sign", 1);
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("NameError", e.pyType);
        }
        assertTrue(errors.isEmpty());
    }

    @Test
    public void errorsCarryTheirPythonTypeAndTheFunctionsTheyPassed() throws Exception {
        // Each case pairs the expected Python type with a failing statement. Case 6 calls `twice`
        // with no argument, case 9 calls `outer` without its parameter, and case 10 loops over a
        // number.
        String[][] cases = { { "TypeError", "['+',1,'a']" }, { "KeyError", "['sub',['dict'],'k']" }, { "IndexError", "['sub',['list'],0]" },
                             { "ZeroDivisionError", "['%',1,0]" }, { "IndexError", call("['attr'," + n("m") + ",'fail']") },
                             { "NameError", n("nothing") }, { "TypeError", call("['attr'," + n("m") + ",'twice']") },
                             { "TypeError", call("['attr'," + n("m") + ",'twice']", "'a'") }, { "AttributeError", call("['attr'," + n("m") + ",'none']") },
                             { "TypeError", call(n("outer")) }, { "TypeError", "['for','i',1,[]]" } };
        // Builds a single `inner` whose if/elif chain runs the statement of case `i` only when `i`
        // equals its index. For example, `outer(1)` runs `['sub',['dict'],'k']`.
        StringBuilder body = new StringBuilder("['if'");
        for (int i = 0; i < cases.length; ++i) body.append(",['==',['name','i'],").append(i).append("],[").append(cases[i][1]).append("]");
        // `outer` calls `inner`, so detailed messages name both frames, innermost first, as in
        // `(in inner < outer)`.
        load(def("inner", "'i'", body + "]"), def("outer", "'i'", call(n("inner"), n("i"))));
        for (int i = 0; i < cases.length; ++i) {
            try {
                mp.callMethod("outer", i);
                fail(cases[i][1]);
            } catch (MiniPython.ExecutionError e) {
                assertEquals(cases[i][1], cases[i][0], e.pyType);
                // The client was given the same detailed text as the thrown error, at the index of
                // the case.
                assertEquals(e.toDetailedString(), errors.get(i));
            }
        }
        assertEquals("KeyError: 'k' (in inner < outer)", errors.get(1));
        assertTrue(errors.get(4).contains("no such slot"));
        // Bad JSON, an unknown top node, and the `while` and float statements are all refused when
        // loading with SyntaxError, even though the last three are valid JSON.
        for (String bad : new String[] { "{", "['module',[['while',1]]]", "['module',[['print',1.5]]]", "['other']" }) {
            try {
                mp.setCode(new ByteArrayInputStream(bad.getBytes("UTF-8")));
                fail(bad);
            } catch (MiniPython.ExecutionError e) {
                assertEquals("SyntaxError", e.pyType);
            }
        }
        try {
            mp.signalError("ValueError", "v");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("ValueError: v", e.toString());
        }
        // Neither the load errors nor `signalError` reached the client, since the count is still
        // one per case.
        assertEquals(cases.length, errors.size());
    }
}
