/*
 * Platform stand-in: evaluates the expressions that DataSet filters, selects and added fields are
 * written in, and the select items of the query service: field names (dotted paths too), string
 * and number literals, parentheses, "=", "in (...)" and nested
 * "case when ... then ... [when ...] [else ...] end". A comparison with null is false.
 */
package stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {

    /** An expression compiled from its text, evaluated against one row's field values. */
    public interface Compiled {
        Object eval(Function<String, Object> fields);
    }

    /** A select item: "expression [as] alias", or a bare expression, which is then its own alias. */
    private static final Pattern SELECT_ITEM = Pattern.compile("(?is)^(.+?)(?:\\s+(?:as\\s+)?(\\w+))?$");
    /**
     * Only quoted strings, plain numbers, names and the signs = ( ) , form tokens. A filter such
     * as "qty > 0", or one that joins conditions with "and" or "or", is accepted by the platform's
     * data sets but fails here with an IllegalArgumentException.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|[=(),])\\s*");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length()) {
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException("cannot read expression at " + at + ": " + text);
            }
            tokens.add(m.group(1));
            at = m.end();
        }
    }

    public static Compiled compile(String text) {
        Expr p = new Expr(text);
        Compiled c = p.comparison();
        if (p.pos != p.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in: " + text);
        }
        return c;
    }

    /** Select items compiled, by alias in their order. */
    public static Map<String, Compiled> selectItems(String... items) {
        Map<String, Compiled> compiled = new LinkedHashMap<>();
        for (String item : items) {
            Matcher m = SELECT_ITEM.matcher(item.trim());
            m.matches();
            compiled.put(m.group(2) == null ? m.group(1) : m.group(2), compile(m.group(1)));
        }
        return compiled;
    }

    private Compiled comparison() {
        Compiled left = primary();
        if (peek("=")) {
            next();
            Compiled right = primary();
            return f -> {
                Integer c = Values.compare(left.eval(f), right.eval(f));
                return c != null && c == 0;
            };
        }
        if (peek("in")) {
            next();
            expect("(");
            List<Compiled> items = new ArrayList<>();
            do {
                items.add(primary());
            } while (",".equals(next()));
            pos--;
            expect(")");
            return f -> {
                Object v = left.eval(f);
                for (Compiled item : items) {
                    Integer c = Values.compare(v, item.eval(f));
                    if (c != null && c == 0) {
                        return true;
                    }
                }
                return false;
            };
        }
        return left;
    }

    private Compiled primary() {
        String t = next();
        if ("(".equals(t)) {
            Compiled inner = comparison();
            expect(")");
            return inner;
        }
        if ("case".equalsIgnoreCase(t)) {
            List<Compiled[]> whens = new ArrayList<>();
            while (peek("when")) {
                next();
                Compiled cond = comparison();
                expect("then");
                whens.add(new Compiled[]{cond, comparison()});
            }
            Compiled otherwise = f -> null;
            if (peek("else")) {
                next();
                otherwise = comparison();
            }
            expect("end");
            Compiled elseValue = otherwise;
            return f -> {
                for (Compiled[] when : whens) {
                    if (Boolean.TRUE.equals(when[0].eval(f))) {
                        return when[1].eval(f);
                    }
                }
                return elseValue.eval(f);
            };
        }
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return f -> s;
        }
        if (Character.isDigit(t.charAt(0))) {
            BigDecimal n = new BigDecimal(t);
            return f -> n;
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
            throw new IllegalArgumentException("unexpected '" + t + "'");
        }
        return f -> f.apply(t);
    }

    private boolean peek(String t) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("expression ends too early");
        }
        return tokens.get(pos++);
    }

    private void expect(String t) {
        if (!t.equalsIgnoreCase(next())) {
            throw new IllegalArgumentException("expected '" + t + "'");
        }
    }
}
