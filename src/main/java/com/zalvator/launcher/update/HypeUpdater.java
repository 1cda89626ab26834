/*
 * Brings the local game data folder in line with a remote catalogue: it fetches a JSON list, keeps
 * the entries for this GPU, checks each file by size and SHA-256, and downloads only what is
 * missing or stale. check() runs the verification and cleanup without downloading and reports a
 * State; run() verifies, then downloads pending entries on a pool of up to four workers and
 * reports through a Listener. Both rebuild shared instance state first: the index of existing
 * alias paths, the protected-map table, the mutable-runtime-parts policy and the duplicate
 * counters. A size:mtime:sha cache persisted as JSON in the app files directory avoids re-hashing
 * unchanged files. Each file is written to a .part file, resumed by Range or split into four Range
 * chunks when large, and moved onto its final path only after length and hash match; obsolete
 * files are pruned and duplicate copies audited afterwards.
 */
package com.zalvator.launcher.update;

import android.content.Context;
import android.content.res.AssetManager;

import com.zalvator.game.R;
import com.zalvator.launcher.util.HypeDeviceAccess;
import com.zalvator.launcher.util.HypeDiagnostics;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.logging.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Baixa/atualiza a gamedata do jogo a partir da lista de downloads do launcher.
 *
 *   - Filtro por GPU e nomes ignorados (settings.ini, svlog.txt, cinfo.bin, samp.cfg, ...).
 *   - Um arquivo e valido se (tamanho bate E SHA-256 bate), com cache de SHA.
 *   - Download em ate 4 arquivos em paralelo; baixa em <nome>.part e so promove
 *     pro arquivo final quando o SHA bate. Retry com backoff.
 */
public final class HypeUpdater {

    private static final String TAG = "HypeUpdater";
    /**
     * Catalogue endpoint read by fetchList; the body must be a JSON array of entry objects.
     */
    public static final String DOWNLOADS_URL = "https://downloads.example/api/launcher/downloads";
    /**
     * Sent on every catalogue, manifest, file and chunk request made by this class.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0.0.0 Mobile Safari/537.36 HypeLauncher/2.11";
    /**
     * Matched with endsWith on the lowercased name, so both "samp/settings.ini" and a bare
     * "settings.ini" count as ignored; ignored names are filtered out before verification and are
     * skipped by the prune.
     */
    private static final String[] IGNORED_SUFFIXES = {"settings.ini", "svlog.txt", "samp.cfg", "chatlog.txt"};
    /**
     * Upper bound of the worker pool in run(); with fewer pending files the pool shrinks to that
     * count, e.g. 2 pending files get 2 threads.
     */
    private static final int PARALLEL = 4;
    /**
     * Attempts per file in downloadOne; errors that are neither temporary nor resumable stop after
     * the third attempt.
     */
    private static final int MAX_RETRY = 5;
    /** Arquivos grandes sao baixados em 4 conexoes Range em paralelo. */
    private static final int CHUNK_PARTS = 4;
    /**
     * 32 MiB; only a fresh download (no resumed offset) of at least this size tries
     * chunkedDownload before the single stream.
     */
    private static final long CHUNK_MIN = 32L * 1024 * 1024;
    /**
     * A catalogue with fewer entries than this, counted after expansion and de-duplication, is
     * treated as partial and nothing is pruned.
     */
    private static final int PRUNE_MIN_ENTRIES = 200;
    /** Ancoras do catalogo: se faltar qualquer uma, o prune aborta. */
    private static final String[] PRUNE_ANCHORS = {
            "anim/anim.img", "texdb/gta3/gta3.txt"};
    /**
     * Connect timeout in milliseconds, applied to every connection opened here.
     */
    private static final int CONNECT_TIMEOUT = 20_000;
    /**
     * Read timeout in milliseconds; run() also waits READ_TIMEOUT plus 5 seconds for workers to
     * stop after a cancel or failure.
     */
    private static final int READ_TIMEOUT = 60_000;

    /** Resultado da verificacao previa, SEM baixar nada, pro app decidir o fluxo. */
    public static final class CheckResult {
        /**
         * Defaults to CHECK_FAILED; check() sets it explicitly on the cancel path, the success
         * path and in its catch block.
         */
        public State state = State.CHECK_FAILED;
        /**
         * Number of catalogue entries left after the ignore and GPU filters.
         */
        public int total;
        /**
         * Entries for which needsDownload returned true.
         */
        public int pending;
        /**
         * Entries whose canonical destination already holds a regular file, valid or not; zero
         * here with pending work yields NEEDS_DOWNLOAD.
         */
        public int existing;
        /**
         * Sum of catalogue sizes of the pending entries, not of bytes still missing from partial
         * files.
         */
        public long bytes;
        /**
         * Localized message chosen in check()'s catch block; stays null on success.
         */
        public String failureNotice;
    }

    /**
     * UP_TO_DATE means nothing pending; NEEDS_DOWNLOAD means pending with no canonical file
     * present; NEEDS_UPDATE means pending with some present; LOCAL_MAPS_INVALID comes only from a
     * LocalMapsException.
     */
    public enum State { UP_TO_DATE, NEEDS_UPDATE, NEEDS_DOWNLOAD, CHECK_FAILED, LOCAL_MAPS_INVALID }

    /** Progresso/resultado do update. */
    public interface Listener {
        /**
         * Called on the calling thread of run() before each stage: listing, verifying,
         * downloading, cleaning.
         */
        void onPhase(String message);
        /**
         * Called after every 10th verified entry and after the last one.
         */
        void onVerify(int done, int total);
        /**
         * Called from pool and chunk threads, so implementations receive calls from several
         * threads; bytesDone can also move backwards when a failed attempt rolls its bytes back.
         */
        void onProgress(int filesDone, int filesTotal, long bytesDone, long bytesTotal, String current);
        /**
         * updated is the count of pending files that finished (downloaded or found valid by then);
         * skipped is the rest of the kept list.
         */
        void onComplete(int updated, int skipped);
        /**
         * Receives either a localized cancel text or the message of the exception that ended
         * run().
         */
        void onError(String reason);
    }

    /** Uma entrada da lista (tolerante a campos ausentes). */
    private static final class Entry implements CompactCatalog.Row, AppearanceCatalog.Row {
        /**
         * name holds the key normalized by GamedataPaths.key; a null gpuType applies to every GPU;
         * a null sha256 makes matches() rely on size alone.
         */
        String name, gpuType, url, sha256;
        /**
         * size is the expected byte length; version decides which duplicate wins in uniqueEntries.
         */
        long size, version;
        /**
         * A pinned entry is verified instead of downloaded: needsDownload throws
         * LocalMapsException on mismatch and downloadOne refuses it.
         */
        boolean localPinned;
        @Override public String name() { return name; }
        @Override public String gpu() { return gpuType; }
        @Override public long version() { return version; }
        @Override public String url() { return url; }
        @Override public String sha256() { return sha256; }
        @Override public long size() { return size; }
        /**
         * Clearing gpuType makes the renamed row pass the GPU filter in check() and run() for any
         * GPU.
         */
        @Override public void rename(String newName) { name = newName; gpuType = null; }
    }

    /**
     * Application context; its files directory holds the SHA cache, the manifest cache and the
     * status file.
     */
    private final Context ctx;
    /**
     * Root that every relative catalogue name is resolved against, and the only tree the prune and
     * cache cleanup touch.
     */
    private final File gtaRoot;
    /**
     * Replaced on every check() and run() by prepareMutableRuntimeParts; matches() consults it
     * before any size or hash test.
     */
    private HypeMutableRuntimePartsPolicy mutableRuntimeParts =
            HypeMutableRuntimePartsPolicy.empty();

    /**
     * Volatile because pool and chunk threads poll it; the shown code only ever sets it to true,
     * so after a cancel later calls on the same instance stop at their first cancel check.
     */
    private volatile boolean cancelled = false;
    /** Ao cancelar fechamos as conexoes ativas: threads bloqueadas em rede nao notam o flag. */
    private final ConcurrentHashMap<HttpURLConnection, Boolean> activeDownloads =
            new ConcurrentHashMap<>();

    /**
     * The flag is set before the connections are closed, so a worker whose read fails after
     * disconnect already sees cancelled when it decides whether to retry.
     */
    public void cancel() {
        cancelled = true;
        stopActiveDownloads();
    }

    /**
     * Iterates the concurrent key set, so workers adding or removing connections at the same
     * moment cause no ConcurrentModificationException.
     */
    private void stopActiveDownloads() {
        for (HttpURLConnection connection : activeDownloads.keySet()) {
            connection.disconnect();
        }
    }

    /** Mapas permanecem locais; o updater nunca os baixa, substitui ou remove. */
    private final Map<String, Entry> protectedMaps = new HashMap<>();
    /**
     * Files found on disk for each mapKey, filled by GamedataPaths.index over the top-level
     * folders the kept entries use; rebuilt by indexExisting.
     */
    private Map<String, List<File>> existingPaths = java.util.Collections.emptyMap();
    /**
     * Files and bytes removed as duplicate copies during the current call; reset at the start of
     * check() and run() and reported by auditDuplicates.
     */
    private final AtomicLong duplicateFiles = new AtomicLong();
    private final AtomicLong duplicateBytes = new AtomicLong();
    /**
     * One lock object per mapKey, created on demand and kept for the instance's lifetime, so two
     * tasks for the same key never write the same destination together.
     */
    private final ConcurrentHashMap<String, Object> pathLocks = new ConcurrentHashMap<>();

    /**
     * Resets the policy to empty, then loads it from the first kept entry whose key is the
     * wardrobe catalog, passing that entry's size and hash; it must run before needsDownload
     * because matches() reads the policy.
     */
    private void prepareMutableRuntimeParts(final List<Entry> kept) {
        this.mutableRuntimeParts = HypeMutableRuntimePartsPolicy.empty();
        for (final Entry entry : kept) {
            if ("appearance-test/face-runtime/wardrobe/catalog/catalog.json".equals(mapKey(entry.name))) {
                this.mutableRuntimeParts = HypeMutableRuntimePartsPolicy.load(
                        this.gtaRoot, entry.size, entry.sha256);
                return;
            }
        }
    }

    private void resetDuplicateStats() {
        duplicateFiles.set(0L);
        duplicateBytes.set(0L);
    }

    private void recordRemoval(final GamedataPaths.Removal removal) {
        duplicateFiles.addAndGet(removal.files);
        duplicateBytes.addAndGet(removal.bytes);
    }

    /**
     * Removes extra copies only where the canonical file is proven valid, then counts what
     * remains. A canonical file counts as proven when it is non-empty (for gta_sa.set) or has the
     * catalogue size and SHA-256. With failIfRemaining, any leftover copy turns into an
     * IOException so the caller reports failure.
     */
    private void auditDuplicates(final List<Entry> kept, final boolean failIfRemaining)
            throws IOException {
        // Re-indexes first so aliases moved or deleted by needsDownload and downloadOne are no
        // longer listed.
        indexExisting(kept);
        // Primeiro valida o caminho canonico de cada item; nunca apaga so por nome.
        for (final Entry entry : kept) {
            // Aborting with the localized cancel text lets run() and check() report it through
            // their catch blocks.
            if (this.cancelled) {
                throw new IOException(HypeLanguage.resource(this.ctx, R.string.data_update_cancelled));
            }
            // Pinned and ignored entries are never audited, so their extra copies are left alone.
            if (entry.localPinned || isIgnored(entry.name)) {
                continue;
            }
            final File final_ = resolveDestination(this.gtaRoot, entry.name);
            final List<File> paths = this.existingPaths.get(mapKey(entry.name));
            // Skips keys with no extra copies and keys whose canonical file is missing, because
            // then an alias may be the only copy.
            if (GamedataPaths.distinctAliases(final_, paths).isEmpty() || !final_.isFile()) {
                continue;
            }
            // gta_sa.set only has to be non-empty; every other key needs both the catalogue size
            // and a case-insensitive SHA-256 match, so an entry without a hash is never verified
            // here.
            final boolean verified = mapKey(entry.name).equals("gta_sa.set")
                    ? final_.length() > 0L
                    : final_.length() == entry.size && entry.sha256 != null
                    && entry.sha256.equalsIgnoreCase(sha256Of(final_));
            if (verified) {
                // Adds the files and bytes reported by the removal to the duplicate counters.
                recordRemoval(GamedataPaths.removeAliases(final_, paths));
            }
        }
        // Re-indexa e conta as copias que sobraram.
        indexExisting(kept);
        // Counts copies that remain after the removal pass.
        int remaining = 0;
        for (final Entry entry : kept) {
            if (entry.localPinned || isIgnored(entry.name)) {
                continue;
            }
            final File final_ = resolveDestination(this.gtaRoot, entry.name);
            final List<File> paths = this.existingPaths.get(mapKey(entry.name));
            // An alias that stands in for a missing canonical file is not extra: with no canonical
            // file and 2 aliases, remaining grows by 1; with a canonical file and 2 aliases it
            // grows by 2.
            remaining += Math.max(0,
                    GamedataPaths.distinctAliases(final_, paths).size()
                            - (final_.isFile() ? 0 : 1));
        }
        // Written even when nothing was removed, so the status file always shows the latest audit.
        diagnostic("gamedata_duplicates removed=" + duplicateFiles.get()
                + " bytes=" + duplicateBytes.get() + " remaining=" + remaining);
        // check() passes pending == 0, so leftover copies only fail a check that had nothing to
        // download; run() always passes true.
        if (failIfRemaining && remaining != 0) {
            throw new IOException("Nao foi possivel validar/remover copias da gamedata");
        }
    }

    /**
     * Collects the first path segment of every kept key, e.g. "texdb/gta3/gta3.txt" gives "texdb";
     * root-level names such as "gta_sa.set" add no folder.
     */
    private void indexExisting(final List<Entry> kept) throws IOException {
        final java.util.Set<String> names = new java.util.HashSet<>();
        for (final Entry entry : kept) {
            final String key = mapKey(entry.name);
            final int slash = key.indexOf('/');
            if (slash > 0) {
                names.add(key.substring(0, slash));
            }
        }
        this.existingPaths = GamedataPaths.index(this.gtaRoot, names);
    }

    /**
     * Sends the event to HypeDiagnostics and overwrites the status file, so the file holds only
     * the latest message prefixed with the current time in milliseconds.
     */
    private void diagnostic(String message) {
        HypeDiagnostics.event(this.ctx, message);
        try {
            File file = new File(this.ctx.getFilesDir(), "hype-update-status.txt");
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                out.write((System.currentTimeMillis() + " " + message + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // Diagnostico local nao pode interromper a protecao da gamedata.
        }
    }

    /** Apaga o cache de SHA-256 ja verificado. */
    public static void invalidateVerifyCache(final Context context) {
        // Static so callers can clear the cache without an instance; the next check or run then
        // re-hashes every file with a hash. The result of delete is ignored.
        new File(context.getApplicationContext().getFilesDir(), CACHE_FILE).delete();
    }

    /**
     * Stores the application context and asks HypeStoragePaths for the game root once, so every
     * later path in this instance uses the same root.
     */
    public HypeUpdater(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.gtaRoot = com.zalvator.launcher.util.HypeStoragePaths.rootDir(this.ctx);
    }

    /** Cache de SHA256 ja verificado (path -> size:mtime:sha), persistido entre runs. */
    private static final String CACHE_FILE = "hype_update_cache.json";
    /**
     * Last appearance manifest whose SHA-256 matched, reused by fetchAppearanceManifest while its
     * length and hash still match what the catalogue expects.
     */
    private static final String APPEARANCE_MANIFEST_CACHE =
            "hype_appearance_manifest.json";

    /**
     * Verificacao PREVIA sem baixar nada: busca a lista e confere tamanho+SHA (usando o cache
     * quando possivel) pra dizer se precisa baixar.
     */
    public CheckResult check(String gpuType) {
        final CheckResult result = new CheckResult();
        // Counters start at zero so the audit diagnostic reports only this check.
        resetDuplicateStats();
        try {
            // Exceptions from the catalogue request, such as the HypeDeviceAccess exceptions or a
            // timeout, reach the catch block below and pick the failure notice.
            final List<Entry> all = fetchList(gpuType);
            final List<Entry> kept = new ArrayList<>();
            for (final Entry e : all) {
                // Ignored names are dropped before the GPU filter, so they never count toward
                // total, pending or existing.
                if (isIgnored(e.name)) {
                    continue;
                }
                // An empty or null gpuType applies to all GPUs; otherwise the comparison ignores
                // case, e.g. entry "X" is kept when the caller passes "x".
                if (e.gpuType != null && !e.gpuType.isEmpty()
                        && !e.gpuType.equalsIgnoreCase(gpuType)) {
                    continue;
                }
                kept.add(e);
            }
            // needsDownload reads existingPaths, so indexing must come first.
            indexExisting(kept);
            prepareMutableRuntimeParts(kept);
            // Missing or unreadable cache yields an empty map, which only means every file with a
            // hash is re-hashed.
            final Map<String, String> cache = loadCache();
            int pending = 0;
            int existing = 0;
            final StringBuilder pendingFiles = new StringBuilder();
            long bytes = 0;
            for (final Entry e : kept) {
                // Returns without saving the cache or pruning, so a cancelled check changes no
                // files beyond what needsDownload already moved.
                if (this.cancelled) {
                    result.state = State.CHECK_FAILED;
                    return result;
                }
                // existing counts a present regular file even if its content is stale.
                final File t = resolveDestination(this.gtaRoot, e.name);
                if (t.exists() && t.isFile()) {
                    existing++;
                }
                // needsDownload downloads nothing here, but it can still move a verified alias
                // onto the canonical path and delete redundant copies.
                if (needsDownload(e, cache)) {
                    pending++;
                    bytes += e.size;
                    // The list stops growing once it reaches 2000 characters; the entry that
                    // crosses the limit is still appended in full.
                    if (pendingFiles.length() < 2000) {
                        pendingFiles.append(e.name).append(", ");
                    }
                }
            }
            // Saved before prune and audit so hashes computed so far survive if either of them
            // throws.
            saveCache(cache);
            // Uses the unfiltered list for the completeness test and the filtered list for what to
            // keep.
            pruneObsolete(all, kept);
            // Fails the check only when nothing is pending and extra copies remain.
            auditDuplicates(kept, pending == 0);
            if (pending > 0) {
                Log.i(TAG, "check pendentes: " + pendingFiles);
            }
            diagnostic("gamedata_check gpu=" + gpuType + " pending=" + pending
                    + " bytes=" + bytes + " files=" + pendingFiles);
            result.total = kept.size();
            result.pending = pending;
            result.existing = existing;
            result.bytes = bytes;
            // The order matters: pending takes priority, then existing decides between a full and
            // a partial download.
            if (pending == 0) {
                result.state = State.UP_TO_DATE;
            } else if (existing == 0) {
                result.state = State.NEEDS_DOWNLOAD;
            } else {
                result.state = State.NEEDS_UPDATE;
            }
            Log.i(TAG, "check: total=" + kept.size() + " existing=" + existing
                    + " pending=" + pending + " -> " + result.state);
            return result;
        } catch (Exception e) {
            Log.w(TAG, "check falhou: " + e.getMessage());
            diagnostic("gamedata_check_failed " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            // A LocalMapsException from verifyLocalMap is the only way to reach
            // LOCAL_MAPS_INVALID.
            result.state = e instanceof LocalMapsException
                    ? State.LOCAL_MAPS_INVALID
                    : State.CHECK_FAILED;
            // The branches are tested in order: session renewal, approval, no server response,
            // then a "HTTP 503" text in the message, which matches the "HTTP <code> ..." messages
            // this class builds.
            if (e instanceof com.zalvator.launcher.util.HypeDeviceAccess.ReauthRequired) {
                result.failureNotice = com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                        com.zalvator.game.R.string.data_update_session_expired);
            } else if (e instanceof com.zalvator.launcher.util.HypeDeviceAccess.ApprovalRequired) {
                result.failureNotice = com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                        com.zalvator.game.R.string.data_update_auth_renew);
            } else if (e instanceof java.net.SocketTimeoutException
                    || e instanceof java.net.UnknownHostException) {
                result.failureNotice = com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                        com.zalvator.game.R.string.data_update_server_no_response);
            } else if (e.getMessage() != null && e.getMessage().contains("HTTP 503")) {
                result.failureNotice = com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                        com.zalvator.game.R.string.data_update_server_busy);
            } else {
                result.failureNotice = com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                        com.zalvator.game.R.string.data_update_verify_failed);
            }
            return result;
        }
    }

    /** Apaga os caches do motor (cinfo.bin/minfo.bin) na raiz e em models depois de um update. */
    private void dropEngineCaches() {
        try {
            // The trailing separator keeps a sibling folder out of the prefix test, e.g. with root
            // "/a/gta" the path "/a/gta2/x" does not start with "/a/gta/".
            final String canon = this.gtaRoot.getCanonicalPath() + File.separator;
            // Only the root and its models folder are scanned, one level deep each.
            final File[] gameDirs = {this.gtaRoot, new File(this.gtaRoot, "models")};
            for (final File dir : gameDirs) {
                final File[] files = dir.listFiles();
                if (files == null) {
                    continue;
                }
                for (final File f : files) {
                    final String low = f.getName().toLowerCase(java.util.Locale.ROOT);
                    // A file is removed only when it is a regular file, not a symlink and resolves
                    // inside the root; the diagnostic is written only when delete succeeds.
                    if ((low.equals("cinfo.bin") || low.equals("minfo.bin")) && f.isFile()
                            && !java.nio.file.Files.isSymbolicLink(f.toPath())
                            && f.getCanonicalPath().startsWith(canon) && f.delete()) {
                        diagnostic("engine_cache_dropped " + dir.getName() + "/" + f.getName());
                    }
                }
            }
        } catch (Exception e) {
            // Cleanup failure is logged and never fails the update that called it.
            Log.w(TAG, "falha ao limpar cache do jogo", e);
        }
    }

    /**
     * Remove arquivos que sairam do catalogo, so nas pastas de topo que o catalogo usa.
     * Arquivos ignorados, .part, estado de aparencia e mapas protegidos ficam de fora.
     * Exige catalogo grande E todas as ancoras, senao presume que a lista veio parcial
     * e NAO apaga nada.
     */
    private void pruneObsolete(final List<Entry> all, final List<Entry> kept) {
        try {
            // A missing or short list is treated as partial, since deleting against it could
            // remove valid data.
            if (all == null || kept == null || all.size() < PRUNE_MIN_ENTRIES) {
                Log.w(TAG, "prune: catalogo pequeno/ausente, nada apagado");
                return;
            }
            // allKeys holds every catalogue entry regardless of GPU, so the anchor test does not
            // depend on the local GPU.
            final java.util.Set<String> allKeys = new java.util.HashSet<>();
            // Only top-level folders that some catalogue entry lives in are scanned; root files
            // and unrelated folders are never pruned.
            final java.util.Set<String> protectedDirs = new java.util.HashSet<>();
            for (final Entry e : all) {
                final String key = mapKey(e.name);
                allKeys.add(key);
                final int slash = key.indexOf('/');
                if (slash > 0) {
                    protectedDirs.add(key.substring(0, slash));
                }
            }
            // Every anchor must be present; one missing anchor means no file is deleted at all.
            for (String anchor : PRUNE_ANCHORS) {
                if (!allKeys.contains(anchor)) {
                    Log.w(TAG, "prune: catalogo sem " + anchor + ", nada apagado");
                    return;
                }
            }
            // keep is built from the GPU-filtered list, so a file listed only for another GPU is
            // not kept and its local copy inside a catalogue folder is deleted.
            final java.util.Set<String> keep = new java.util.HashSet<>();
            for (final Entry e : kept) {
                keep.add(mapKey(e.name));
            }
            // Boot texdb keys are added so files that mirror bundled assets survive even when the
            // catalogue does not list them.
            keep.addAll(bootTexdbKeys());
            // Sem tree_dd.txt no catalogo, uma copia antiga na raiz e apagada.
            if (!allKeys.contains("tree_dd.txt")) {
                // Only a regular file at the root is removed, and only when it is not a symlink
                // and resolves inside the root.
                File td = new File(this.gtaRoot, "tree_dd.txt");
                String canon = this.gtaRoot.getCanonicalPath() + File.separator;
                if (td.isFile() && !java.nio.file.Files.isSymbolicLink(td.toPath())
                        && td.getCanonicalPath().startsWith(canon)) {
                    td.delete();
                }
            }
            // Trailing separator so a sibling folder sharing the root's name prefix fails the
            // containment test.
            final String canon = this.gtaRoot.getCanonicalPath() + File.separator;
            final File[] top = this.gtaRoot.listFiles();
            // An unreadable root ends the prune silently.
            if (top == null) {
                return;
            }
            // One-element arrays act as mutable counters shared with the recursive pruneDir.
            final int[] counts = {0};
            final long[] bytes = {0};
            final StringBuilder sample = new StringBuilder();
            for (final File f : top) {
                if (this.cancelled) {
                    return;
                }
                // Folder names are lowercased before the lookup because protectedDirs holds
                // lowercased keys; appearance state folders are never entered.
                if (!f.isDirectory() || java.nio.file.Files.isSymbolicLink(f.toPath())
                        || !protectedDirs.contains(f.getName().toLowerCase(java.util.Locale.ROOT))
                        || com.zalvator.launcher.update.AppearanceCatalog.isStateDir(f.getName())) {
                    continue;
                }
                pruneDir(f, f.getName(), keep, canon, counts, bytes, sample);
            }
            // Logs and records a diagnostic only when something was deleted.
            if (counts[0] > 0) {
                final String msg = "prune: " + counts[0] + " arquivos obsoletos apagados ("
                        + (bytes[0] / (1024 * 1024)) + " MB): " + sample;
                Log.i(TAG, msg);
                diagnostic("gamedata_prune files=" + counts[0]
                        + " bytes=" + bytes[0] + " sample=" + sample);
            }
        } catch (Exception e) {
            // Errors are swallowed so the prune never fails check() or run().
            Log.w(TAG, "prune falhou: " + e.getMessage());
        }
    }

    /**
     * Walks dir depth-first, building rel from names as found on disk and lowercasing them with
     * mapKey before comparing. Files are deleted unless kept, ignored, partial, appearance state,
     * protected maps or outside the root; the shared arrays and builder collect count, bytes and a
     * sample.
     */
    private void pruneDir(final File dir, final String rel, final java.util.Set<String> keep,
                          final String canon, final int[] counts, final long[] bytes,
                          final StringBuilder sample) throws IOException {
        final File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (final File child : children) {
            if (this.cancelled) {
                return;
            }
            // Symlinks nunca sao seguidos nem apagados.
            if (java.nio.file.Files.isSymbolicLink(child.toPath())) {
                continue;
            }
            // Keys are built from on-disk names, so a file whose case or separators differ from
            // the catalogue still matches after mapKey.
            final String relPath = rel + "/" + child.getName();
            if (child.isDirectory()) {
                pruneDir(child, relPath, keep, canon, counts, bytes, sample);
                // Runs after the recursion, so a folder emptied by it is removed too, as is one
                // that was already empty.
                final String[] left = child.list();
                if (left != null && left.length == 0) {
                    child.delete(); // pasta que ficou vazia some junto
                }
                continue;
            }
            if (!child.isFile()) {
                continue;
            }
            final String key = mapKey(relPath);
            // A .part file is kept so an interrupted download can still resume.
            if (keep.contains(key) || isIgnored(key) || key.endsWith(".part")
                    || com.zalvator.launcher.update.AppearanceCatalog.isStateDir(key)
                    || protectedMaps.containsKey(key)
                    || !child.getCanonicalPath().startsWith(canon)) {
                continue;
            }
            // Length is read before delete, because a deleted file reports length 0.
            final long length = child.length();
            if (child.delete()) {
                counts[0]++;
                bytes[0] += length;
                // The sample stops growing at 600 characters, with the crossing path still
                // appended.
                if (sample.length() < 600) {
                    sample.append(relPath).append(", ");
                }
            }
        }
    }

    /** Chaves ("texdb/<banco>/<arquivo>") dos texdbs embutidos em assets/texdb_boot, protegidos do prune. */
    private java.util.Set<String> bootTexdbKeys() {
        final java.util.Set<String> set = new java.util.HashSet<>();
        try {
            final AssetManager assets = this.ctx.getAssets();
            final String[] dbs = assets.list("texdb_boot");
            // No folder or an empty listing yields an empty set, so nothing extra is protected.
            if (dbs == null) {
                return set;
            }
            for (final String db : dbs) {
                final String[] files = assets.list("texdb_boot/" + db);
                if (files == null) {
                    continue;
                }
                for (final String f : files) {
                    set.add(mapKey("texdb/" + db + "/" + f));
                }
            }
        } catch (Exception ignored) {
            // sem pasta texdb_boot = nada a proteger
        }
        return set;
    }

    /**
     * Lists and filters the catalogue like check(), verifies every kept entry, then downloads the
     * pending ones on a pool. It waits for the pool under a two-hour deadline and finishes with
     * prune, duplicate audit and engine cache cleanup. Every failure ends in listener.onError;
     * cancellation reports the localized cancel text.
     */
    public void run(String gpuType, Listener listener) {
        // Counters start at zero so the audit at the end reports only this run.
        resetDuplicateStats();
        try {
            listener.onPhase(com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                    com.zalvator.game.R.string.data_update_check_updates));
            final List<Entry> all = fetchList(gpuType);
            // Filtra por nome ignorado e por GPU (entrada com gpuType diferente da nossa eh pulada).
            final List<Entry> kept = new ArrayList<>();
            for (final Entry e : all) {
                if (isIgnored(e.name)) {
                    continue;
                }
                // Same GPU filter as check(): empty or null gpuType applies to all, otherwise a
                // case-insensitive match.
                if (e.gpuType != null && !e.gpuType.isEmpty()
                        && !e.gpuType.equalsIgnoreCase(gpuType)) {
                    continue;
                }
                kept.add(e);
            }
            Log.i(TAG, "lista=" + all.size() + " apos filtro(" + gpuType + ")=" + kept.size());
            // Indexing must precede needsDownload, which reads existingPaths.
            indexExisting(kept);
            prepareMutableRuntimeParts(kept);
            final Map<String, String> cache = loadCache();

            listener.onPhase(com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                    com.zalvator.game.R.string.data_update_checking_files));
            long bytesToDownload = 0;
            final List<Entry> pending = new ArrayList<>();
            int verified = 0;
            for (final Entry e : kept) {
                if (this.cancelled) {
                    listener.onError(com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                            com.zalvator.game.R.string.data_update_cancelled));
                    return;
                }
                // needsDownload can throw, e.g. LocalMapsException for a pinned entry, which ends
                // the run through the catch block.
                if (needsDownload(e, cache)) {
                    pending.add(e);
                    bytesToDownload += e.size;
                }
                verified++;
                // With 25 kept entries the callbacks fire at 10, 20 and 25.
                if (verified % 10 == 0 || verified == kept.size()) {
                    listener.onVerify(verified, kept.size());
                }
            }
            // Saved once after verification so hashes computed so far survive a failing download
            // phase.
            saveCache(cache);

            // Nothing to download: cleanup still runs, and leftover duplicate copies fail the run
            // because failIfRemaining is true.
            if (pending.isEmpty()) {
                Log.i(TAG, "nada a baixar, gamedata em dia.");
                pruneObsolete(all, kept);
                auditDuplicates(kept, true);
                listener.onComplete(0, kept.size());
                return;
            }
            Log.i(TAG, "baixar=" + pending.size() + " arquivos, " + (bytesToDownload / 1024 / 1024) + " MB");
            listener.onPhase(com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                    com.zalvator.game.R.string.data_update_downloading_files));
            // total is at least 1 here, so the pool size below is never zero.
            final int total = pending.size();
            final long t0 = System.currentTimeMillis();
            // Size is reported in whole MiB, rounded down.
            com.zalvator.launcher.util.HypeAnalytics.log(this.ctx, "hype_download_start",
                    com.zalvator.launcher.util.HypeAnalytics.p(
                            "files", total, "mb", (int) (bytesToDownload / (1024 * 1024))));

            // Download paralelo: PARALLEL workers compartilhando contadores e o cache.
            final AtomicInteger doneFiles = new AtomicInteger(0);
            // Counters shared by all workers and chunk threads; they only feed progress callbacks
            // and the completion test.
            final AtomicLong bytesDone = new AtomicLong(0);
            // Catalogue size of all pending files, used as the denominator for progress.
            final long bytesTotal = bytesToDownload;
            // Guards the shared HashMap cache: every read through needsDownload and every write in
            // downloadOne happen inside it.
            final Object saveLock = new Object();
            // Keeps only the first worker failure; later ones are dropped.
            final AtomicReference<IOException> failure = new AtomicReference<>();
            // Analytics de progresso em marcos de 25%.
            final AtomicInteger hypePct = new AtomicInteger(0);
            // Captured as a separate final reference for the anonymous listener below.
            final Listener downstream = listener;
            // Passes every call straight through and, on progress, also logs analytics at the 25,
            // 50 and 75 percent marks.
            final Listener innerListener = new Listener() {
                @Override public void onPhase(String message) { downstream.onPhase(message); }
                @Override public void onVerify(int done, int totalFiles) { downstream.onVerify(done, totalFiles); }
                @Override public void onProgress(int filesDone, int filesTotal, long dBytes, long totalBytes, String current) {
                    downstream.onProgress(filesDone, filesTotal, dBytes, totalBytes, current);
                    if (totalBytes > 0) {
                        // Example: 300 of 1,000 bytes gives 30, which maps to the 25 mark; a jump
                        // from 10 to 60 percent logs only the 50 mark.
                        int pct = (int) (dBytes * 100 / totalBytes);
                        int milestone = pct >= 75 ? 75 : pct >= 50 ? 50 : pct >= 25 ? 25 : 0;
                        int last = hypePct.get();
                        // compareAndSet lets exactly one of several concurrent callers log a given
                        // mark.
                        if (milestone > last && hypePct.compareAndSet(last, milestone)) {
                            com.zalvator.launcher.util.HypeAnalytics.log(HypeUpdater.this.ctx,
                                    "hype_download_progress",
                                    com.zalvator.launcher.util.HypeAnalytics.p("pct", milestone));
                        }
                    }
                }
                @Override public void onComplete(int updated, int skipped) { downstream.onComplete(updated, skipped); }
                @Override public void onError(String reason) { downstream.onError(reason); }
            };
            // Fixed pool of at most PARALLEL threads; tasks beyond that wait in the pool's queue.
            final ExecutorService pool = Executors.newFixedThreadPool(Math.min(PARALLEL, total));
            for (final Entry entry : pending) {
                pool.execute(() -> {
                    // A task skipped here never bumps doneFiles, which later makes the run fail as
                    // incomplete unless cancel or failure is reported first.
                    if (this.cancelled || failure.get() != null) {
                        return;
                    }
                    try {
                        // Um lock por caminho: downloads do mesmo destino nunca concorrem.
                        final Object pathLock =
                                this.pathLocks.computeIfAbsent(mapKey(entry.name), ignored -> new Object());
                        // Held for the whole download, so a second task for the same key waits and
                        // then sees the result of the first.
                        synchronized (pathLock) {
                            // Checagem sob o mesmo lock que grava o cache.
                            final boolean stillPending;
                            // Re-checks under the cache lock: a file already made valid by an
                            // earlier task for the same key is counted as done without
                            // downloading.
                            synchronized (saveLock) {
                                stillPending = needsDownload(entry, cache);
                            }
                            if (stillPending) {
                                downloadOne(entry, cache, saveLock, total, doneFiles, bytesDone,
                                        bytesTotal, innerListener);
                            } else {
                                // A file found valid counts its full catalogue size as done,
                                // keeping progress consistent with bytesTotal.
                                int d = doneFiles.incrementAndGet();
                                long b = bytesDone.addAndGet(entry.size);
                                innerListener.onProgress(d, total, b, bytesTotal, entry.name);
                            }
                        }
                    } catch (IOException e) {
                        // Only IOExceptions are captured; the await loop below notices the failure
                        // within a second and stops the other workers.
                        failure.compareAndSet(null, e);
                    }
                });
            }
            // shutdown lets queued tasks still run; they return early once cancelled or failure is
            // set.
            pool.shutdown();
            try {
                // Two-hour limit for the whole download phase, measured with nanoTime so
                // wall-clock changes do not affect it.
                final long deadline = System.nanoTime() + TimeUnit.HOURS.toNanos(2);
                // Polls once per second so failure, cancel and deadline are noticed while tasks
                // are still running.
                while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                    if (failure.get() != null || this.cancelled) {
                        // cancel() closes active connections so blocked reads end, and shutdownNow
                        // interrupts tasks sleeping between retries.
                        cancel();
                        pool.shutdownNow();
                        // Waits up to READ_TIMEOUT plus 5 seconds, i.e. 65 seconds, for tasks to
                        // notice the stop.
                        if (!pool.awaitTermination(READ_TIMEOUT + 5_000L,
                                TimeUnit.MILLISECONDS)) {
                            // The first failure, if any, is attached as the cause.
                            throw new IOException("Não foi possível interromper os downloads ativos.", failure.get());
                        }
                        break;
                    }
                    // On timeout the instance stays cancelled, as with any call to cancel().
                    if (System.nanoTime() >= deadline) {
                        cancel();
                        pool.shutdownNow();
                        throw new IOException("Tempo limite da atualização. Tente novamente para continuar.");
                    }
                }
            } catch (InterruptedException e) {
                cancel();
                pool.shutdownNow();
                // Restores the interrupt flag before turning the interruption into an IOException
                // for the catch block.
                Thread.currentThread().interrupt();
                throw new IOException("Atualização interrompida", e);
            }
            // A worker failure wins over the cancelled flag that cancel() above also set.
            if (failure.get() != null) {
                throw failure.get();
            }
            // Pure cancellation is reported with the localized text rather than as an exception.
            if (this.cancelled) {
                listener.onError(com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                        com.zalvator.game.R.string.data_update_cancelled));
                return;
            }
            // A skipped task leaves doneFiles below total, so the run fails rather than reporting
            // success with missing files.
            if (doneFiles.get() != total) {
                throw new IOException("Atualização incompleta; tente novamente.");
            }
            // Final save under the lock; downloadOne only saves on every fifth finished file.
            synchronized (saveLock) {
                saveCache(cache);
            }
            com.zalvator.launcher.util.HypeAnalytics.log(this.ctx, "hype_download_complete",
                    com.zalvator.launcher.util.HypeAnalytics.p("downloaded", doneFiles.get(),
                            "sec", (int) ((System.currentTimeMillis() - t0) / 1000)));
            listener.onPhase(com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                    com.zalvator.game.R.string.data_update_cleaning));
            // Prune and audit run only after every pending file finished, so nothing is removed
            // against a partly updated folder.
            pruneObsolete(all, kept);
            auditDuplicates(kept, true);
            // So limpa os caches do motor quando algo foi baixado.
            if (total > 0) {
                // total is always positive here, so the engine caches are dropped after every
                // download phase.
                dropEngineCaches();
            }
            // skipped is the kept list minus the files counted as done here.
            listener.onComplete(doneFiles.get(), kept.size() - doneFiles.get());
            diagnostic("gamedata_complete files=" + doneFiles.get());
        } catch (Exception e) {
            // Any exception, including LocalMapsException and worker failures, ends here; messages
            // fall back to toString when null.
            Log.e(TAG, "update falhou", e);
            diagnostic("gamedata_failed " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            com.zalvator.launcher.util.HypeAnalytics.log(this.ctx, "hype_download_failed",
                    com.zalvator.launcher.util.HypeAnalytics.p("reason",
                            e.getMessage() == null ? e.toString() : e.getMessage()));
            listener.onError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /* ---------------- lista ---------------- */

    private List<Entry> fetchList(final String gpuType) throws IOException, JSONException {
        // Also clears protectedMaps, so the map checks below start from an empty table.
        final List<Entry> local = loadLocalMaps();
        // At most two requests: a 403 on the first clears the stored device access via
        // HypeDeviceAccess.clear and retries once; a 403 on the second is passed on to
        // checkStatus.
        for (int attempt = 0; attempt < 2; attempt++) {
            final HttpURLConnection c = (HttpURLConnection) new URL(DOWNLOADS_URL).openConnection();
            try {
                c.setConnectTimeout(CONNECT_TIMEOUT);
                c.setReadTimeout(READ_TIMEOUT);
                c.setRequestProperty("User-Agent", USER_AGENT);
                c.setRequestProperty("Accept", "application/json");
                // Called after the standard headers are set and before the response code is read.
                com.zalvator.launcher.util.HypeDeviceAccess.attach(this.ctx, c);
                final int code = c.getResponseCode();
                if (code == 403 && attempt == 0) {
                    com.zalvator.launcher.util.HypeDeviceAccess.clear();
                    continue;
                }
                // Runs before the 200 test, so it may raise its own exception for a status before
                // the generic HTTP error.
                com.zalvator.launcher.util.HypeDeviceAccess.checkStatus(code);
                if (code != 200) {
                    // The "HTTP <code>" prefix is what check() and isTemporaryServerFailure look
                    // for in the message.
                    throw new IOException("HTTP " + code + " ao buscar a lista de downloads");
                }
                final StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    char[] buf = new char[8192];
                    int n;
                    // read returns -1 at end of stream, which stops the loop.
                    while ((n = r.read(buf)) > 0) {
                        sb.append(buf, 0, n);
                    }
                }
                final JSONArray arr = new JSONArray(sb.toString());
                final List<Entry> out = new ArrayList<>(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    final JSONObject o = arr.getJSONObject(i);
                    // Entries without an "active" field count as active.
                    if (!o.optBoolean("active", true)) {
                        continue; // entrada desativada no web
                    }
                    final Entry e = new Entry();
                    // Missing name or url come back as null, and such entries are skipped below.
                    e.name = o.optString("name", null);
                    e.url = o.optString("url", null);
                    // Missing size or version default to 0.
                    e.size = o.optLong("size", 0);
                    e.version = o.optLong("version", 0);
                    // A JSON null, a missing key and an empty string all become null for sha256
                    // and gpuType.
                    e.sha256 = o.isNull("sha256") ? null : emptyToNull(o.optString("sha256", null));
                    e.gpuType = o.isNull("gpuType") ? null : emptyToNull(o.optString("gpuType", null));
                    if (e.name == null || e.name.isEmpty() || e.url == null || e.url.isEmpty()) {
                        continue;
                    }
                    // Normalized before the protected-map test and before any later use as a path.
                    e.name = GamedataPaths.key(e.name);
                    // Remote entries never replace a protected local map.
                    if (protectedMaps.containsKey(mapKey(e.name))) {
                        continue;   // remoto também não invade o diretório protegido
                    }
                    out.add(e);
                }
                // Local entries are appended after the remote ones, so uniqueEntries meets a
                // remote entry first for the same key.
                out.addAll(local);
                final boolean is64Bit = android.os.Process.is64Bit();
                // Manifests are fetched through fetchAppearanceManifest, which reuses the cached
                // copy when its hash still matches.
                final AppearanceCatalog.Fetcher fetcher = this::fetchAppearanceManifest;
                // Builds Entry rows for items added by the appearance expansion, with names
                // normalized and localPinned left false.
                final AppearanceCatalog.Factory factory = (name, url, size, sha256, entryGpu, version) -> {
                    final Entry created = new Entry();
                    created.name = GamedataPaths.key(name);
                    created.url = url;
                    created.size = size;
                    created.sha256 = sha256;
                    created.gpuType = entryGpu;
                    created.version = version;
                    return created;
                };
                final List<?> expanded = AppearanceCatalog.expand(out, is64Bit, gpuType, fetcher, factory);
                final List<Entry> visible = new ArrayList<>(expanded.size());
                // Protected maps added by the expansion are dropped unless they are pinned local
                // entries.
                for (final Object item : expanded) {
                    final Entry e = (Entry) item;
                    if (!e.localPinned && protectedMaps.containsKey(mapKey(e.name))) {
                        continue;
                    }
                    visible.add(e);
                }
                // On 64-bit processes legacy character files are dropped and CompactCatalog
                // receives the GPU; on 32-bit it receives null. uniqueEntries then throws if two
                // same-version copies of a key disagree.
                return uniqueEntries(CompactCatalog.select(
                        is64Bit ? LegacyCharacterFiles.drop(visible) : visible,
                        !android.os.Process.is64Bit() ? null : gpuType));
            } finally {
                // Runs on every path, including the 403 continue.
                c.disconnect();
            }
        }
        // Reached only if the loop ends without returning; the second attempt always returns or
        // throws.
        throw new IOException("Nao foi possivel renovar a sessao de downloads");
    }

    /**
     * Returns the manifest bytes from the cached file when its length is within 64 MiB, matches
     * expectedSize (or expectedSize is not positive) and its SHA-256 equals expectedSha. Otherwise
     * it downloads with up to three attempts, stores a hash-matching body through a temporary file
     * and returns the body.
     */
    private byte[] fetchAppearanceManifest(final String url, final long expectedSize,
            final String expectedSha) throws IOException {
        final File cached = new File(this.ctx.getFilesDir(), APPEARANCE_MANIFEST_CACHE);
        // 67108864 bytes is 64 MiB, the same cap the download loop enforces.
        if (cached.isFile() && cached.length() <= 67108864L
                && (expectedSize <= 0 || cached.length() == expectedSize)) {
            // Sem essa validacao conteudal, um arquivo truncado impediria indefinidamente a
            // recuperacao pelo download autenticado.
            final byte[] cachedBytes = java.nio.file.Files.readAllBytes(cached.toPath());
            if (expectedSha.equalsIgnoreCase(AppearanceCatalog.sha256(cachedBytes))) {
                return cachedBytes;
            }
        }
        IOException last = null;
        // Session errors are rethrown at once; other failures sleep 1, 2 and 4 seconds between
        // attempts, and a non-temporary failure stops after the second attempt.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (this.cancelled) {
                throw new IOException(com.zalvator.launcher.util.HypeLanguage.resource(this.ctx,
                        com.zalvator.game.R.string.data_update_cancelled));
            }
            // Only spaces are percent-encoded; the rest of the URL is used as given.
            final HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            try {
                com.zalvator.launcher.util.HypeDeviceAccess.attach(this.ctx, c);
                c.setConnectTimeout(CONNECT_TIMEOUT);
                c.setReadTimeout(READ_TIMEOUT);
                c.setRequestProperty("User-Agent", USER_AGENT);
                final int code = c.getResponseCode();
                com.zalvator.launcher.util.HypeDeviceAccess.checkStatus(code);
                if (code != 200) {
                    throw new IOException("HTTP " + code + " no manifesto de aparencia");
                }
                // Initial buffer between 8 KiB and 64 MiB, sized from the expected length.
                final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(
                        (int) Math.max(8192L,
                        Math.min(expectedSize, 67108864L)));
                try (java.io.InputStream in = new java.io.BufferedInputStream(c.getInputStream())) {
                    final byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        // Aborts as soon as the body passes 64 MiB, so a wrong or endless response
                        // cannot fill memory.
                        if (out.size() > 67108864L) {
                            throw new IOException("Manifesto de aparencia grande demais");
                        }
                    }
                }
                final byte[] body = out.toByteArray();
                // Only a hash-matching body is written to the cache; the body is returned either
                // way.
                if (expectedSha.equalsIgnoreCase(AppearanceCatalog.sha256(body))) {
                    final File temporary = new File(cached.getPath() + ".tmp");
                    try (java.io.OutputStream stored = new java.io.FileOutputStream(temporary)) {
                        stored.write(body);
                    }
                    // Writes go to a .tmp file first, so the cache file is only replaced by a
                    // complete body; when the rename fails the temporary copy is removed and the
                    // old cache stays.
                    if (!temporary.renameTo(cached)) {
                        temporary.delete();
                    }
                }
                return body;
            } catch (IOException e) {
                if (e instanceof com.zalvator.launcher.util.HypeDeviceAccess.ReauthRequired
                        || e instanceof com.zalvator.launcher.util.HypeDeviceAccess.ApprovalRequired) {
                    throw e;
                }
                last = e;
                if (!isTemporaryServerFailure(e) && attempt >= 1) {
                    break;
                }
                try {
                    // 1000L << attempt gives 1, 2 and 4 seconds for attempts 0, 1 and 2.
                    Thread.sleep(1000L << attempt);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrompido", interrupted);
                }
            } finally {
                c.disconnect();
            }
        }
        throw last == null ? new IOException("Falha ao baixar o manifesto de aparencia") : last;
    }

    /**
     * Collapses entries to one per key in first-seen order. A higher version replaces the earlier
     * entry and a lower one is dropped. At equal version both must agree on size, hash
     * (case-insensitive, or both null) and GPU selection, else an IOException is thrown; e.g. two
     * version-3 rows with sizes 10 and 12 for one key fail the whole list.
     */
    private static List<Entry> uniqueEntries(final List<Entry> entries) throws IOException {
        // A maior versao vence; na mesma versao, as copias precisam ter o mesmo conteudo.
        final Map<String, Entry> byKey = new java.util.LinkedHashMap<>();
        for (final Entry candidate : entries) {
            final String key = GamedataPaths.key(candidate.name);
            final Entry previous = byKey.get(key);
            if (previous == null) {
                byKey.put(key, candidate);
                continue;
            }
            // Two pinned entries for the same key keep the first without comparing them.
            if (previous.localPinned && candidate.localPinned) {
                continue;   // um mapa local é protegido mesmo se dois pacotes o descreverem.
            }
            if (candidate.version > previous.version) {
                byKey.put(key, candidate);
                continue;
            }
            if (candidate.version < previous.version) {
                continue;
            }
            final boolean sameContent = previous.sha256 == null ? candidate.sha256 == null
                    : previous.sha256.equalsIgnoreCase(candidate.sha256);
            // Null and empty gpuType compare equal, and case is ignored.
            final boolean sameSelection = mapKey(previous.gpuType == null ? "" : previous.gpuType)
                    .equals(mapKey(candidate.gpuType == null ? "" : candidate.gpuType));
            if (previous.size != candidate.size || !sameContent || !sameSelection) {
                throw new IOException("Catalogo com copias divergentes: " + key);
            }
        }
        return new ArrayList<>(byKey.values());
    }

    /* ---------------- download ---------------- */

    private void downloadOne(final Entry entry, final Map<String, String> cache, final Object saveLock,
            final int total, final AtomicInteger doneFiles, final AtomicLong bytesDone,
            final long bytesTotal, final Listener listener) throws IOException {
        // Pinned or protected keys are never written; the exception marks the run as a local-maps
        // failure.
        if (entry.localPinned || protectedMaps.containsKey(mapKey(entry.name))) {
            throw new LocalMapsException("Mapa local protegido: " + entry.name);
        }
        // GamedataPaths.destination resolves the normalized name under the game root.
        final File target = resolveDestination(this.gtaRoot, entry.name);
        final File parent = target.getParentFile();
        if (parent != null) {
            // A plain file occupying the parent folder's path is removed so the folder can be
            // created.
            if (parent.exists() && !parent.isDirectory()) {
                parent.delete();
            }
            // mkdirs returns false when another thread created the folder first, so isDirectory is
            // checked again before failing.
            if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("nao criou a pasta " + parent);
            }
        }
        // Data goes to "<target>.part" and the marker to "<target>.resume.part"; both are skipped
        // by the prune because they end in ".part".
        final File part = new File(target.getAbsolutePath() + ".part");
        // RangeResume decides from size and hash whether this file may be resumed.
        final boolean resumable = RangeResume.eligible(entry.size, entry.sha256);
        final File marker = new File(target.getAbsolutePath() + ".resume.part");
        // Um .part so e retomado se a marca gravada for do mesmo SHA-256.
        if (!resumable || !RangeResume.markerMatches(readMarker(marker), entry.sha256)) {
            // Without eligibility or a marker for this same hash, any leftover partial data is
            // discarded so bytes from another version are never continued.
            if (part.exists()) {
                part.delete();
            }
            if (marker.exists()) {
                marker.delete();
            }
        }
        // The marker is written before any byte arrives, so a partial file left by a crash can be
        // matched to its hash next time.
        if (resumable) {
            writeMarker(marker, entry.sha256);
        }
        IOException last = null;
        for (int attempt = 1; attempt <= MAX_RETRY; attempt++) {
            if (this.cancelled) {
                throw new IOException(HypeLanguage.resource(this.ctx, R.string.data_update_cancelled));
            }
            try {
                String sha = streamDownload(entry, part, resumable, total, doneFiles, bytesDone,
                        bytesTotal, listener);
                // Rolls back the bytes streamDownload counted, which equal the part's length on
                // this path.
                if (part.length() != entry.size) {
                    bytesDone.addAndGet(-part.length());
                    throw new IOException("Download incompleto em " + entry.name + " (" + part.length() + "/"
                            + entry.size + " bytes)");
                }
                // A hash mismatch throws CorruptPart, so the catch below deletes the part instead
                // of resuming it; an entry without a hash is accepted on length alone.
                if (entry.sha256 != null && (sha == null || !sha.equalsIgnoreCase(entry.sha256))) {
                    bytesDone.addAndGet(-entry.size);
                    throw new RangeResume.CorruptPart("sha256 nao confere em " + entry.name);
                }
                // The old file is removed first because renameTo does not reliably replace an
                // existing target.
                if (target.exists() && !target.delete()) {
                    throw new IOException("nao removeu o antigo " + entry.name);
                }
                // When rename fails, e.g. across filesystems, the part is copied and then deleted.
                if (!part.renameTo(target)) {
                    copyFile(part, target);
                    part.delete();
                }
                if (marker.exists()) {
                    marker.delete();
                }
                // Extra copies are removed only after the new canonical file is in place.
                GamedataPaths.removeAliases(target, existingPaths.get(mapKey(entry.name)));
                final int done = doneFiles.incrementAndGet();
                // The cache stamp uses the final file's length and mtime, so the next matches()
                // can skip hashing it.
                synchronized (saveLock) {
                    cache.put(mapKey(entry.name), target.length() + ":" + target.lastModified() + ":"
                            + (sha == null ? "" : sha));
                    // Saves every fifth finished file, e.g. after files 5 and 10; run() saves once
                    // more at the end.
                    if (done % 5 == 0) {
                        saveCache(cache);
                    }
                }
                listener.onProgress(done, total, bytesDone.get(), bytesTotal, entry.name);
                return;
            } catch (IOException e) {
                // The wrapped message keeps the inner text after "<name>: ", so the "HTTP <code>"
                // test still finds it.
                last = new IOException(entry.name + ": " + e.getMessage(), e);
                Log.w(TAG, "retry " + attempt + "/" + MAX_RETRY + " " + entry.name + ": " + e.getMessage());
                // A partial file is kept only when resuming is allowed, the error did not mark it
                // corrupt, and it holds some but not all bytes.
                final boolean keepPart = resumable && !(e instanceof RangeResume.CorruptPart)
                        && part.isFile() && part.length() > 0L && part.length() < entry.size;
                if (!keepPart) {
                    if (part.exists()) {
                        part.delete();
                    }
                } else {
                    Log.i(TAG, "retomada: " + entry.name + " mantem " + part.length() + "/" + entry.size + " bytes");
                }
                // Temporary server failures and resumable partial files retry with backoff; other
                // errors use a fixed 1-second wait.
                final boolean retryable = isTemporaryServerFailure(e) || (keepPart && !this.cancelled);
                // Non-retryable errors still get three attempts before giving up.
                if (!retryable && attempt >= 3) {
                    break;
                }
                if (attempt < MAX_RETRY) {
                    // Retryable waits are 2, 4, 8 and 16 seconds after attempts 1 to 4, capped at
                    // 16 seconds; after the last attempt no wait happens.
                    final long delay = retryable ? Math.min(16000L, 1000L << attempt) : 1000L;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Download interrompido", interrupted);
                    }
                }
            }
        }
        // Throws the last wrapped error, whose message names the file.
        throw last == null ? new IOException("falha ao baixar " + entry.name) : last;
    }

    /** Baixa (ou retoma) em {@code part}; devolve o SHA-256 do arquivo inteiro, ou null sem digest. */
    private String streamDownload(final Entry entry, final File part, final boolean resumable,
            final int total, final AtomicInteger doneFiles, final AtomicLong bytesDone,
            final long bytesTotal, final Listener listener) throws IOException {
        // counted holds what this call added to bytesDone, so a failure can subtract exactly that.
        long counted = 0L;
        // A non-resumable call always starts at zero even if a part file exists.
        long offset = resumable && part.isFile() ? part.length() : 0L;
        // A part longer than the catalogue size cannot be a prefix, so it is dropped.
        if (offset > entry.size) {
            part.delete();
            offset = 0L;
        }
        // A part already of full length needs no request: it is counted and hashed, and
        // downloadOne then compares the hash.
        if (offset > 0L && offset == entry.size) {
            bytesDone.addAndGet(offset);
            return sha256Of(part);
        }
        // Chunking is tried only for fresh large downloads; on failure it falls back to one stream
        // unless cancelled, and chunkedDownload has already rolled back its bytes.
        if (offset == 0L && entry.size >= CHUNK_MIN) {
            try {
                return chunkedDownload(entry, part, total, doneFiles, bytesDone, bytesTotal, listener);
            } catch (IOException e) {
                if (this.cancelled) {
                    throw e;
                }
                Log.w(TAG, "pedacos falharam em " + entry.name + ", baixando inteiro: " + e.getMessage());
            }
        }
        final HttpURLConnection c = (HttpURLConnection) new URL(entry.url.replace(" ", "%20")).openConnection();
        HypeDeviceAccess.attach(this.ctx, c);
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setRequestProperty("User-Agent", USER_AGENT);
        // Asks only for the bytes after the existing part.
        if (offset > 0L) {
            c.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        // Registered before the request, so cancel() can close it while it waits for the response.
        activeDownloads.put(c, Boolean.TRUE);
        try {
            try {
                if (this.cancelled) {
                    throw new IOException(HypeLanguage.resource(this.ctx, R.string.data_update_cancelled));
                }
                final int code = c.getResponseCode();
                HypeDeviceAccess.checkStatus(code);
                // 416 means the server rejects the offset, so the part is treated as corrupt and
                // discarded.
                if (offset > 0L && code == 416) {
                    throw new RangeResume.CorruptPart("HTTP 416 em " + entry.name);
                }
                // A 206 must describe exactly the range from offset to the end of the catalogue
                // size, otherwise the part is discarded.
                if (offset > 0L && code == 206) {
                    if (!RangeResume.contentRangeMatches(c.getHeaderField("Content-Range"), offset, entry.size)) {
                        throw new RangeResume.CorruptPart("Content-Range inesperado em " + entry.name);
                    }
                } else {
                    if (code != 200) {
                        throw new IOException("HTTP " + code + " em " + entry.name);
                    }
                    // With offset reset to 0, the stream below truncates the part instead of
                    // appending.
                    offset = 0L; // servidor ignorou o Range: recomeca do zero
                }
                MessageDigest digest = null;
                try {
                    // If SHA-256 is unavailable the method returns null and downloadOne checks
                    // only the length, except for entries with a hash, which then fail.
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (Exception ignored) {
                    // sem digest o arquivo so e conferido pelo tamanho
                }
                // Resuming needs a digest, because the hash of the whole file must include the
                // existing prefix.
                if (offset > 0L) {
                    if (digest == null) {
                        throw new RangeResume.CorruptPart("sem SHA-256 para retomar " + entry.name);
                    }
                    // Feeds the first offset bytes of the part into the digest so the final hash
                    // covers the whole file.
                    RangeResume.digestPrefix(digest, part, offset);
                    bytesDone.addAndGet(offset);
                    counted = offset;
                    listener.onProgress(doneFiles.get(), total, bytesDone.get(), bytesTotal, entry.name);
                }
                final byte[] buffer = new byte[65536];
                try (InputStream in = new BufferedInputStream(c.getInputStream());
                     OutputStream out = new FileOutputStream(part, offset > 0L)) {
                    long sinceReport = 0L;
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        // Checked per buffer so a cancel during a fast read ends the transfer.
                        if (this.cancelled) {
                            throw new IOException(HypeLanguage.resource(this.ctx, R.string.data_update_cancelled));
                        }
                        out.write(buffer, 0, read);
                        if (digest != null) {
                            digest.update(buffer, 0, read);
                        }
                        final long added = bytesDone.addAndGet(read);
                        counted += read;
                        sinceReport += read;
                        // Progress is reported after each run of more than 1,000,000 bytes, not on
                        // every read.
                        if (sinceReport > 1000000L) {
                            listener.onProgress(doneFiles.get(), total, added, bytesTotal, entry.name);
                            sinceReport = 0L;
                        }
                    }
                    out.flush();
                }
                return digest == null ? null : toHex(digest.digest());
            } catch (IOException e) {
                // Removes this call's bytes, including a counted resume offset, from the shared
                // progress.
                bytesDone.addAndGet(-counted);
                throw e;
            }
        } finally {
            // Always unregistered and closed, whatever the outcome.
            activeDownloads.remove(c);
            c.disconnect();
        }
    }

    /** Baixa um arquivo grande em CHUNK_PARTS pedacos Range paralelos e devolve o SHA-256. */
    private String chunkedDownload(final Entry entry, final File part, final int total,
            final AtomicInteger doneFiles, final AtomicLong bytesDone, final long bytesTotal,
            final Listener listener) throws IOException {
        // Chunks write into "<part>.chunks", which is renamed to the part only after every range
        // succeeded.
        final File chunks = new File(part.getPath() + ".chunks");
        if (chunks.exists()) {
            chunks.delete();
        }
        final long size = entry.size;
        // Ceiling division: for 100,000,001 bytes the chunk size is 25,000,001, giving ranges
        // 0-25,000,000, 25,000,001-50,000,001, 50,000,002-75,000,002 and 75,000,003-100,000,000.
        final long chunkSize = (size + CHUNK_PARTS - 1L) / CHUNK_PARTS;
        final AtomicLong written = new AtomicLong();
        final AtomicReference<IOException> failure = new AtomicReference<>();
        // Pre-sizing the file lets each thread write its range at its own offset.
        try (RandomAccessFile file = new RandomAccessFile(chunks, "rw")) {
            file.setLength(size);
        }
        final Thread[] threads = new Thread[CHUNK_PARTS];
        for (int index = 0; index < CHUNK_PARTS; index++) {
            final long start = index * chunkSize;
            final long end = Math.min(size, start + chunkSize) - 1L;
            // Guards against empty trailing ranges for tiny sizes; sizes reaching this method
            // always give four non-empty ranges.
            if (start > end) {
                continue;
            }
            threads[index] = new Thread(() -> {
                HttpURLConnection c = null;
                // Each thread opens its own handle, so seeks by different threads do not
                // interfere.
                try (RandomAccessFile out = new RandomAccessFile(chunks, "rw")) {
                    c = (HttpURLConnection) new URL(entry.url.replace(" ", "%20")).openConnection();
                    HypeDeviceAccess.attach(this.ctx, c);
                    c.setConnectTimeout(CONNECT_TIMEOUT);
                    c.setReadTimeout(READ_TIMEOUT);
                    c.setRequestProperty("User-Agent", USER_AGENT);
                    c.setRequestProperty("Range", "bytes=" + start + "-" + end);
                    activeDownloads.put(c, Boolean.TRUE);
                    final int code = c.getResponseCode();
                    HypeDeviceAccess.checkStatus(code);
                    // Every chunk must be a 206 whose Content-Range matches start, end and total
                    // size exactly; anything else fails the whole chunked attempt.
                    if (code != 206
                            || !RangeResume.chunkRangeMatches(c.getHeaderField("Content-Range"), start, end, size)) {
                        throw new IOException("pedaco sem Range em " + entry.name + " (HTTP " + code + ")");
                    }
                    out.seek(start);
                    final byte[] buffer = new byte[65536];
                    long remaining = end - start + 1L;
                    long sinceReport = 0L;
                    try (InputStream in = new BufferedInputStream(c.getInputStream())) {
                        while (remaining > 0L) {
                            // Never reads past the range end, even if the server sends more.
                            final int read = in.read(buffer, 0, (int) Math.min(65536, remaining));
                            if (read <= 0) {
                                break;
                            }
                            // Each thread stops as soon as the update is cancelled or any other
                            // chunk has failed.
                            if (this.cancelled || failure.get() != null) {
                                throw new IOException("pedaco interrompido");
                            }
                            out.write(buffer, 0, read);
                            remaining -= read;
                            // written totals bytes from all chunks so the shared progress can be
                            // rolled back on failure.
                            written.addAndGet(read);
                            final long added = bytesDone.addAndGet(read);
                            sinceReport += read;
                            if (sinceReport > 1000000L) {
                                listener.onProgress(doneFiles.get(), total, added, bytesTotal, entry.name);
                                sinceReport = 0L;
                            }
                        }
                    }
                    // A stream that ended early leaves remaining above zero and fails the chunk.
                    if (remaining != 0L) {
                        throw new IOException("pedaco incompleto em " + entry.name);
                    }
                } catch (IOException e) {
                    failure.compareAndSet(null, e);
                } catch (RuntimeException e) {
                    // Runtime errors are wrapped so the caller sees a single IOException type.
                    failure.compareAndSet(null, new IOException(e));
                } finally {
                    if (c != null) {
                        activeDownloads.remove(c);
                        c.disconnect();
                    }
                }
            }, "hype-chunk-" + index);
            threads[index].start();
        }
        // Waits for every started thread, even after one fails, so no thread still writes when the
        // file is deleted or renamed.
        for (final Thread thread : threads) {
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    failure.compareAndSet(null, new IOException("Download interrompido", e));
                }
            }
        }
        // On failure the chunk file is removed and progress rolled back before rethrowing.
        if (failure.get() != null) {
            bytesDone.addAndGet(-written.get());
            chunks.delete();
            throw failure.get();
        }
        // Any stale part is removed so the rename can succeed.
        if (part.exists()) {
            part.delete();
        }
        if (!chunks.renameTo(part)) {
            bytesDone.addAndGet(-written.get());
            chunks.delete();
            throw new IOException("renomear pedacos falhou em " + entry.name);
        }
        // Hashes the assembled file in a separate pass, since chunks arrive out of order.
        return sha256Of(part);
    }

    /**
     * Returns the trimmed marker text, or null when the marker is missing, longer than 256 bytes
     * or unreadable.
     */
    private static String readMarker(final File marker) {
        try {
            if (marker.isFile() && marker.length() <= 256L) {
                return new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8).trim();
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stores the hash in lowercase; a failed write is only logged, and the next attempt then fails
     * the marker match and starts from zero.
     */
    private static void writeMarker(final File marker, final String sha256) {
        try (OutputStream out = new FileOutputStream(marker)) {
            out.write(sha256.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "marca de retomada: " + e.getMessage());
        }
    }

    /** Timeout ou HTTP 429/500/502/503/504 contam como falha temporaria do servidor. */
    private static boolean isTemporaryServerFailure(final IOException e) {
        // Relies on the "HTTP <code>" text that this class puts in its messages, e.g. "HTTP 503 em
        // x" or a wrapped "x: HTTP 502 em x".
        if (e instanceof SocketTimeoutException) {
            return true;
        }
        final String message = e.getMessage();
        return message != null && (message.contains("HTTP 429") || message.contains("HTTP 500")
                || message.contains("HTTP 502") || message.contains("HTTP 503")
                || message.contains("HTTP 504"));
    }

    /* ---------------- verificacao ---------------- */

    /** true se o arquivo local precisa ser (re)baixado. Usa cache de sha por (tamanho,mtime). */
    private boolean needsDownload(final Entry e, final Map<String, String> cache) throws IOException {
        // Pinned entries are checked in place and never reported as pending; a mismatch throws
        // LocalMapsException.
        if (e.localPinned) {
            // Verifica sem apagar nada.
            verifyLocalMap(e);
            return false;
        }
        final File target = resolveDestination(this.gtaRoot, e.name);
        final List<File> paths = this.existingPaths.get(mapKey(e.name));
        // alreadyCanonical is true when no extra copy exists besides the destination.
        final boolean alreadyCanonical = GamedataPaths.distinctAliases(target, paths).isEmpty();
        // With extra copies present, the cached hash is dropped so matches() re-hashes the
        // canonical file.
        if (!alreadyCanonical) {
            cache.remove(mapKey(e.name));
        }
        // When the canonical file is invalid, the first valid alias is moved or copied onto it so
        // the entry needs no download.
        if (!matches(e, target, cache) && paths != null) {
            // A copia secundaria ainda protege o item. Torna o canonico valido antes de apaga-la.
            for (final File source : paths) {
                // For gta_sa.set any non-empty copy is usable; others need the catalogue size and
                // hash.
                final boolean usableGta = mapKey(e.name).equals("gta_sa.set")
                        && source.isFile() && source.length() > 0L;
                final boolean matched = usableGta || (source.isFile()
                        && source.length() == e.size && e.sha256 != null
                        && e.sha256.equalsIgnoreCase(sha256Of(source)));
                if (!matched) {
                    continue;
                }
                final File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                    throw new IOException("Nao criou " + parent);
                }
                // An alias that already resolves to the target path needs no move.
                if (!source.getCanonicalPath().equals(target.getCanonicalPath())) {
                    if (target.exists() && !target.delete()) {
                        throw new IOException("Nao substituiu copia antiga: " + e.name);
                    }
                    // When rename fails, the copy goes through a .migrate file and must hash like
                    // the source before it replaces the target; the source stays until
                    // removeAliases deletes it.
                    if (!source.renameTo(target)) {
                        final File staged = new File(target.getPath() + ".migrate");
                        copyFile(source, staged);
                        if (!Objects.equals(sha256Of(source), sha256Of(staged))) {
                            staged.delete();
                            throw new IOException("Falha ao reutilizar " + e.name);
                        }
                        if (!staged.renameTo(target)) {
                            staged.delete();
                            throw new IOException("Nao normalizou " + e.name);
                        }
                    }
                }
                // Forces matches() below to hash the moved file instead of using a stale cache
                // record.
                cache.remove(mapKey(e.name));
                break;
            }
        }
        if (matches(e, target, cache)) {
            // Copies are removed only after the canonical file matched, and only for entries with
            // a hash or for gta_sa.set.
            if (!alreadyCanonical && (e.sha256 != null || mapKey(e.name).equals("gta_sa.set"))) {
                // Somente depois da copia validada a cópia secundária vira lixo.
                recordRemoval(GamedataPaths.removeAliases(target, paths));
            }
            return false;
        }
        return true;
    }

    /**
     * Decides whether the file at target is valid for the entry. The mutable-runtime policy can
     * accept it outright; otherwise the file must exist, gta_sa.set must be non-empty, and others
     * need the catalogue size plus a SHA-256 taken from the cache when length and mtime are
     * unchanged, or computed and then cached.
     */
    private boolean matches(final Entry entry, final File target, final Map<String, String> cache) {
        if (this.mutableRuntimeParts.matches(entry.name, target)) {
            return true;
        }
        // Managed parts lose their cache record, so their hash is always computed afresh.
        if (HypeMutableRuntimePartsPolicy.managed(entry.name)) {
            // Partes gerenciadas nunca aproveitam o registro do cache.
            cache.remove(mapKey(entry.name));
        }
        if (!target.isFile()) {
            return false;
        }
        // gta_sa.set so precisa existir com algum conteudo.
        if (mapKey(entry.name).equals("gta_sa.set")) {
            // Size and hash are not checked for gta_sa.set.
            return target.length() > 0;
        }
        if (target.length() != entry.size) {
            return false;
        }
        if (entry.sha256 == null) {
            return true; // entrada sem hash: tamanho basta
        }
        // Cache so vale se tamanho+mtime baterem com o registro (registro = 3 campos).
        final String stamp = target.length() + ":" + target.lastModified() + ":";
        // A record like "1048576:12345:<hash>" is used only when the file still has length 1048576
        // and mtime 12345; any change forces a re-hash.
        final String hit = cache.get(mapKey(entry.name));
        if (hit != null && hit.startsWith(stamp)) {
            return hit.substring(stamp.length()).equalsIgnoreCase(entry.sha256);
        }
        final String actual = sha256Of(target);
        // A file that cannot be read gives null, which is not cached and counts as a mismatch.
        if (actual != null) {
            cache.put(mapKey(entry.name), stamp + actual);
        }
        return actual != null && actual.equalsIgnoreCase(entry.sha256);
    }

    /** Chave estável independente de diferenças entre barras e maiúsculas/minúsculas. */
    private static String mapKey(final String name) {
        // Example: "Data\\Maps\\X.IPL" becomes "data/maps/x.ipl".
        return name.replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
    }

    /** Resolve um path RELATIVO da lista (ex: "data/x.dat") sob {@code root}. */
    private static File resolveDestination(final File root, final String relative) throws IOException {
        // Every path resolution in this class goes through GamedataPaths.destination.
        return GamedataPaths.destination(root, relative);
    }

    /** Confere uma entrada local protegida: tamanho + SHA-256. */
    private void verifyLocalMap(final Entry entry) throws LocalMapsException {
        // Requires a regular file at root plus name with the catalogue size and hash.
        final File target = new File(this.gtaRoot, entry.name);
        final boolean matched = target.isFile()
                && target.length() == entry.size
                && entry.sha256.equalsIgnoreCase(sha256Of(target));
        if (!matched) {
            throw new LocalMapsException("Reinstale o pacote de mapas locais: " + entry.name);
        }
    }

    /**
     * Extends IOException so it travels through the same paths as other I/O errors; check() maps
     * it to LOCAL_MAPS_INVALID.
     */
    private static final class LocalMapsException extends IOException {
        LocalMapsException(final String message) {
            super(message);
        }
    }

    /** Nenhum mapa local e carregado: so limpa a protecao e devolve lista vazia. */
    private List<Entry> loadLocalMaps() throws IOException {
        // The table is cleared on every fetchList, so no protection survives from an earlier call.
        this.protectedMaps.clear();
        return new ArrayList<>();
    }

    /* ---------------- cache de SHA entre execucoes ---------------- */

    private File cacheFile() { return new File(this.ctx.getFilesDir(), CACHE_FILE); }

    /**
     * Reads the whole JSON object into a key to record map; a missing or unparsable file yields an
     * empty map, so files are simply re-hashed.
     */
    private Map<String, String> loadCache() {
        final Map<String, String> m = new HashMap<>();
        final File f = cacheFile();
        if (!f.exists()) {
            return m;
        }
        try {
            final StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined without newlines, which still parses because saveCache writes
                // the object as JSON text.
                while ((line = r.readLine()) != null) {
                    sb.append(line);
                }
            }
            final JSONObject o = new JSONObject(sb.toString());
            final java.util.Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                final String k = keys.next();
                m.put(k, o.optString(k));
            }
        } catch (Exception ignored) {
            // cache corrompido = recalcula tudo, nao eh fatal
        }
        return m;
    }

    /**
     * Writes the whole map as one JSON object over the previous file; any error is ignored and
     * only costs re-hashing next time.
     */
    private void saveCache(final Map<String, String> cache) {
        try {
            final JSONObject o = new JSONObject();
            for (final Map.Entry<String, String> en : cache.entrySet()) {
                o.put(en.getKey(), en.getValue());
            }
            try (java.io.OutputStream os = new FileOutputStream(cacheFile())) {
                os.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // sem cache gravado, a proxima execucao so recalcula
        }
    }

    /* ---------------- helpers ---------------- */

    private static boolean isIgnored(final String name) {
        // null is not ignored, so the name checks in callers still decide.
        if (name == null) {
            return false;
        }
        final String lower = name.toLowerCase(java.util.Locale.US);
        // Both the shader flags file and its ".tmp" sibling under samp are ignored.
        if (lower.equals("samp/shader-flags239.bin") || lower.equals("samp/shader-flags239.bin.tmp")) {
            return true;
        }
        if (lower.equals("cinfo.bin")) {
            return true;
        }
        // minfo.bin is ignored in any folder, while cinfo.bin only at the root; the suffix list
        // covers the rest.
        if (lower.endsWith("/minfo.bin") || lower.equals("minfo.bin")) {
            return true;
        }
        for (final String s : IGNORED_SUFFIXES) {
            if (lower.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    private static String emptyToNull(final String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * Returns lowercase hex, or null on any error such as a missing file; callers treat null as a
     * mismatch.
     */
    private static String sha256Of(final File f) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] buf = new byte[65536];
            try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pads each byte to two lowercase hex digits, e.g. 0x0A becomes "0a" and 0xFF "ff".
     */
    private static String toHex(final byte[] b) {
        final StringBuilder sb = new StringBuilder(b.length * 2);
        for (final byte x : b) {
            final int v = x & 0xFF;
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Overwrites destination and copies in 64 KiB blocks; callers remove the source themselves.
     */
    private static void copyFile(final File source, final File destination) throws IOException {
        try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(source));
             OutputStream out = new FileOutputStream(destination)) {
            final byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }
}
