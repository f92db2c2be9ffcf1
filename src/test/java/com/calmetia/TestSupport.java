package com.calmetia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Test helpers: captured output, the sample plugin jars, waiting. */
public final class TestSupport {
    private TestSupport() {}

    public interface Action { void run() throws Exception; }

    /** Runs the action with System.out and System.err captured; returns both. */
    public static String capture(Action action) throws Exception {
        return captureUntil(null, action);
    }

    /** As capture, then waits up to 5 s for the text (printed by another thread) to appear. */
    public static synchronized String captureUntil(String expected, Action action) throws Exception {
        // Synchronized because System.out and System.err belong to the whole JVM. Two overlapping
        // captures would otherwise swap in each other's streams and restore the wrong ones.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on so that lines printed by other threads reach buf before await polls it.
        PrintStream ps = new PrintStream(buf, true, StandardCharsets.UTF_8);
        System.setOut(ps);
        System.setErr(ps);
        try {
            action.run();
            // The result of await is ignored, so on a timeout the text captured so far is still
            // returned and the caller's assertion decides.
            if (expected != null) await(() -> buf.toString(StandardCharsets.UTF_8).contains(expected));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** A jar that the build made from stubs/, e.g. "hello-1.0.0.jar" or "next/hello-1.1.0.jar". */
    public static Path sample(String name) {
        // The build must set samples.dir. Without it, Paths.get receives null and throws.
        return Paths.get(System.getProperty("samples.dir"), name);
    }

    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s. The final check lets a condition met during
        // the last sleep still count.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        return condition.getAsBoolean();
    }
}
