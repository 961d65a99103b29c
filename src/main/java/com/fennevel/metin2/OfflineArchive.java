package com.fennevel.metin2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The game ZIP package: the data server's folder zipped, latest.android first, then
 * chunks/<sha256>.bin for every chunk in catalog order. It is read once, forward only.
 */
final class OfflineArchive implements AutoCloseable {
    private final ZipInputStream input;
    private MobileCatalog catalog;
    /** Index of the chunk whose entry comes next in the package. */
    private int next;

    OfflineArchive(InputStream input) {
        this.input = new ZipInputStream(new BufferedInputStream(input, 65536));
    }

    byte[] readCatalog() throws IOException {
        ZipEntry entry = nextFile();
        if (entry == null || !entry.getName().equals("latest.android"))
            throw new IOException("Seçilen dosya bir oyun paketi değil");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1;) {
            // The same 16 MiB cap as a downloaded catalog.
            if (output.size() + count > 16 * 1024 * 1024) throw new IOException("Katalog boyutu sınırı aşıldı");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    void setCatalog(MobileCatalog catalog) {
        this.catalog = catalog;
    }

    /** Reads forward to the chunk's entry, passing earlier ones, and writes exactly its bytes. */
    void copyChunk(int index, File part, DataInstaller.Progress progress) throws Exception {
        if (index < next) throw new IOException("Paket parçaları sırayla okunmalı");
        try {
            for (; next <= index; next++) {
                JSONObject chunk = catalog.chunks.getJSONObject(next);
                ZipEntry entry = nextFile();
                String name = "chunks/" + chunk.getString("sha256") + ".bin";
                if (entry == null) throw new IOException("Oyun paketi eksik: " + name + " bulunamadı");
                if (!entry.getName().equals(name)) throw new IOException("Oyun paketi beklenen sırada değil: " + entry.getName());
                if (next == index) copy(chunk.getLong("size"), part, progress);
            }
        } catch (EOFException | ZipException e) {
            throw damaged(e);
        }
    }

    /** Reads the rest of the package through, so a damaged entry after the last chunk is reported. */
    void finish(DataInstaller.Progress progress) throws IOException {
        progress.onProgress(0, 0, 0, 0, "Oyun paketi denetleniyor");
        byte[] buffer = new byte[65536];
        try {
            while (input.getNextEntry() != null)
                while (input.read(buffer) != -1) DataInstaller.checkCancelled();
        } catch (EOFException | ZipException e) {
            throw damaged(e);
        }
    }

    /** A truncated or corrupt package, in the installer's words. */
    private static IOException damaged(IOException cause) {
        return new IOException("Oyun paketi eksik veya bozuk; paketi yeniden indirin", cause);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    private ZipEntry nextFile() throws IOException {
        ZipEntry entry;
        while ((entry = input.getNextEntry()) != null && entry.isDirectory()) { }
        return entry;
    }

    private void copy(long size, File part, DataInstaller.Progress progress) throws IOException {
        byte[] buffer = new byte[65536];
        long copied = 0, reported = 0;
        try (FileOutputStream output = new FileOutputStream(part)) {
            for (int count; (count = input.read(buffer)) != -1;) {
                DataInstaller.checkCancelled();
                copied += count;
                if (copied > size) throw new IOException("Oyun paketindeki parça beklenenden büyük");
                output.write(buffer, 0, count);
                if (copied - reported >= 1_048_576) {
                    progress.onProgress(next + 1, catalog.chunks.length(), copied, size, "Oyun paketinden kopyalanıyor");
                    reported = copied;
                }
            }
            output.getFD().sync();
        }
        if (copied != size) throw new IOException("Oyun paketindeki parça eksik");
    }
}
