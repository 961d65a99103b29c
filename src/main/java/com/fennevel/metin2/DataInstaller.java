/*
 * Installs, updates or checks game data under a data directory against a catalog of files and
 * chunks, taken from an HTTPS server, from an offline archive, or re-read from the installed copy
 * in verify-only mode. runInternal holds a file lock for the whole run and checks the catalog's
 * version against the installed and pending catalogs. It then hashes existing files on two threads
 * and fetches only chunks that touch files still missing, unpacking them into a per-version stage
 * directory. After re-verifying the staged files it writes a pending marker, moves them into
 * place, deletes files no longer listed and records the catalog as installed. Cancellation is by
 * thread interrupt, checked throughout, and public fields carry results and timings back to the
 * caller.
 */
package com.fennevel.metin2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class DataInstaller {
	/**
	 * Per-thread SHA-256 digest and 256 KB buffer reused by hash; runInternal and each scan worker
	 * remove it when done so the buffer does not stay attached to the thread.
	 */
	private static final ThreadLocal<HashWorkspace> HASH_WORK = ThreadLocal.withInitial(HashWorkspace::new);
	/**
	 * The counters mean different things per phase: hashed file counts while scanning, byte totals
	 * while fetching chunks, staged file counts while verifying and committing.
	 */
	interface Progress {
		void onProgress(int chunk, int chunks, long done, long total, String text);
		void onError(String text);
	}

	/**
	 * Only this type makes download() wait and try the chunk again; any other IOException ends the
	 * run.
	 */
	static class RetryableIOException extends IOException {
		RetryableIOException(String message) {
			super(message);
		}
	}

	/**
	 * Marks local write or sync failures; downloadOnce rethrows it as is, so a full disk is
	 * reported and never retried.
	 */
	static class StorageIOException extends IOException {
		StorageIOException(String message) {
			super(message);
		}
	}

	private final File dataDir;
	private final File workDir;
	private final String baseUrl;
	/**
	 * When null, readCatalog falls back to the key built from BuildConfig.
	 */
	private PublicKey verificationKey;
	/**
	 * Set after a failed run when the exception was MobileCatalog.ApkRequired.
	 */
	boolean apkRequired;
	/**
	 * Set when fetching the catalog failed with an I/O error other than a user interrupt; timeouts
	 * count as unreachable.
	 */
	boolean catalogUnreachable;
	String notes = "";
	String version = "";
	/**
	 * Timings in milliseconds filled by runInternal; commitMillis and prepareMillis are only set
	 * when files were actually installed.
	 */
	long commitMillis;
	long prepareMillis;
	long totalMillis;
	long downloadedBytes;
	long catalogMillis;
	long scanMillis;
	/**
	 * Static tunables: the lock wait is polled in 250 ms steps, and each retry delay is
	 * retryStepMillis times the attempt number capped at 5, so defaults wait 2, 4, 6, 8, then 10 s
	 * per retry.
	 */
	static int lockWaitMillis = 20_000;
	static int retryAttempts = 120;
	static int retryStepMillis = 2_000;

	DataInstaller(File dataDir, File databaseDir, String baseUrl) {
		this.dataDir = dataDir;
		workDir = new File(dataDir, ".mobile_update");
		// A base without a trailing slash gains one, so connect can append relative paths such as
		// chunks/<hash>.bin.
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + '/';
	}

	DataInstaller(File dataDir, File databaseDir, String baseUrl, PublicKey key) {
		this(dataDir, databaseDir, baseUrl);
		verificationKey = key;
	}

	/**
	 * Checks only presence, not hashes; any pending marker means an interrupted commit, so the
	 * data counts as absent.
	 */
	static boolean hasGameData(File dataDir) {
		return !new File(dataDir, ".mobile_pending").exists()
				&& new File(dataDir, "pack/manifest.txt").isFile()
				&& new File(dataDir, "pack/manifest.sig").isFile()
				&& new File(dataDir, "pack/root.epk").isFile();
	}

	/**
	 * isInterrupted does not clear the flag, so once interrupted every later check throws too.
	 */
	static void checkCancelled() throws IOException {
		if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("İndirme durduruldu; sonraki açılışta devam edilecek.");
	}

	boolean run(Progress progress) {
		return runInternal(progress, null, false);
	}

	boolean runArchive(InputStream input, Progress progress) {
		// The archive is closed when the run ends; errors while opening it go to onError like
		// install failures.
		try (OfflineArchive archive = new OfflineArchive(input)) {
			return runInternal(progress, archive, false);
		} catch (Exception e) {
			progress.onError(e.getMessage());
			return false;
		}
	}

	/**
	 * Re-reads the installed catalog and hashes files without any network access or writes.
	 */
	boolean verifyInstalled(Progress progress) {
		return runInternal(progress, null, true);
	}

	private boolean runInternal(Progress progress, OfflineArchive archive, boolean verifyOnly) {
		long started = System.nanoTime();
		try {
			// The HTTPS requirement applies only to online installs; archive and verify runs make
			// no requests.
			if (archive == null && !verifyOnly && !baseUrl.startsWith("https://")) throw new IOException("Güncelleme adresi HTTPS olmalı");
			workDir.mkdirs();
			// The exclusive lock on workDir/lock is held until the finally below, so two runs
			// never stage or commit at once.
			try (RandomAccessFile handle = new RandomAccessFile(new File(workDir, "lock"), "rw")) {
				FileLock lock = acquireLock(handle.getChannel());
				try {
					progress.onProgress(0, 0, 0, 0, "Güncelleme listesi kontrol ediliyor");
					File installed = new File(dataDir, ".mobile_installed");
					if (verifyOnly && (!installed.isFile() || new File(dataDir, ".mobile_pending").exists()))
						throw new IOException("Kurulumu tamamlamak için indirdiğiniz oyun ZIP paketini seçin.");
					// Catalog source: the archive's own catalog, the installed copy when only
					// verifying, otherwise the server.
					byte[] catalogBytes = archive != null ? archive.readCatalog()
							: verifyOnly ? Files.readAllBytes(installed.toPath()) : fetchCatalogChecked();
					MobileCatalog catalog = readCatalog(catalogBytes);
					if (archive != null) archive.setCatalog(catalog);
					// Identical bytes reuse the parsed catalog instead of reading it twice.
					byte[] previousCatalog = installed.isFile() ? Files.readAllBytes(installed.toPath()) : null;
					MobileCatalog previous = previousCatalog == null ? null : Arrays.equals(catalogBytes, previousCatalog)
							? catalog : readCatalog(previousCatalog);
					File pendingFile = new File(dataDir, ".mobile_pending");
					MobileCatalog pending = pendingFile.isFile() ? readCatalog(Files.readAllBytes(pendingFile.toPath())) : null;
					if (pending != null) {
						// A pending catalog belongs to a commit that was cut short; the new
						// catalog must not be older, and at equal version must be byte-identical,
						// so the interrupted commit finishes with the same file set.
						int pendingOrder = MobileCatalog.compareVersions(catalog.version, pending.version);
						if (pendingOrder < 0 || pendingOrder == 0 && !Arrays.equals(catalogBytes, Files.readAllBytes(pendingFile.toPath())))
							throw new IOException("Sunucu yarım kalan güncellemeden eski bir yayın gönderdi");
					}
					if (previous != null) {
						int order = MobileCatalog.compareVersions(catalog.version, previous.version);
						// A server older than the installed release, with no archive and no
						// pending commit, falls back to verifying what is installed; an older
						// release otherwise, or the same version with different bytes, is refused.
						if (order < 0 && archive == null && pending == null) {
							// Server is behind the installed release: only verify what is installed.
							catalog = previous;
							catalogBytes = previousCatalog;
							verifyOnly = true;
						} else if (order < 0 || order == 0 && !Arrays.equals(catalogBytes, Files.readAllBytes(installed.toPath())))
							throw new IOException("Sunucu eski veya aynı numarayla değiştirilmiş bir yayın gönderdi");
					}
					notes = catalog.document.optString("notes");
					version = catalog.version;
					catalogMillis = (System.nanoTime() - started) / 1_000_000L;
					long scanStarted = System.nanoTime();
					// The stage is named by version, so a rerun of the same version finds files it
					// already staged.
					File stage = new File(workDir, "stage-" + version);
					stage.mkdirs();
					Set<String> dirty = scanFiles(dataDir, catalog.files, progress);
					scanMillis = (System.nanoTime() - scanStarted) / 1_000_000L;
					// missing starts as every dirty file and loses those already correctly staged;
					// only chunks touching missing files are fetched.
					Set<String> missing = new HashSet<>(dirty);
					if (verifyOnly) {
						if (!dirty.isEmpty()) throw new IOException("Eksik veya bozuk oyun dosyası var. Onarmak için oyun ZIP paketini seçin.");
					} else {
					long preparationStarted = System.nanoTime();
					for (String path : dirty)
						if (matches(target(stage, path), catalog.files.get(path))) missing.remove(path);
					long totalBytes = 0, maxChunk = 0;
					for (int i = 0; i < catalog.chunks.length(); i++) {
						JSONObject chunk = catalog.chunks.getJSONObject(i);
						if (intersects(chunk, missing)) {
							totalBytes += chunk.getLong("size");
							maxChunk = Math.max(maxChunk, chunk.getLong("size"));
						}
					}
					long missingBytes = 0;
					for (String path : missing) missingBytes += catalog.files.get(path).getLong("size");
					// Free space must cover missing file bytes, the largest chunk's part file and
					// 32 MB; e.g. 300 MB missing and a 50 MB chunk need 382 MB, the figure the
					// message shows.
					if (dataDir.getUsableSpace() < missingBytes + maxChunk + 32 * 1024 * 1024)
						throw new IOException("Yeterli boş alan yok. En az " + ((missingBytes + maxChunk) / 1048576 + 32) + " MB boşaltın.");

					long done = 0;
					for (int i = 0; i < catalog.chunks.length(); i++) {
						checkCancelled();
						JSONObject chunk = catalog.chunks.getJSONObject(i);
						if (!intersects(chunk, missing)) continue;
						String sha256 = chunk.getString("sha256");
						File part = new File(workDir, sha256 + ".part");
						// A range chunk holds one slice of a single file; with no part yet, the
						// slice is first looked for in the staged copy, then in the installed one,
						// and reused if its hash matches.
						if (archive == null && chunk.getString("kind").equals("range") && part.length() == 0) {
							JSONObject range = chunk.getJSONArray("content").getJSONObject(0);
							String path = range.getString("path");
							if (!reuseRange(target(stage, path), range, sha256, part))
								reuseRange(target(dataDir, path), range, sha256, part);
						}
						if (archive != null) archive.copyChunk(i, part, progress);
						else {
							long before = part.length();
							download(part, sha256, chunk.getLong("size"), progress, i + 1, catalog.chunks.length(), done, totalBytes);
							// Only bytes appended by this download count, so reused or resumed
							// bytes are excluded.
							downloadedBytes += Math.max(0, part.length() - before);
						}
						apply(stage, chunk, part, missing, catalog.files);
						// done advances by the full chunk size whether it was reused, resumed or
						// downloaded.
						Files.deleteIfExists(part.toPath());
						done += chunk.getLong("size");
						progress.onProgress(i + 1, catalog.chunks.length(), done, totalBytes, "Dosyalar hazırlanıyor");
					}
					if (archive != null) archive.finish(progress);

					progress.onProgress(0, dirty.size(), 0, dirty.size(), "Hazırlanan dosyalar doğrulanıyor");
					int verified = 0;
					// Every dirty file, including those skipped as already staged, is rehashed in
					// the stage before anything in dataDir changes.
					for (String path : dirty) {
						checkCancelled();
						if (!matches(target(stage, path), catalog.files.get(path)))
							throw new IOException("Hazırlanan dosya doğrulanamadı: " + path);
						if (++verified % 50 == 0 || verified == dirty.size())
							progress.onProgress(verified, dirty.size(), verified, dirty.size(), "Hazırlanan dosyalar doğrulanıyor");
					}
					checkCancelled();
					// The pending marker is written before the first move; if moves are cut short,
					// hasGameData reports no data and the next run checks against this catalog.
					atomicWrite(pendingFile, catalogBytes);

					long commitStarted = System.nanoTime();
					progress.onProgress(0, dirty.size(), 0, dirty.size(), "Güncelleme uygulanıyor");
					Set<File> directories = new HashSet<>();
					int moved = 0;
					for (String path : dirty) {
						File target = target(dataDir, path);
						File parent = target.getParentFile();
						// Each parent directory is created at most once per commit.
						if (directories.add(parent)) ensureDirectory(parent);
						atomicMove(target(stage, path), target);
						if (++moved % 50 == 0 || moved == dirty.size())
							progress.onProgress(moved, dirty.size(), moved, dirty.size(), "Güncelleme uygulanıyor");
					}
					progress.onProgress(0, 0, 0, 0, "Kurulum tamamlanıyor");
					// Files listed by the previous or pending catalog but not by the new one are
					// deleted; pack and lib are then swept for any other unlisted file.
					if (previous != null) for (String path : previous.files.keySet())
						if (!catalog.files.containsKey(path)) Files.deleteIfExists(target(dataDir, path).toPath());
					if (pending != null) for (String path : pending.files.keySet())
						if (!catalog.files.containsKey(path)) Files.deleteIfExists(target(dataDir, path).toPath());
					removeUnlisted(new File(dataDir, "pack"), catalog.files.keySet());
					removeUnlisted(new File(dataDir, "lib"), catalog.files.keySet());
					// installed is written before pending is removed, so a stop between them
					// leaves both with the same bytes, which the next run accepts.
					atomicWrite(installed, catalogBytes);
					Files.deleteIfExists(pendingFile.toPath());
					File[] oldStages = workDir.listFiles();
					// Clears everything in workDir except the lock file, including this run's
					// stage and leftover part files.
					if (oldStages != null) for (File oldStage : oldStages) if (!oldStage.getName().equals("lock")) cleanWork(oldStage);
					commitMillis = (System.nanoTime() - commitStarted) / 1_000_000L;
					prepareMillis = (System.nanoTime() - preparationStarted) / 1_000_000L;
					}
					// Also reached in verify-only mode once the scan found no dirty files.
					return true;
				} finally {
					if (lock != null) lock.close();
				}
			}
		} catch (Exception e) {
			// Every failure is logged and reported through onError with the message, or the
			// exception's class name when it has none.
			apkRequired = e instanceof MobileCatalog.ApkRequired;
			Log.e("Metin2", "install failed", e);
			progress.onError(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
			return false;
		} finally {
			totalMillis = (System.nanoTime() - started) / 1_000_000L;
			Log.i("GamepixelStartup", "installer_ms=" + totalMillis + " catalog_ms=" + catalogMillis
					+ " scan_ms=" + scanMillis);
			// Drops the caller thread's hash workspace; the finally runs on success and failure
			// alike.
			HASH_WORK.remove();
		}
	}

	/**
	 * Two pool threads hash entries in parallel while the caller polls each future every 100 ms,
	 * reporting progress and checking for cancellation; the result is the set of paths whose file
	 * is absent or differs in size or hash.
	 */
	static Set<String> scanFiles(File dataDir, Map<String, JSONObject> files, Progress progress) throws Exception {
		List<Map.Entry<String, JSONObject>> entries = new ArrayList<>(files.entrySet());
		AtomicInteger checked = new AtomicInteger();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Set<String>>> futures = new ArrayList<>();
		try {
			for (int worker = 0; worker < 2; worker++) {
				int start = worker;
				futures.add(pool.submit(() -> {
					Set<String> result = new HashSet<>();
					try {
						// Worker 0 takes even indexes and worker 1 odd ones, so each entry is
						// checked exactly once.
						for (int i = start; i < entries.size(); i += 2) {
							checkCancelled();
							Map.Entry<String, JSONObject> entry = entries.get(i);
							if (!matches(target(dataDir, entry.getKey()), entry.getValue())) result.add(entry.getKey());
							checked.incrementAndGet();
						}
					} finally {
						HASH_WORK.remove();
					}
					return result;
				}));
			}
			Set<String> dirty = new HashSet<>();
			for (Future<Set<String>> future : futures) {
				while (true) {
					checkCancelled();
					try {
						// Futures are awaited in order, but the shared counter still reports both
						// workers' progress while waiting on the first.
						dirty.addAll(future.get(100, TimeUnit.MILLISECONDS));
						break;
					} catch (TimeoutException ignored) {
						int count = checked.get();
						progress.onProgress(count, files.size(), count, files.size(), "Dosyalar kontrol ediliyor");
					} catch (ExecutionException e) {
						Throwable cause = e.getCause();
						// A worker's Exception is rethrown as is, so cancellation and I/O messages
						// reach the caller unchanged; only non-Exception throwables are wrapped.
						if (cause instanceof Exception) throw (Exception) cause;
						throw new IOException("Dosya kontrolü başarısız", cause);
					}
				}
			}
			return dirty;
		} finally {
			for (Future<Set<String>> future : futures) future.cancel(true);
			pool.shutdownNow();
			// Clears the caller's interrupt flag so awaitTermination can block until the workers
			// stop, then restores it so cancellation is not lost.
			boolean interrupted = Thread.interrupted();
			while (!pool.isTerminated()) try { pool.awaitTermination(100, TimeUnit.MILLISECONDS); }
			catch (InterruptedException ignored) { interrupted = true; }
			if (interrupted) Thread.currentThread().interrupt();
		}
	}

	/**
	 * Uses the key given to the constructor when present, else the key parsed from BuildConfig,
	 * with the app's version code.
	 */
	private MobileCatalog readCatalog(byte[] bytes) throws Exception {
		return new MobileCatalog(bytes, verificationKey != null ? verificationKey
				: MobileCatalog.publicKey(BuildConfig.MOBILE_PUBLIC_KEY),
				BuildConfig.VERSION_CODE);
	}

	private void cleanWork(File file) throws IOException {
		// Refuses any path not strictly inside workDir, which also rejects workDir itself, then
		// deletes children before their directory.
		if (!file.getCanonicalPath().startsWith(workDir.getCanonicalPath() + File.separator))
			throw new IOException("Geçici dosya yolu geçersiz");
		File[] children = file.listFiles();
		if (children != null) for (File child : children) cleanWork(child);
		Files.deleteIfExists(file.toPath());
	}

	private void removeUnlisted(File directory, Set<String> keep) throws Exception {
		File[] children = directory.listFiles();
		if (children == null) return;
		for (File child : children) {
			// Each child's path is made relative to dataDir with forward slashes, matching catalog
			// keys; target() rejects paths the catalog could not hold.
			String path = dataDir.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
			target(dataDir, path);
			// Directories are walked but never deleted, even when left empty.
			if (child.isDirectory()) removeUnlisted(child, keep);
			else if (!keep.contains(path)) Files.delete(child.toPath());
		}
	}

	/**
	 * Lowercase hex, two characters per byte; e.g. 0x3f gives bits 63, 63>>>4 = 3 and 63&15 = 15,
	 * so "3f".
	 */
	static String hex(byte[] value) {
		char[] digits = "0123456789abcdef".toCharArray();
		char[] result = new char[value.length * 2];
		for (int i = 0; i < value.length; i++) {
			int bits = value[i] & 0xff;
			result[i * 2] = digits[bits >>> 4];
			result[i * 2 + 1] = digits[bits & 15];
		}
		return new String(result);
	}

	static File target(File root, String path) throws IOException {
		MobileCatalog.checkPath(path);
		File result = new File(root, path);
		// Comparing against the root plus a separator rejects the root itself and siblings that
		// share its name as a prefix.
		if (!result.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
			throw new IOException("Katalog dışı dosya yolu");
		return result;
	}

	static void atomicMove(File from, File to) throws IOException {
		// ATOMIC_MOVE works because stage and data sit under the same dataDir tree; an existing
		// target is replaced.
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	static void ensureDirectory(File directory) throws IOException {
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Klasör oluşturulamadı: " + directory);
	}

	static void atomicWrite(File file, byte[] content) throws IOException {
		File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
		try (FileOutputStream output = new FileOutputStream(temporary)) {
			output.write(content);
			// Contents are synced before the rename, so readers see the old file or the complete
			// new one.
			output.getFD().sync();
		}
		atomicMove(temporary, file);
	}

	static String hash(File file) throws Exception {
		HashWorkspace workspace = HASH_WORK.get();
		MessageDigest digest = workspace.digest;
		// The reused digest is reset first, since a previous hash on this thread may have stopped
		// midway.
		digest.reset();
		byte[] buffer = workspace.buffer;
		try (InputStream input = new FileInputStream(file)) {
			int count;
			while ((count = input.read(buffer)) != -1) {
				checkCancelled();
				digest.update(buffer, 0, count);
			}
		}
		return hex(digest.digest());
	}

	static boolean matches(File file, JSONObject entry) throws Exception {
		// Size is compared first so files of the wrong length are never hashed.
		return file.isFile() && file.length() == entry.getLong("size") && hash(file).equals(entry.getString("sha256"));
	}

	private boolean reuseRange(File source, JSONObject range, String expected, File part) throws Exception {
		long offset = range.getLong("offset"), length = range.getLong("length");
		// Written as length > size − offset so the bounds check cannot overflow; e.g. a 1000-byte
		// file with offset 900 and length 200 fails because 200 > 100.
		if (!source.isFile() || offset > source.length() || length > source.length() - offset) return false;
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
			byte[] buffer = new byte[65536];
			input.seek(offset);
			for (long remaining = length; remaining > 0;) {
				checkCancelled();
				int count = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (count < 0) return false;
				digest.update(buffer, 0, count);
				remaining -= count;
			}
			// The slice is hashed fully before anything is written, so a non-matching slice never
			// leaves a part file behind.
			if (!expected.equals(hex(digest.digest()))) return false;
			input.seek(offset);
			try (FileOutputStream output = new FileOutputStream(part)) {
				for (long remaining = length; remaining > 0;) {
					checkCancelled();
					int count = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
					// A short read on the second pass means the source changed after it was
					// hashed.
					if (count < 0) throw new IOException("Yerel dosya değişti");
					output.write(buffer, 0, count);
					remaining -= count;
				}
				output.getFD().sync();
			}
		}
		return true;
	}

	private boolean intersects(JSONObject chunk, Set<String> dirty) throws Exception {
		JSONArray content = chunk.getJSONArray("content");
		for (int i = 0; i < content.length(); i++)
			if (dirty.contains(content.getJSONObject(i).getString("path"))) return true;
		return false;
	}

	private HttpURLConnection connect(String path, long from) throws Exception {
		// Rechecks the final URL for https and refuses embedded user info before opening it.
		URL address = new URL(baseUrl + path);
		if (!address.getProtocol().equals("https") || address.getUserInfo() != null)
			throw new IOException("Güvensiz güncelleme adresi");
		HttpURLConnection connection = (HttpURLConnection) address.openConnection();
		// Redirects are not followed, so a 3xx reaches callers as a failed status; identity
		// encoding keeps byte counts and Range offsets equal to the stored sizes.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		connection.setRequestProperty("Accept-Encoding", "identity");
		if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
		return connection;
	}

	private static FileLock acquireLock(FileChannel channel) throws IOException {
		for (int waited = 0; ; waited += 250) {
			try {
				// A null result means another process holds the lock and
				// OverlappingFileLockException means this process does; both are polled every 250
				// ms, giving 81 tries over the default 20 s.
				FileLock result = channel.tryLock();
				if (result != null) return result;
			} catch (OverlappingFileLockException ignored) { }
			if (waited >= lockWaitMillis) throw new IOException("Başka bir güncelleme çalışıyor");
			checkCancelled();
			try { Thread.sleep(250); }
			catch (InterruptedException e) { Thread.currentThread().interrupt(); checkCancelled(); }
		}
	}

	private byte[] fetchCatalogChecked() throws Exception {
		try { return fetchCatalog(); }
		catch (IOException e) {
			// A user cancel does not mark the server unreachable, but a timeout does; non-I/O
			// exceptions leave the flag unchanged.
			if (!(e instanceof InterruptedIOException) || e instanceof SocketTimeoutException)
				catalogUnreachable = true;
			throw e;
		}
	}

	private byte[] fetchCatalog() throws Exception {
		// The millisecond timestamp makes each request's URL distinct.
		HttpURLConnection connection = connect("latest.android?t=" + System.currentTimeMillis(), 0);
		try (InputStream input = connection.getResponseCode() == 200 ? connection.getInputStream()
				: null; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			if (connection.getResponseCode() != 200) throw new IOException("Güncelleme listesi alınamadı: HTTP "
					+ connection.getResponseCode());
			byte[] buffer = new byte[65536];
			int count;
			while ((count = input.read(buffer)) != -1) {
				checkCancelled();
				// The 16 MB cap is checked before each append, so the buffer never exceeds it.
				if (output.size() + count > 16 * 1024 * 1024) throw new IOException("Katalog boyutu sınırı aşıldı");
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private static IOException storageFailure() {
		return new StorageIOException("Depolama alanına yazılamadı. Telefonda yer açıp tekrar deneyin.");
	}

	private static IOException retryable(IOException exception) {
		// A user interrupt passes through so cancellation is never retried; timeouts and other
		// errors become retryable, keeping their message.
		if (exception instanceof InterruptedIOException && !(exception instanceof SocketTimeoutException))
			return exception;
		return new RetryableIOException(exception.getMessage() == null ? "Sunucuya bağlanılamadı"
				: exception.getMessage());
	}

	private void download(File part, String sha256, long total, Progress progress, int chunk, int totalChunks,
			long previous, long grandTotal) throws Exception {
		// The part file is kept between attempts, so each retry resumes where the last one
		// stopped; after retryAttempts failures a plain IOException ends the run.
		for (int attempt = 1; ; attempt++) {
			try {
				downloadOnce(part, sha256, total, progress, chunk, totalChunks, previous, grandTotal);
				return;
			} catch (RetryableIOException e) {
				if (attempt >= retryAttempts) throw new IOException(e.getMessage() + " (" + retryAttempts + " deneme)");
				progress.onProgress(chunk, totalChunks, previous + part.length(), grandTotal,
						"Bağlantı koptu, yeniden deneniyor (" + attempt + ")");
				long delay = (long) retryStepMillis * Math.min(attempt, 5);
				for (long waited = 0; waited < delay; waited += 100) {
					checkCancelled();
					// Waiting in 100 ms slices lets a cancel interrupt the delay promptly.
					try { Thread.sleep(Math.min(100, delay - waited)); }
					catch (InterruptedException ignored) { Thread.currentThread().interrupt(); checkCancelled(); }
				}
			}
		}
	}

	private void downloadOnce(File part, String sha256, long total, Progress progress, int chunk,
			int totalChunks, long previous, long grandTotal) throws Exception {
		// A part longer than the chunk cannot be valid, so it is deleted and fetched from zero.
		if (part.length() > total) Files.delete(part.toPath());
		long done = part.length();
		if (done < total) {
			HttpURLConnection connection;
			int code;
			try {
				connection = connect("chunks/" + sha256 + ".bin", done);
				code = connection.getResponseCode();
			} catch (IOException e) { throw retryable(e); }
			try {
				// A full 200 response repeats the bytes already on disk; they are skipped.
				long skip = done;
				if (code == 206) {
					String contentRange = "bytes " + done + "-" + (total - 1) + "/" + total;
					// A 206 must carry exactly the requested range, e.g. done 1000 and total 5000
					// need "bytes 1000-4999/5000"; a 206 to a request without Range is refused
					// too, and the part is dropped.
					if (done == 0 || !contentRange.equals(connection.getHeaderField("Content-Range")))
						{ Files.deleteIfExists(part.toPath()); throw new RetryableIOException("Sunucu indirme aralığını hatalı döndürdü"); }
					skip = 0;
				} else if (code != 200)
					if (code == 429 || code >= 500) throw new RetryableIOException("Sunucu yanıt vermedi: HTTP " + code);
					else throw new IOException("İndirme başarısız: HTTP " + code);
				try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part, true)) {
					byte[] buffer = new byte[65536];
					int count;
					long reported = done;
					while (true) {
						try { count = input.read(buffer); }
						catch (IOException e) { throw retryable(e); }
						if (count == -1) break;
						checkCancelled();
						int offset = 0;
						// With a 200 while resuming, the first done bytes repeat what is on disk;
						// e.g. done 1000 and a 4096-byte read drop 1000 and append 3096.
						if (skip > 0) {
							offset = (int) Math.min(skip, count);
							skip -= offset;
							count -= offset;
							if (count == 0) continue;
						}
						done += count;
						if (done > total) throw new IOException("İndirilen parça beklenenden büyük");
						try { output.write(buffer, offset, count); }
						catch (IOException e) { throw storageFailure(); }
						if (done - reported >= 1_048_576) {
							progress.onProgress(chunk, totalChunks, previous + done, grandTotal, "İndiriliyor");
							reported = done;
						}
					}
					try { output.getFD().sync(); }
					catch (IOException e) { throw storageFailure(); }
				} catch (StorageIOException e) {
					throw e;
				} catch (IOException e) {
					// An oversized download keeps its plain IOException so it is not retried;
					// other read errors become retryable.
					if (e.getMessage() != null && e.getMessage().startsWith("İndirilen parça")) throw e;
					throw retryable(e);
				}
			} finally {
				connection.disconnect();
			}
		}
		// A stream that ended early is retried and resumed; a complete part with the wrong hash is
		// deleted and ends the run.
		if (part.length() != total) throw new RetryableIOException("İndirme yarıda kaldı");
		if (!hash(part).equals(sha256)) {
			Files.delete(part.toPath());
			throw new IOException("Parça doğrulanamadı; tekrar deneyin");
		}
	}

	/**
	 * A range chunk writes its bytes at the slice's offset into a staged file sized to the full
	 * total, so several range chunks fill one file; any other chunk is read as a ZIP whose entries
	 * are checked against the chunk's listed paths.
	 */
	private void apply(File stage, JSONObject chunk, File part, Set<String> missing,
			Map<String, JSONObject> files) throws Exception {
		JSONArray content = chunk.getJSONArray("content");
		if (chunk.getString("kind").equals("range")) {
			JSONObject range = content.getJSONObject(0);
			File output = target(stage, range.getString("path"));
			ensureDirectory(output.getParentFile());
			try (RandomAccessFile result = new RandomAccessFile(output, "rw");
					InputStream input = new FileInputStream(part)) {
				result.setLength(range.getLong("total"));
				result.seek(range.getLong("offset"));
				byte[] buffer = new byte[65536];
				int count;
				while ((count = input.read(buffer)) != -1) {
					checkCancelled();
					result.write(buffer, 0, count);
				}
				result.getFD().sync();
			}
			return;
		}
		Set<String> listed = new HashSet<>();
		Set<String> written = new HashSet<>();
		for (int i = 0; i < content.length(); i++) listed.add(content.getJSONObject(i).getString("path"));
		try (ZipInputStream input = new ZipInputStream(new FileInputStream(part))) {
			byte[] buffer = new byte[65536];
			for (ZipEntry entry; (entry = input.getNextEntry()) != null;) {
				String path = entry.getName();
				// Entries must be listed files, not directories, and appear once.
				if (entry.isDirectory() || !listed.contains(path) || !written.add(path))
					throw new IOException("Arşiv içeriği katalogla eşleşmiyor");
				File output = target(stage, path);
				ensureDirectory(output.getParentFile());
				long expected = files.get(path).getLong("size");
				long extracted = 0;
				// Entries for files that are not missing are read into a discarding stream so the
				// ZIP position still advances and their sizes are still checked.
				try (OutputStream destination = missing.contains(path) ? new FileOutputStream(output)
						: new OutputStream() {
					@Override public void write(int value) { }
					@Override public void write(byte[] value, int offset, int size) { }
				}) {
					for (int count; (count = input.read(buffer)) != -1;) {
						checkCancelled();
						extracted += count;
						if (extracted > expected) throw new IOException("Açılan dosya beklenenden büyük");
						destination.write(buffer, 0, count);
					}
				}
				if (extracted != expected) throw new IOException("Arşiv dosyası eksik");
			}
		}
		// Every listed path must have appeared, so a short archive fails here.
		if (!written.equals(listed)) throw new IOException("Arşivde dosya eksik");
	}

	/**
	 * Holds one SHA-256 digest and a 256 KB read buffer per thread for hash; a missing SHA-256
	 * provider becomes an IllegalStateException.
	 */
	private static final class HashWorkspace {
		final MessageDigest digest;
		final byte[] buffer = new byte[262_144];

		HashWorkspace() {
			try { digest = MessageDigest.getInstance("SHA-256"); }
			catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
		}
	}
}
