// Stand-in for the SAP GRC system: translates RFC_READ_TABLE's OPTIONS text into SQL.
package sapgrc.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an OPTIONS clause (column names of the table, '...' literals with '' for a quote, ABAP's
 * EQ NE LT LE GT GE or =, <>, <, <=, >, >=, IN, LIKE, AND, OR, NOT, parentheses and commas) into
 * an SQL condition whose literals are ? parameters. Anything else is rejected.
 */
final class OptionsClause {

    static final String PARSE_ERROR = "An error has occurred while parsing a dynamic entry.";

    /** ABAP comparison to SQL; SQL's own operators are taken as they are. */
    private static final Map<String, String> COMPARISONS = Map.of("EQ", "=", "NE", "<>", "LT", "<", "LE", "<=",
            "GT", ">", "GE", ">=");

    /** A literal (group 1, '' inside for a quote), a word (group 2) or an operator (group 3). */
    private static final Pattern TOKEN =
            Pattern.compile("\\s*(?:'((?:[^']|'')*)'|([A-Za-z_]\\w*)|(<=|>=|<>|[=<>(),]))");

    /** Tokens: upper-cased words, operators, punctuation, and literals marked by a leading quote. */
    private final List<String> tokens = new ArrayList<>();
    private final Set<String> columns;
    private int pos;

    /** The SQL condition, column names double-quoted. */
    final StringBuilder sql = new StringBuilder();
    /** The literal values, in the order of their ? marks. */
    final List<String> parameters = new ArrayList<>();

    private OptionsClause(Set<String> columns) {
        this.columns = columns;
    }

    /**
     * @return the translated clause, or null when the text holds no tokens
     * @throws IllegalArgumentException with {@link #PARSE_ERROR} when the text is not valid
     */
    static OptionsClause parse(String text, Set<String> columns) {
        OptionsClause clause = new OptionsClause(columns);
        clause.tokenize(text);
        if (clause.tokens.isEmpty()) {
            return null;
        }
        clause.expression();
        if (clause.pos != clause.tokens.size()) {
            throw invalid();
        }
        return clause;
    }

    private void tokenize(String text) {
        Matcher matcher = TOKEN.matcher(text);
        for (int at = 0; !text.substring(at).isBlank(); at = matcher.end()) {
            if (!matcher.region(at, text.length()).lookingAt()) {
                throw invalid();
            }
            tokens.add(matcher.group(1) != null ? "'" + matcher.group(1).replace("''", "'")
                    : matcher.group(2) != null ? matcher.group(2).toUpperCase(Locale.ROOT) : matcher.group(3));
        }
    }

    private void expression() {
        term();
        while (accept("OR")) {
            sql.append(" OR ");
            term();
        }
    }

    private void term() {
        factor();
        while (accept("AND")) {
            sql.append(" AND ");
            factor();
        }
    }

    private void factor() {
        if (accept("NOT")) {
            sql.append("NOT ");
            factor();
        } else if (accept("(")) {
            sql.append('(');
            expression();
            expect(")");
            sql.append(')');
        } else {
            condition();
        }
    }

    private void condition() {
        String column = next();
        if (!columns.contains(column)) {
            throw invalid();
        }
        sql.append('"').append(column).append('"');
        boolean not = accept("NOT");
        if (accept("IN")) {
            sql.append(not ? " NOT IN (" : " IN (");
            expect("(");
            literal();
            while (accept(",")) {
                sql.append(", ");
                literal();
            }
            expect(")");
            sql.append(')');
        } else if (accept("LIKE")) {
            sql.append(not ? " NOT LIKE " : " LIKE ");
            literal();
        } else if (!not && (COMPARISONS.containsKey(peek()) || COMPARISONS.containsValue(peek()))) {
            String operator = next();
            sql.append(' ').append(COMPARISONS.getOrDefault(operator, operator)).append(' ');
            literal();
        } else {
            throw invalid();
        }
    }

    private void literal() {
        String token = next();
        if (!token.startsWith("'")) {
            throw invalid();
        }
        sql.append('?');
        parameters.add(token.substring(1));
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        String token = peek();
        pos++;
        return token;
    }

    private boolean accept(String token) {
        if (token.equals(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw invalid();
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(PARSE_ERROR);
    }
}
