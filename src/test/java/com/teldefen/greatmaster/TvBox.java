package com.teldefen.greatmaster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.teldefen.project_func.CleanFunction;
import com.teldefen.project_func.util.CleanConfig;
import com.teldefen.project_func.util.WhiteListManager;
import com.teldefen.update.UpgradeManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Does the host's part of a TV box for the launcher and the tests. */
public class TvBox {
    private static Process servers;

    /**
     * Starts stubs/AppServers.java on a copy of stubs/data and makes it the JVM's HTTP proxy, so
     * the app's fixed URLs reach it. Gives the copy.
     */
    public static Path startServers() throws Exception {
        Path data = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "stub-data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Paths.get("stubs/data").relativize(from).toString());
                if (!Files.isDirectory(to)) {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppServers.java",
                "0", data.toString()).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(servers.getInputStream()));
        String first = log.readLine();
        System.out.println(first);
        Thread printer = new Thread(() -> log.lines().forEach(line -> System.out.println("  server: " + line)));
        printer.setDaemon(true);
        printer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", first.replaceAll(".*:(\\d+),.*", "$1"));
        return data;
    }

    /** Stops the servers; the proxy setting stays, so the app's requests find nothing that answers. */
    public static void stopServers() {
        servers.destroy();
        servers = null;
    }

    /**
     * A TV box with its storage mounted and ethernet up or down, and the app's singletons and
     * static state as a new process has them; CleanFunction's instance is made as Android's main
     * thread would make it.
     */
    public static void setUp(boolean ethernet) throws Exception {
        if (servers == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "1");
        }
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo.State state = ethernet ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(ethernet
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_ETHERNET, 0, true, state));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setStatic(CleanFunction.class, "instance", new CleanFunction());
        setStatic(WhiteListManager.class, "instance", null);
        CleanConfig.cleaning = CleanConfig.scanning = CleanConfig.cleaned = false;
        CleanConfig.finished = CleanConfig.paused = CleanConfig.canceled = false;
        CleanConfig.sizeInfoFirst = CleanConfig.sizeInfoSecond = null;
        UpgradeManager.apkFileName = CleanConfig.cleanUpApkName;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
