/*
 * Times methods of classes whose names match a regex, as a Java agent installed from premain
 * through Byte Buddy. Advice inlined into each matched method opens a per-thread Call on entry. It
 * closes that call on exit or at the next instrumented entry, passing the elapsed nanoseconds to
 * record, which adds them to per-method MethodStats in a concurrent map. printStats ranks methods
 * by average time and logs the top X, either on a daemon schedule or from a shutdown hook; both
 * read the shared statsMap and thread set.
 */
package com.quavanex;

import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

public class TopJ {

	private static final ConcurrentHashMap<String, MethodStats> statsMap = new ConcurrentHashMap<>();
	/**
	 * Default cutoff; premain replaces it with the second agent argument when one is given.
	 */
	private static int topX = 20;
	private static ScheduledExecutorService scheduler;
	/**
	 * premain switches this to System.err when the fourth argument is "err"; every log line goes
	 * here.
	 */
	static PrintStream out = System.out;

	public static void log(Object o) {
		out.println("[TopJ] " + o);
	}

	public static void record(String method, long duration) {
		// compute runs atomically per key, so concurrent threads timing the same method don't lose
		// updates; e.g. samples of 3 ms and 5 ms leave total 8 ms, count 2, max 5 ms.
		statsMap.compute(method, (k, v) -> {
			if (v == null)
				return new MethodStats(duration, 1);
			v.totalTime += duration;
			v.count++;
			if (duration > v.maxTime)
				v.maxTime = duration;
			return v;
		});
	}
	
	static void printStats() {
		// print the top X methods by average time
		log("Top " + Math.min(topX, statsMap.size()) + " Method Timing Stats for " + TimingAdvice.threads.size() + " Threads (sorted by avg time)");
		// Ranks by the truncated integer average in nanoseconds, highest first; the printed avg is
		// recomputed in floating point, and all times are converted from ns to ms.
		statsMap.entrySet().stream()
				.sorted((e1, e2) -> Long.compare(e2.getValue().totalTime / e2.getValue().count,
						e1.getValue().totalTime / e1.getValue().count))
				.limit(topX)
				.forEach(e -> {
					var ms = e.getValue();
					log("\t"+String.format("%s: max=%.2f ms, total=%.2f ms, avg=%.2f ms, calls=%d", e.getKey(),
							ms.maxTime / 1_000_000.0, ms.totalTime / 1_000_000.0,
							(double) ms.totalTime / ms.count / 1_000_000.0, ms.count));
				});
	}
	
	static class MethodStats {
		volatile long totalTime;
		volatile long count;
		volatile long maxTime;

		MethodStats(long totalTime, int count) {
			this.totalTime = totalTime;
			this.count = count;
			// The first sample is also the maximum so far.
			this.maxTime = totalTime;
		}
	}
	
	/**
	 * JVM Agent
	 */
	public static void premain(String agentArgs, Instrumentation inst) {
		// Parse agent arguments: <interval secs>,<topX>,<regex>,<out/err>
		log("TopJ started");
		// Without arguments the interval stays 0, so stats print only at shutdown, and the regex
		// matches every type.
		long intervalSeconds = 0L;
		var regex = ".*";
		if (agentArgs != null) {
			var args = agentArgs.split(",");
			try {
				// The interval is mandatory once any argument is given: an empty or non-numeric
				// first field, or a bad topX, ends the JVM with status 44. Example:
				// "10,5,com\.app,err" prints the top 5 every 10 s to stderr.
				intervalSeconds = Long.parseLong(args[0].trim());
				if (args.length > 1)
					topX = Integer.parseInt(args[1].trim());
				if (args.length > 2)
					regex = args[2].trim();
				if (args.length > 3 && args[3].trim().equals("err")) {
					out = System.err;
					log("Output set to System.err");
				}
			} catch (NumberFormatException e) {
				System.err.println("Invalid agent arguments: " + agentArgs);
				System.err.println("Usage: -javaagent:path/to/TopJ.jar=<interval secs>,<topX>,<regex>,<out/err>");
				System.exit(44);
				return;
			}
		}
		Pattern regexPattern;
		try {
			// A bad regex returns before anything is instrumented or any shutdown hook is
			// registered, so no stats are ever printed.
			regexPattern = Pattern.compile(regex);
		} catch (Exception e) {
			System.err.println("Invalid regex pattern: " + e.getMessage());
			return;
		}

		// find() matches anywhere in the fully qualified name, so "Service" also selects
		// com.app.UserService.
		new AgentBuilder.Default()
				.type(typeDescription -> regexPattern.matcher(typeDescription.getName()).find())
				.transform(new AgentBuilder.Transformer() {
					@Override
					public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder,
							TypeDescription typeDescription,
							ClassLoader classLoader,
							JavaModule javaModule,
							ProtectionDomain protectionDomain) {
						// only the type's own methods: overriding inherited ones loops on super calls
						return builder.method(ElementMatchers.isDeclaredBy(typeDescription))
								.intercept(Advice.to(TimingAdvice.class));
					}
				})
				.installOn(inst);

		// Schedule periodic stats printing
		if (intervalSeconds > 0) {
			// A daemon thread, so the reporter never keeps the JVM alive after the application
			// ends.
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			});
			scheduler.scheduleAtFixedRate(() -> printStats(),
					intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
			// Both branches register the hook, so a final report is printed at exit.
			Runtime.getRuntime().addShutdownHook(new Shutter());
		} else {
			// register a shutdown hook to print stats on exit
			Runtime.getRuntime().addShutdownHook(new Shutter());
		}
	}

	static class Shutter extends Thread {
		public void run() {
			if (scheduler != null) {
				// Stops the periodic reporter first, so no scheduled report starts after the final
				// one.
				scheduler.shutdownNow();
			}
			printStats();
		}
	}

	/**
	 * The call currently open on one thread: the instrumented method's key and its System.nanoTime
	 * start.
	 */
	public static class Call {
		public String method = null;
		public long start = 0;

		@Override
		public String toString() {
			return "Call: " + method + " at " + start;
		}
	}

	public static class TimingAdvice {

		/**
		 * Keyed by thread string; a plain HashMap, so every access goes through synchronized
		 * blocks on the map itself.
		 */
		public static final Map<String, Call> methodCallTimes = new HashMap<>();
		/**
		 * Threads are added on each entry and never removed, so the report header counts every
		 * thread seen so far.
		 */
		public static final Set<String> threads = Collections.synchronizedSet(new HashSet<>());

		@Advice.OnMethodEnter
		public static long onEnter(@Advice.Origin("#t.#m") String method) {
			String threadName = Thread.currentThread().toString();
			threads.add(threadName);
			Call c;
			synchronized (methodCallTimes) {
				// close out the call currently open on this thread before starting the new one
				var prev = methodCallTimes.get(threadName);
				if (prev != null) {
					// Entering a nested instrumented call charges the caller with its time so far;
					// e.g. if outer starts at 0 and inner enters at 4 ms, outer gets 4 ms.
					record(prev.method, System.nanoTime() - prev.start);
				}
				c = new Call();
				c.method = method;
				c.start = System.nanoTime();
				methodCallTimes.put(threadName, c);
			}

			return c.start;
		}

		@Advice.OnMethodExit(onThrowable = Throwable.class)
		static void onExit(@Advice.Origin("#t.#m") String method,
				@Advice.Enter long startTime) {
			String threadName = Thread.currentThread().toString();
			synchronized (methodCallTimes) {
				// Records whatever call is still open on this thread and clears it, also when the
				// method throws. After a nested call returns nothing is open, so the caller's exit
				// records nothing more.
				var prev = methodCallTimes.get(threadName);
				if (prev != null) {
					record(prev.method, System.nanoTime() - prev.start);
					methodCallTimes.remove(threadName);
				}
			}
		}
	}
}
