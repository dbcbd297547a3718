/**
 * A plain program to profile with TopJ: one method sleeps, one does almost nothing, and the quick one
 * also runs on a second thread. It runs for about two seconds.
 */
public class Demo {

	static void slow() throws InterruptedException {
		Thread.sleep(200);
	}

	static int quick(int i) {
		return i + 1;
	}

	// a generic override that calls super, which the agent must time without looping
	static abstract class Base<R, S> {
		public R visitC(Object t, S s) {
			return visitT(t, s);
		}

		public R visitT(Object t, S s) {
			return null;
		}
	}

	static abstract class Mid<S> extends Base<String, S> {
		public String visitT(Object t, S s) {
			return "t";
		}
	}

	static class Leaf<S> extends Mid<S> {
		@Override
		public String visitC(Object t, S s) {
			return "leaf:" + super.visitC(t, s);
		}
	}

	public static void main(String[] args) throws Exception {
		var worker = new Thread(() -> {
			for (int i = 0; i < 5; i++)
				quick(i);
		});
		worker.start();
		for (int i = 0; i < 10; i++) {
			slow();
			quick(i);
		}
		worker.join();
		System.out.println(new Leaf<Integer>().visitC("q", 1));
	}
}
