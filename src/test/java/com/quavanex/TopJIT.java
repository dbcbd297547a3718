/*
 * Runs example/Demo.java in a child JVM under the TopJ agent with a chosen option string, then
 * checks the exit code and captured output. run builds the agent argument, sends stdout and stderr
 * to temp files, waits for exit and returns all three as a Run. count tallies the lines that
 * contain a substring. Each test asserts on the timing tables, which contain HEADER.
 */
package com.quavanex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Each job runs as a user runs it: a child JVM with -javaagent:target/TopJ.jar on example/Demo.java.
 */
class TopJIT {

	static final String HEADER = "Method Timing Stats for";

	record Run(int code, String out, String err) {
	}

	static Run run(String options) throws Exception {
		// A null option gives the bare agent flag with no "=".
		var agent = "-javaagent:target/TopJ.jar" + (options == null ? "" : "=" + options);
		var out = Files.createTempFile("topj", ".out");
		var err = Files.createTempFile("topj", ".err");
		// The relative jar and source paths resolve against the inherited working directory, so
		// tests must run from the project root.
		var p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
				"example/Demo.java").redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		// Reading the files only after exit ensures both streams are complete.
		int code = p.waitFor();
		return new Run(code, Files.readString(out), Files.readString(err));
	}

	static long count(String text, String part) {
		return text.lines().filter(l -> l.contains(part)).count();
	}

	@Test
	void noOptionsPrintsOneTableAtExitSortedByAverage() throws Exception {
		var r = run(null);
		assertEquals(0, r.code, r.err);
		assertTrue(r.out.startsWith("[TopJ] TopJ started"), r.out);
		assertTrue(r.out.contains("leaf:t"), r.out);
		assertEquals(1, count(r.out, "[TopJ] Top 20 " + HEADER));
		// Matching starts at the first header, and group 1 captures each row's avg.
		var avg = Pattern.compile("\\[TopJ\\] \t\\S+: max=[\\d.]+ ms, total=[\\d.]+ ms, avg=([\\d.]+) ms, calls=\\d+")
				.matcher(r.out.substring(r.out.indexOf(HEADER)));
		// Starting at MAX_VALUE lets the first row pass, and each later avg must be no larger, so
		// rows must be in descending order.
		double last = Double.MAX_VALUE;
		int rows = 0;
		for (; avg.find(); rows++) {
			double a = Double.parseDouble(avg.group(1));
			assertTrue(a <= last, r.out);
			last = a;
		}
		assertEquals(20, rows, r.out);
	}

	@Test
	void intervalPrintsWhileRunningAndAtExit() throws Exception {
		var r = run("1,5,Demo");
		// With an interval of 1, one table must print before Demo's final line and another after
		// it.
		assertTrue(r.out.indexOf(HEADER) < r.out.indexOf("leaf:t"), r.out);
		assertTrue(r.out.lastIndexOf(HEADER) > r.out.indexOf("leaf:t"), r.out);
	}

	@Test
	void topXLimitsTheRows() throws Exception {
		var r = run("0,2,Demo");
		var table = r.out.substring(r.out.indexOf("[TopJ] Top 2 " + HEADER)).lines().toList();
		// Three lines means the header plus two rows, with nothing printed after the table.
		assertEquals(3, table.size(), r.out);
		assertTrue(table.get(1).startsWith("[TopJ] \tDemo.slow: ") && table.get(1).endsWith("calls=10"), r.out);
	}

	@Test
	void regexPicksClassesAndInheritedMethodsCountOnce() throws Exception {
		var r = run("0,20,Demo\\$");
		assertEquals(0, r.code, r.err);
		assertTrue(r.out.contains("leaf:t"), r.out);
		// Exactly three nested-class rows are expected, and Demo.slow must be absent because
		// "Demo.slow" has no "$".
		assertEquals(3, count(r.out, "[TopJ] \tDemo$"), r.out);
		assertTrue(r.out.contains("\tDemo$Base.visitC: ") && r.out.contains("\tDemo$Mid.visitT: "), r.out);
		assertFalse(r.out.contains("Demo.slow"), r.out);
	}

	@Test
	void errSwitchesOutputAnyOtherWordKeepsStdout() throws Exception {
		var r = run("0,5,Demo,err");
		assertEquals(0, count(r.out, HEADER), r.out);
		assertTrue(r.err.startsWith("[TopJ] Output set to System.err"), r.err);
		assertTrue(r.err.contains("[TopJ] \tDemo.slow: "), r.err);
		r = run("0,5,Demo,out2");
		assertEquals(1, count(r.out, HEADER), r.out);
		assertEquals("", r.err);
	}

	@Test
	void badNumbersStopTheProgram() throws Exception {
		for (var options : new String[] { "abc", "1,x" }) {
			var r = run(options);
			// Bad numbers must end the JVM with code 44 before Demo prints anything.
			assertEquals(44, r.code, r.err);
			assertTrue(r.err.startsWith("Invalid agent arguments: " + options), r.err);
			assertTrue(r.err.contains("Usage: -javaagent:path/to/TopJ.jar="), r.err);
			assertFalse(r.out.contains("leaf:t"), r.out);
		}
	}

	@Test
	void badRegexInstrumentsNothingButTheProgramRuns() throws Exception {
		// "[" cannot compile as a regex, yet Demo must still finish and no table may appear on
		// either stream.
		var r = run("0,5,[");
		assertEquals(0, r.code, r.err);
		assertTrue(r.err.startsWith("Invalid regex pattern: "), r.err);
		assertTrue(r.out.contains("leaf:t"), r.out);
		assertEquals(0, count(r.out + r.err, HEADER));
	}
}
