package com.fennevel.metin2;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Random;

import org.junit.rules.ExternalResource;

import standin.ReleaseMaker;

/**
 * Starts the data server stand-in on 443 for mobile.game.example and makes releases for it; as a
 * class rule it serves for the whole test class.
 */
final class DataServer extends ExternalResource {
    static final File ROOT = new File("target/data-server/www");
    static final File PACKAGE = new File("target/data-server/www.zip");
    static final File ACCESS_LOG = new File("target/data-server/work/access.log");

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void start() throws Exception {
        run("start", "443", "mobile.game.example", ROOT.getPath(), "target/data-server/work", "target/tls");
    }

    static void stop() throws Exception {
        run("stop", "target/data-server/work");
    }

    /** Serves a release of source and returns the release maker's key, read as the app reads its own. */
    static PublicKey release(File source, String version, int minApk) throws Exception {
        return MobileCatalog.publicKey(ReleaseMaker.make(source, ROOT, version, minApk, "Notlar " + version, 65536));
    }

    /** A small game folder: range-chunked pack/root.epk, zip-chunked small files. */
    static File gameFiles(File source, long seed) throws Exception {
        Random random = new Random(seed);
        String[] paths = {"pack/root.epk", "pack/manifest.txt", "pack/manifest.sig", "pack/ui.epk", "lib/libold.so"};
        int[] sizes = {200_000, 300, 256, 40_000, 1000};
        for (int i = 0; i < paths.length; i++) {
            byte[] content = new byte[sizes[i]];
            random.nextBytes(content);
            File file = new File(source, paths[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
        }
        return source;
    }

    private static void run(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 2];
        command[0] = "bash";
        command[1] = "stubs/data-server.sh";
        System.arraycopy(arguments, 0, command, 2, arguments.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("data server stand-in failed: " + arguments[0]);
    }
}
