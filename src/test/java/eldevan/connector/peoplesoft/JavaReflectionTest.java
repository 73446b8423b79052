/*
 * Checks JavaReflection, whose types() sets parameter types and args() sets values before
 * invoke(name, target) finds the method with that name and those types on the target and calls it.
 * Debug lines go to the Log given to setLog. The anonymous Log here records them in lines, and its
 * isDebugEnabled answer decides whether anything is written. Argument values named like passwords
 * are masked in the line, but not in the call.
 */
package eldevan.connector.peoplesoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import eldevan.ConnectorException;
import eldevan.Log;

class JavaReflectionTest {

	/**
	 * Two overloads that differ only in the second parameter, so each test can tell from value and
	 * the return text which one types() selected.
	 */
	public static class Record {

		String value;

		public String setPropertyByName(String name, String value) {
			this.value = value;
			return "set " + name;
		}

		public String setPropertyByName(String name, Integer value) {
			this.value = "#" + value;
			return "set number " + name;
		}
	}

	/**
	 * Class.toString gives "class " plus the binary name, so this is "class
	 * …JavaReflectionTest$Record.setPropertyByName".
	 */
	private static final String LINE = "Invoking method : " + Record.class + ".setPropertyByName";

	/**
	 * Shared by every reflection built within one test; JUnit makes a new instance per test
	 * method, so it starts empty each time.
	 */
	private final List<String> lines = new ArrayList<String>();

	private JavaReflection reflection(boolean debug) {
		JavaReflection reflection = new JavaReflection();
		reflection.setLog(new Log() {
			public boolean isDebugEnabled() {
				return debug;
			}

			public void debug(String message) {
				lines.add(message);
			}
		});
		return reflection;
	}

	@Test
	void invokeCallsTheMethodAndLogsItsArguments() throws Exception {
		Record record = new Record();
		Object result = reflection(true).types(String.class, String.class).args("FirstName", "Alice")
				.invoke("setPropertyByName", record);
		assertEquals("set FirstName", result);
		assertEquals("Alice", record.value);
		// Arguments appear comma-separated in parentheses after the method name.
		assertEquals(List.of(LINE + "(FirstName, Alice)"), lines);
	}

	@Test
	void eachOverloadOfANameIsCalledWithItsOwnTypes() throws Exception {
		JavaReflection reflection = reflection(false);
		Record record = new Record();
		reflection.types(String.class, String.class).args("Name", "Alice").invoke("setPropertyByName", record);
		// After the String overload runs, types() selects the Integer one; 42 is autoboxed to
		// match it.
		assertEquals("set number Age", reflection.types(String.class, Integer.class).args("Age", 42)
				.invoke("setPropertyByName", record));
		assertEquals("#42", record.value);
	}

	@Test
	void debugLineMasksPasswordValuesAndIsWrittenOnlyAtDebugLevel() throws Exception {
		JavaReflection reflection = reflection(true);
		for (String name : List.of("Password", "ConfirmPassword")) {
			Record record = new Record();
			reflection.types(String.class, String.class).args(name, "secret").invoke("setPropertyByName", record);
			assertEquals("secret", record.value);
		}
		// Each password value appears as eight asterisks in the log while "secret" still reaches
		// the method.
		assertEquals(List.of(LINE + "(Password, ********)", LINE + "(Password, ********)"), lines);

		// With debug off, nothing is added: lines keeps the two entries written above.
		reflection(false).types(String.class, String.class).args("FirstName", "Alice").invoke("setPropertyByName", new Record());
		assertEquals(2, lines.size());
	}

	@Test
	void mismatchedCountsAndAMissingMethodThrow() {
		JavaReflection reflection = reflection(true);
		// The method exists, so only the count check stops the call.
		ConnectorException count = assertThrows(ConnectorException.class, () -> reflection
				.types(String.class, String.class).args("FirstName").invoke("setPropertyByName", new Record()));
		assertEquals("Number of arguments and parameters are not same", count.getMessage());
		// Here one type and one argument agree in count, but Record has no one-parameter
		// setPropertyByName, so the lookup fails and its NoSuchMethodException comes back as the
		// cause.
		ConnectorException e = assertThrows(ConnectorException.class,
				() -> reflection.types(String.class).args("FirstName").invoke("setPropertyByName", new Record()));
		assertInstanceOf(NoSuchMethodException.class, e.getCause());
	}
}
