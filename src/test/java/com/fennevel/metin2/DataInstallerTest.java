/*
 * Tests DataInstaller and MobileCatalog against the DataServer class rule, which the tests use to
 * publish releases, a package file and an access log. Each test builds game files, publishes them
 * with DataServer.release, which returns the key passed to each DataInstaller, then compares the
 * installed folder with the source. The tests cover network install, update, resume from a part
 * file, package install, repair, a truncated package, refused catalogs, and the key, version and
 * path rules. Recorder keeps the last error text so that failing assertions can print it.
 */
package com.fennevel.metin2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataInstallerTest {
    /**
     * The data URL given to each DataInstaller the tests build.
     */
    private static final String URL = "https://mobile.game.example/";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A ClassRule, so one server serves all tests; each test publishes its own release before
     * installing.
     */
    @ClassRule public static final DataServer SERVER = new DataServer();

    @Test
    public void installsUpdatesAndResumesFromTheServer() throws Exception {
        File source = DataServer.gameFiles(folder.newFolder("source"), 1);
        PublicKey key = DataServer.release(source, "4.0.21", 104);
        File data = folder.newFolder("data");
        Recorder progress = new Recorder();
        // Recorder's last error is the assertion message, so a failed install shows why it failed.
        assertTrue(progress.error, new DataInstaller(data, data, URL, key).run(progress));
        assertTrue(DataInstaller.hasGameData(data));
        assertSameFiles(source, data);

        // A newer release changes one file and drops another.
        Files.write(new File(source, "pack/ui.epk").toPath(), "yeni".getBytes(StandardCharsets.UTF_8));
        Files.delete(new File(source, "lib/libold.so").toPath());
        DataServer.release(source, "4.0.22", 104);
        DataInstaller update = new DataInstaller(data, data, URL, key);
        assertTrue(progress.error, update.run(progress));
        assertEquals("4.0.22", update.version);
        assertSameFiles(source, data);
        // The update must also delete a file the new release no longer has, not just write the
        // changed ones.
        assertFalse(new File(data, "lib/libold.so").exists());

        // Half of a range chunk is already on disk: only the rest is fetched, with a Range request.
        File fresh = folder.newFolder("fresh");
        // Parsed here only to learn the first chunk's hash and the sizes of all chunks.
        MobileCatalog catalog = new MobileCatalog(Files.readAllBytes(new File(DataServer.ROOT, "latest.android").toPath()), key, 104);
        String sha256 = catalog.chunks.getJSONObject(0).getString("sha256");
        byte[] chunk = Files.readAllBytes(new File(DataServer.ROOT, "chunks/" + sha256 + ".bin").toPath());
        new File(fresh, ".mobile_update").mkdirs();
        // The half chunk is placed as a .part file named by its hash under .mobile_update, where
        // the installer looks for a download to resume.
        Files.write(new File(fresh, ".mobile_update/" + sha256 + ".part").toPath(), Arrays.copyOf(chunk, chunk.length / 2));
        // The log's size before the run marks where this run's requests begin.
        long before = Files.size(DataServer.ACCESS_LOG.toPath());
        DataInstaller resumed = new DataInstaller(fresh, fresh, URL, key);
        assertTrue(progress.error, resumed.run(progress));
        assertSameFiles(source, fresh);
        long total = 0;
        for (int i = 0; i < catalog.chunks.length(); i++) total += catalog.chunks.getJSONObject(i).getLong("size");
        // Only the missing half counts as downloaded. Example: chunks of 1000 and 600 bytes, with
        // 500 bytes of the first already on disk, give 1600 - 500 = 1100.
        assertEquals(total - chunk.length / 2, resumed.downloadedBytes);
        String log = new String(Files.readAllBytes(DataServer.ACCESS_LOG.toPath()), StandardCharsets.UTF_8).substring((int) before);
        // A 206 status for that chunk shows it was resumed with a Range request instead of fetched
        // whole.
        assertTrue(log, log.contains("/chunks/" + sha256 + ".bin HTTP/1.1\" 206"));
    }

    @Test
    public void installsRepairsAndVerifiesFromThePackage() throws Exception {
        File source = DataServer.gameFiles(folder.newFolder("source"), 2);
        PublicKey key = DataServer.release(source, "4.0.21", 104);
        File data = folder.newFolder("data");
        Recorder progress = new Recorder();
        try (FileInputStream input = new FileInputStream(DataServer.PACKAGE)) {
            // The package is read as a plain stream, the same way the activity passes a picked
            // document.
            assertTrue(progress.error, new DataInstaller(data, data, URL, key).runArchive(input, progress));
        }
        assertSameFiles(source, data);
        assertTrue(new DataInstaller(data, data, URL, key).verifyInstalled(progress));

        // One flipped byte makes the file's hash differ, so verification must report it as missing
        // or damaged.
        corrupt(new File(data, "pack/root.epk"));
        assertFalse(new DataInstaller(data, data, URL, key).verifyInstalled(progress));
        assertTrue(progress.error, progress.error.startsWith("Eksik veya bozuk oyun dosyası"));
        try (FileInputStream input = new FileInputStream(DataServer.PACKAGE)) {
            // Running the same package again must repair the changed file.
            assertTrue(progress.error, new DataInstaller(data, data, URL, key).runArchive(input, progress));
        }
        assertSameFiles(source, data);

        byte[] bytes = Files.readAllBytes(DataServer.PACKAGE.toPath());
        File other = folder.newFolder("other");
        assertFalse(new DataInstaller(other, other, URL, key).runArchive(
                new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length * 2 / 3)), progress));
        assertTrue(progress.error, progress.error.startsWith("Oyun paketi"));
        assertFalse(DataInstaller.hasGameData(other));
    }

    @Test
    public void refusesANewerApkReleaseAndABadSignature() throws Exception {
        File source = DataServer.gameFiles(folder.newFolder("source"), 3);
        // A release published with 105 instead of 104 is refused with apkRequired set, which in
        // the activity hides Retry.
        PublicKey key = DataServer.release(source, "4.0.21", 105);
        File data = folder.newFolder("data");
        Recorder progress = new Recorder();
        DataInstaller installer = new DataInstaller(data, data, URL, key);
        assertFalse(installer.run(progress));
        assertTrue(installer.apkRequired);

        DataServer.release(source, "4.0.21", 104);
        File latest = new File(DataServer.ROOT, "latest.android");
        JSONObject signed = new JSONObject(new String(Files.readAllBytes(latest.toPath()), StandardCharsets.UTF_8));
        String document = new String(Base64.getDecoder().decode(signed.getString("catalog")), StandardCharsets.UTF_8);
        // The document's version is changed while the old signature is kept, so verification must
        // fail instead of installing 4.0.29.
        signed.put("catalog", Base64.getEncoder().encodeToString(document.replace("4.0.21", "4.0.29").getBytes(StandardCharsets.UTF_8)));
        Files.write(latest.toPath(), signed.toString().getBytes(StandardCharsets.UTF_8));
        installer = new DataInstaller(data, data, URL, key);
        assertFalse(installer.run(progress));
        assertFalse(installer.apkRequired);
        assertTrue(progress.error, progress.error.contains("imzası doğrulanamadı"));
        // A refused catalog writes no game files.
        assertFalse(new File(data, "pack").exists());
    }

    @Test
    public void catalogKeyVersionAndPathRules() throws Exception {
        assertEquals("RSA", MobileCatalog.publicKey(BuildConfig.MOBILE_PUBLIC_KEY).getAlgorithm());
        byte[] blob = Base64.getDecoder().decode(BuildConfig.MOBILE_PUBLIC_KEY);
        byte[] wrongMagic = blob.clone();
        // Index 3 is the magic's last character, so the magic no longer matches.
        wrongMagic[3] = '2';
        byte[] privateBlob = blob.clone();
        // Offset 16 is the first prime length (magic plus three ints), which a public blob must
        // keep at 0.
        privateBlob[16] = 1;
        // A trailing extra byte and a blob cut to 20 bytes, short of the 24-byte header, must also
        // be refused.
        for (byte[] bad : new byte[][] {wrongMagic, privateBlob, Arrays.copyOf(blob, blob.length + 1), Arrays.copyOf(blob, 20)})
            assertThrows(IllegalArgumentException.class, () -> MobileCatalog.publicKey(Base64.getEncoder().encodeToString(bad)));

        // Parts compare as numbers, so 20 > 3 even though "2" sorts before "3" as text.
        assertTrue(MobileCatalog.compareVersions("4.0.20", "4.0.3") > 0);
        assertTrue(MobileCatalog.compareVersions("4.0.9", "4.1") < 0);
        assertEquals(0, MobileCatalog.compareVersions("4.0", "4.0.0"));

        MobileCatalog.checkPath("pack/root.epk");
        for (String bad : new String[] {"", "/pack/root.epk", "pack\\root.epk", "pack//root.epk", "pack/", "./pack", "pack/../x"})
            assertThrows(bad, IOException.class, () -> MobileCatalog.checkPath(bad));

        // DataInstaller's target also refuses a path that leaves the root through a link.
        File root = folder.newFolder("root");
        // A path that stays inside the root resolves to the plain child file.
        assertEquals(new File(root, "pack/root.epk"), DataInstaller.target(root, "pack/root.epk"));
        Files.createSymbolicLink(new File(root, "link").toPath(), folder.newFolder("outside").toPath());
        IOException escaped = assertThrows(IOException.class, () -> DataInstaller.target(root, "link/x"));
        assertEquals("Katalog dışı dosya yolu", escaped.getMessage());
    }

    /**
     * Flips every bit of the byte at offset 100 so the file's content, and so its hash, changes.
     */
    static void corrupt(File file) throws IOException {
        try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            output.seek(100);
            output.write(~output.read());
        }
    }

    /**
     * Compares only pack and lib: each needs the same number of entries, and every source file
     * needs equal bytes; a missing folder counts as empty.
     */
    static void assertSameFiles(File source, File data) throws IOException {
        for (String directory : new String[] {"pack", "lib"}) {
            File[] expected = new File(source, directory).listFiles();
            File[] installed = new File(data, directory).listFiles();
            assertEquals(expected == null ? 0 : expected.length, installed == null ? 0 : installed.length);
            if (expected != null) for (File file : expected)
                assertArrayEquals(file.getPath(), Files.readAllBytes(file.toPath()),
                        Files.readAllBytes(new File(data, directory + "/" + file.getName()).toPath()));
        }
    }

    /**
     * Ignores progress and keeps only the latest error text; it starts empty.
     */
    static final class Recorder implements DataInstaller.Progress {
        String error = "";

        @Override
        public void onProgress(int chunk, int chunks, long done, long total, String text) { }

        @Override
        public void onError(String text) {
            error = text;
        }
    }
}
