import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator inside the test JVM (one per JVM: surefire forks one for each
 * test class). The game's classes and resources come through MicroEmulator's MIDlet class loader,
 * so a test body runs as a static method of its test class loaded again by that loader.
 */
final class Harness {

    private static ClassLoader loader;

    static synchronized ClassLoader start(String midlet) {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--device", "device/240x320.xml", midlet,
                "--propertiesjad", "GloftARTW.jad"});
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return loader;
    }

    /** Calls the static method name of test class c as the MIDlet's loader loads it. */
    static void run(String midlet, Class<?> c, String name) throws Throwable {
        Method m = Class.forName(c.getName(), true, start(midlet)).getDeclaredMethod(name);
        m.setAccessible(true);
        try {
            m.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * As run, and fails on any exception the game logs meanwhile (MicroEmulator logs the game's
     * printStackTrace through the JVM's System.out/err).
     */
    static void runLogged(String midlet, Class<?> c, String name) throws Throwable {
        start(midlet);
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        System.setErr(new PrintStream(log, true));
        try {
            run(midlet, c, name);
        } finally {
            System.setOut(out);
            System.setErr(err);
            out.print(log);
        }
        org.junit.Assert.assertEquals("exceptions on the way", -1, log.toString().indexOf("Exception"));
    }

    /** A static field of the game, private ones too. */
    static Object get(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A static method of the game, private ones too; types as declared. */
    static Object call(Class<?> c, String name, Class<?>[] types, Object... args) throws Throwable {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
