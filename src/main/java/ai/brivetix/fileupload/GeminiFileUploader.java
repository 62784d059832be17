/*
 * Accepts a multipart HTTP upload, checks file-count and size limits, then handles each file on a
 * small thread pool. Each part is streamed to a temp file and stored through YCrashBuddyService;
 * when its name looks like a GC log, log, text, out or thread dump, it is also sent to the Gemini
 * Files API. On that path, uploadSingle posts the file and resolves a URI through fetchGcsUri,
 * then waitUntilActive polls the file until its state reads ACTIVE before its FileReference is
 * returned. The shared OkHttpClient and the config's API key and geminiBaseUrl feed every remote
 * request. Per-file results and per-file errors are gathered into one FileUploadResult, and each
 * task deletes its temp file when its work ends.
 */
package ai.brivetix.fileupload;

import ai.brivetix.YCrashBuddyService;
import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dto.Document;
import ai.brivetix.dto.FileReference;
import ai.brivetix.dto.FileUploadResult;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.servlet.ChatServlet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All fields are set once in the constructor; each upload call builds and shuts down its own
 * thread pool.
 */
public class GeminiFileUploader implements LlmFileUploaderService {

    private static final Logger logger = LogManager.getLogger(GeminiFileUploader.class);

    /**
     * Shared by every request this uploader makes, including those sent from pool threads;
     * OkHttpClient is meant to be reused across calls.
     */
    private final OkHttpClient http;
    /**
     * Supplies the API key appended as the key query parameter of every Gemini URL, and is passed
     * with the factory into each YCrashBuddyService built per task.
     */
    private final YCrashBuddyConfig briveTix;
    private final YCrashBuddyServiceFactory briveTixServiceFactory;

    public GeminiFileUploader(final YCrashBuddyConfig briveTix,
                              final YCrashBuddyServiceFactory briveTixServiceFactory) {

        this.briveTix = briveTix;
        this.briveTixServiceFactory = briveTixServiceFactory;
        // A 30-second connect timeout, but three minutes for reads and writes, so a large body can
        // finish sending and the server has time to answer.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)   // processing can take a while
                .writeTimeout(180, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Upload any number of files from a multipart request. GC/log/txt/out/thread files are also
     * uploaded to Gemini; all other files are stored locally only.
     * Always stores the documents. Returns a per-file result with URI/ID (if uploaded) and stored document path.
     */
    @Override
    public FileUploadResult upload(HttpServletRequest req, long perFileTimeoutMs) throws Exception {
        // Exceptions from the checks or pool setup are logged once by the catch at the bottom and
        // rethrown unchanged; failures inside tasks do not reach it, because they are caught
        // around future.get().
        try {
            if(!isMultipart(req)) {
                throw new IllegalArgumentException("multipart/form-data required");
            }

            // Results and errors are later collected in the iteration order of this list.
            final List<Part> parts = new ArrayList<>(req.getParts());

            final List<Part> fileParts = new ArrayList<>();
            for (final Part part : parts) {
                // Must be an actual file (has a submitted filename) and non-empty
                if ((part.getSubmittedFileName() != null) && part.getSize() > 0) {
                    fileParts.add(part);
                }
            }
            // Counted after filtering, so ten files plus any number of plain form fields still
            // pass; an eleventh file fails the whole request before anything is stored.
            if(fileParts.size() > 10) {
                throw new IOException("Too many files: " + fileParts.size());
            }

            // Limits: 50MB/file, 100MB/request
            long totalSize = 0;
            for (final Part part : fileParts) {
                final long partSize = part.getSize();
                // 52428800 is 50 × 1024 × 1024 bytes; one oversized file rejects the entire
                // request, not just that file.
                if (partSize > 52428800L) {
                    throw new IOException("File too large: " + part.getSubmittedFileName());
                }
                totalSize += partSize;
            }
            // 104857600 is 100 × 1024 × 1024, so ten files of 50 MB each (524288000 bytes) pass
            // the per-file check yet fail here.
            if (totalSize > 104857600L) {
                throw new IOException("Total upload too large: " + totalSize);
            }

            // At most four files are processed at once: 10 files give 4 threads, 2 files give 2,
            // and an empty list still gets 1 thread, with no tasks submitted and an empty result
            // returned.
            final ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, Math.max(1, fileParts.size())));
            final List<Future<FileReference>> futures = new ArrayList<>(fileParts.size());

            for (final Part part : fileParts) {
                // Each task handles one part end to end and either returns its FileReference or
                // throws; a thrown exception surfaces later through the task's Future.
                futures.add(pool.submit(new Callable<FileReference>() {
                    @Override
                    public FileReference call() throws Exception {
                        final String uploadedFileName = part.getSubmittedFileName();
                        final long size = part.getSize();

                        if (!StringUtil.isValid(uploadedFileName)) {
                            throw new IllegalArgumentException("Filename is required");
                        }
                        if (size <= 0) {
                            throw new IllegalArgumentException("File size must be positive");
                        }

                        // Stream Part to temp file
                        final File tempFile = partToTempFile(part);
                        // The whole part is on disk at this point, and the temp name keeps the
                        // upload's extension.
                        logger.info("Created temp file: " + tempFile + " for upload: " + uploadedFileName + " (size: " + size + " bytes)");

                        // A fresh service per task, so concurrent tasks share no service instance.
                        final YCrashBuddyService ycrashBuddyService = new YCrashBuddyService(briveTix, briveTixServiceFactory);

                        // The finally block deletes the temp file after either branch, so
                        // persistUploadedFiles and the Gemini upload must finish reading it before
                        // the task returns.
                        try {
                            // Upload to Gemini as well
                            if (isGcOrThreadDump(uploadedFileName)) {
                                // Dump-like files are always sent as text/plain whatever their
                                // extension, which keeps them inside the types uploadSingle
                                // accepts.
                                final String mimeType = "text/plain";

                                // The Gemini upload runs before local storage, so if it throws,
                                // this file is neither stored nor returned and its message lands
                                // in the result's errors.
                                final FileReference ref = uploadSingle(tempFile, mimeType, uploadedFileName);

                                final StoreMan storeMan = StoreMan.getInstance(req);
                                final Document doc = ycrashBuddyService.persistUploadedFiles(tempFile, uploadedFileName, size, storeMan);

                                // wait until ACTIVE
                                waitUntilActive(ref.provideFileId, perFileTimeoutMs);

                                // Reached only after waitUntilActive returned, which it does only
                                // once the remote state read ACTIVE, so the state is set here
                                // rather than read back.
                                ref.fileName = uploadedFileName;
                                ref.state = "ACTIVE";
                                ref.filePath = doc.getDocPath();
                                ref.sha256 = doc.getSha256();
                                ref.ycStorageType = doc.getStorageType();
                                ref.sizeBytes = size;

                                return ref;

                            } else {
                                // Any other file is only stored; no Gemini request is made, and
                                // provider LOCAL_ONLY marks a reference with no file ID or
                                // provider URI.
                                final StoreMan storeMan = StoreMan.getInstance(req);
                                final Document doc = ycrashBuddyService.persistUploadedFiles(tempFile, uploadedFileName, size, storeMan);

                                final FileReference ref = new FileReference();

                                ref.provider = "LOCAL_ONLY";
                                ref.fileName = uploadedFileName;
                                // Extension first, e.g. report.pdf gives application/pdf; for an
                                // unmapped name such as data.bin the content type sent with the
                                // part is used, which may itself be null.
                                ref.mime = detectMimeFromExtension(uploadedFileName);
                                if (ref.mime == null) {
                                    ref.mime = part.getContentType();
                                }
                                ref.sizeBytes = size;
                                ref.filePath = doc.getDocPath();
                                ref.sha256 = doc.getSha256();
                                ref.ycStorageType = doc.getStorageType();
                                // STORED distinguishes these references from Gemini uploads, whose
                                // state is ACTIVE.
                                ref.state = "STORED";

                                return ref;
                            }
                        } finally {
                            safeDelete(tempFile);
                        }
                    }
                }));
            }

            final FileUploadResult out = new FileUploadResult();
            try {
                // Futures are read in submission order, so each get blocks until that file's task
                // ends; a slow first file delays collecting the rest but not their running.
                for (final Future<FileReference> future : futures) {
                    try {
                        out.fileRefs.add(future.get());
                    } catch (Exception ex) {
                        // A failed task yields an ExecutionException whose message is recorded,
                        // and that file gets no FileReference, so errors and fileRefs need not
                        // line up by index.
                        out.errors.add(ex.getMessage());
                    }
                }
            } finally {
                // Every future has been waited on by now; shutdownNow stops the idle threads so
                // each call's pool does not linger.
                pool.shutdownNow();
            }
            return out;

        } catch (Exception e) {
            logger.error("Failed to upload file using Gemini API - " +  ExceptionUtil.getDetails(e));
            throw e;
        }
    }

    // --- single-file upload (multipart Files API) ---

    private FileReference uploadSingle(File file, String mimeType, String uploadedFileName) throws IOException {
        // Verify MIME type is supported before attempting upload
        if (mimeType == null || !isGeminiSupportedMimeType(mimeType)) {
            // Only types accepted by isGeminiSupportedMimeType get past this point; upload always
            // passes text/plain.
            throw new IOException("Cannot upload file with unsupported MIME type: " + mimeType +
                    ". File: " + uploadedFileName);
        }

        // Gemini v1beta multipart upload (metadata part + file part)
        final String url = geminiBaseUrl() + "/upload/v1beta/files?upload_type=multipart&key=" +
                briveTix.getLlmApiKey();

        final MediaType json = MediaType.parse("application/json; charset=utf-8");

        // Escape the filename for JSON
        final String escapedName = uploadedFileName.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again: a name a"b.txt is written as a\"b.txt.
        final String metaJson = "{\"file\": {\"display_name\": \"" + escapedName + "\"}}";

        logger.debug("Upload metadata JSON: {}", metaJson);

        final RequestBody meta = RequestBody.create(json, metaJson);
        final MediaType bin = MediaType.parse(mimeType);
        // The file body is streamed from disk when the request is written, so the temp file must
        // still exist while execute runs.
        final RequestBody media = RequestBody.create(bin, file);

        // The metadata part comes first, then the file part, matching the metadata-plus-file
        // layout of this multipart upload.
        final MultipartBody reqBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metadata", "metadata.json", meta)
                .addFormDataPart("file", uploadedFileName, media)
                .build();

        final Request req = new Request.Builder().url(url).post(reqBody).build();

        logger.info("Uploading file to Gemini: {} ({} bytes, MIME: {})",
                file.getName(), file.length(), mimeType);

        // try-with-resources closes the response, releasing its connection, on every path
        // including the thrown errors.
        try (final Response resp = http.newCall(req).execute()) {
            // The body is read once here so it can feed both the error messages and the JSON
            // parse.
            final String responseBody = resp.body() != null ? resp.body().string() : "";

            if (!resp.isSuccessful()) {
                final String errorMsg = String.format("Gemini upload failed: HTTP %d %s. Response: %s",
                        resp.code(), resp.message(), responseBody);
                logger.error("File upload failed for {}: {}", file.getName(), errorMsg);

                // Check for common errors
                if (resp.code() == 400) {
                    // Status-specific branches only prefix a hint to the same text; any other
                    // failing status gets the plain message below.
                    throw new IOException("Bad request to Gemini API. Check file format and metadata. " + errorMsg);
                } else if (resp.code() == 401 || resp.code() == 403) {
                    throw new IOException("Authentication failed. Check API key. " + errorMsg);
                } else if (resp.code() == 413) {
                    throw new IOException("File too large for Gemini API. " + errorMsg);
                }

                throw new IOException(errorMsg);
            }

            logger.debug("Gemini upload response: {}", responseBody);

            final FileReference ref = new FileReference();
            // parseJsonResponse throws IllegalStateException rather than IOException for a body
            // that is not a JSON object; it still fails this file's task.
            final JsonObject parsed = parseJsonResponse(responseBody);
            final JsonObject fileNode = readJsonObject(parsed, "file");

            if (fileNode == null) {
                throw new IOException("Gemini upload did not return a 'file' object: " + responseBody);
            }

            ref.provider = "GEMINI";
            // Used unchanged as the resource path in waitUntilActive and as the fileId handed to
            // fetchGcsUri.
            ref.provideFileId = readJsonString(fileNode, "name");

            // Try multiple MIME field names that Gemini might use
            ref.mime = StringUtil.isValid(mimeType) ? mimeType : readJsonString(fileNode, "mimeType");
            if (!StringUtil.isValid(ref.mime)) {
                ref.mime = readJsonString(fileNode, "mime_type");
            }

            // Size comes from the local temp file, not from the response.
            ref.sizeBytes = file.length();

            // Prefer the URI resolved via a files GET (gcsUri / fileData.gcsUri / uri),
            // falling back to the https file.uri from the upload response.
            final String httpsUri = readJsonString(fileNode, "uri");

            // A second GET for the same file; it returns null on any failure instead of throwing,
            // so the upload still succeeds with the https uri as fallback.
            String resolvedUri = fetchGcsUri(ref.provideFileId);
            if (!StringUtil.isValid(resolvedUri)) {
                resolvedUri = httpsUri;
            }

            ref.providerUri = resolvedUri;
            ref.httpUri = httpsUri;

            // The ID check comes after the URI lookup; fetchGcsUri returns null at once for an
            // invalid ID, so no extra request is made in that case.
            if (!StringUtil.isValid(ref.provideFileId)) {
                throw new IOException("Failed to extract file ID from Gemini response: " + responseBody);
            }

            // A missing URI is only logged; the reference is still returned with no provider URI.
            if (!StringUtil.isValid(ref.providerUri)) {
                logger.error("Gemini upload succeeded but no usable URI was returned (fileId={})",
                        ref.provideFileId);
            }

            logger.info("File uploaded successfully. File ID: {}, providerUri: {}",
                    ref.provideFileId, ref.providerUri);

            return ref;
        }
    }

    /**
     * Poll the file until state == ACTIVE (required before use in prompts).
     */
    private void waitUntilActive(String fileName, long timeoutMs) throws IOException, InterruptedException {
        // Sleeps grow by 1.6× up to a 5-second cap: 800, 1280, 2048, 3276, then 5000 ms for every
        // later round.
        long backoffMs = 800;
        // The deadline is checked only after a non-ACTIVE reply, so at least one GET runs even for
        // a zero timeout, and the total wait can exceed the timeout by up to one sleep plus one
        // request.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            final String url = geminiBaseUrl() + "/v1beta/" + fileName + "?key=" +
                                       briveTix.getLlmApiKey();
            final Request req = new Request.Builder().url(url).get().build();
            try (final Response resp = http.newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    // A failing status ends polling at once with an IOException instead of
                    // retrying.
                    throw new IOException("Gemini get file failed: " + resp.code());
                }
                final String body = resp.body() != null ? resp.body().string() : "";
                // Scraped rather than parsed: a body containing "state": "PROCESSING" yields
                // PROCESSING; a missing field gives null, which is not ACTIVE, so polling
                // continues.
                final String state = extractJsonField(body, "\"state\"");
                if ("ACTIVE".equalsIgnoreCase(state)) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("File did not become ACTIVE in time; last state=" + state);
                }
            }
            Thread.sleep(backoffMs);
            // The cast truncates: 2048 × 1.6 = 3276.8 becomes 3276.
            backoffMs = Math.min(5000, (long)(backoffMs * 1.6));
        }
    }

    // --- validation & helpers ---

    private static boolean isMultipart(HttpServletRequest req) {
        final String ct = req.getContentType();
        // Lower-casing with Locale.ROOT makes the check case-insensitive whatever the server
        // locale; any multipart subtype passes, e.g. multipart/mixed, and a null content type
        // counts as not multipart.
        return ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    // Limits: 10 files, 50MB/file, 100MB/request
    private static void enforceLimits(List<Part> parts) throws IOException {
        int maxFiles = 10;
        long maxPerFile = 52428800L;
        long maxTotal = 104857600L;

        if (parts.size() > maxFiles) {
            throw new IOException("Too many files: " + parts.size());
        }
        long total = 0;

        for (final Part part : parts) {
            final long size = part.getSize();
            final String fileName = part.getSubmittedFileName();
            // Unlike upload, zero-byte parts are errors here rather than being filtered out.
            if (size <= 0) {
                throw new IOException("Empty file: " + fileName);
            }
            if (size > maxPerFile) {
                throw new IOException("File too large: " + fileName);
            }

            // Validate file type - be strict here since we can't upload unsupported types
            File tempFile = null;
            try {
                // The part is copied to disk only to classify it, and the copy is deleted in
                // finally whether or not the type passes; the first rejected type fails the whole
                // call.
                tempFile = partToTempFile(part);
                final String mimeType = detectMime(part, tempFile, fileName);
                if (mimeType == null || !isGeminiSupportedMimeType(mimeType)) {
                    throw new IOException("Unsupported file type for Gemini API: " + fileName +
                            ". Supported types: text/*, application/json, application/pdf, image/jpeg, image/png, image/gif, image/webp");
                }
            } finally {
                safeDelete(tempFile);
            }

            // Sizes are summed only after each part passes its own checks, so the total check runs
            // once every part is valid.
            total += size;
        }

        if (total > maxTotal) {
            throw new IOException("Total upload too large: " + total);
        }
    }

    private static File partToTempFile(Part part) throws IOException {
        final String extn = new ChatServlet().getFileExtension(part.getSubmittedFileName());
        final String fileNameWithoutExtn = FilenameUtils.getBaseName(part.getSubmittedFileName());
        // The extension is kept last so the type can still be read from the temp name.
        // createTempFile inserts a random number after the prefix, so "app.log" becomes
        // app_<random>_<nanoTime>.log. It needs a prefix of three characters or more, so a shorter
        // one gets "__" added ("a.log" becomes a___<random>_<nanoTime>.log).
        final String prefix = fileNameWithoutExtn + "_";
        final File tempFile = File.createTempFile(prefix.length() < 3 ? prefix + "__" : prefix, "_" + System.nanoTime() + "." + extn);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = part.getInputStream();
            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            // Copies in 8 KB chunks so a large part never sits fully in memory.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return tempFile;
        } finally {
            // Both streams are closed even when the copy fails; closing the buffered stream also
            // flushes its last bytes, which happens after the return value is chosen but before
            // the caller receives it.
            if (in != null) {
                try { in.close(); } catch (Exception ignore) {}
            }
            if (out != null) {
                try { out.close(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Three sources in order: the part's content type if supported, the submitted name's
     * extension, then the temp file's extension; e.g. notes.md sent as application/octet-stream
     * resolves to text/markdown.
     */
    private static String detectMime(Part part, File file, String uploadedFileName) {
        // First try to get content type from part (if it's supported)
        final String ct = part.getContentType();
        // A sent type outside the supported list is ignored rather than rejected, letting the
        // extension decide.
        if (ct != null && ct.trim().length() > 0 && isGeminiSupportedMimeType(ct)) {
            return ct.trim();
        }

        // Try to detect from filename
        if(StringUtil.isValid(uploadedFileName)) {
            final String detected = detectMimeFromExtension(uploadedFileName);
            if (detected != null) {
                logger.debug("Detected MIME type {} from filename {}", detected, uploadedFileName);
                return detected;
            }
        }

        // Try to detect from temp file name
        if (file != null && file.getName() != null) {
            final String detected = detectMimeFromExtension(file.getName());
            if (detected != null) {
                logger.debug("Detected MIME type {} from temp file {}", detected, file.getName());
                return detected;
            }
        }

        // Null makes enforceLimits reject the file.
        logger.error("Could not detect supported MIME type for file: {}", uploadedFileName);
        return null;
    }

    /**
     * Detect MIME type from file extension
     */
    private static String detectMimeFromExtension(String fileName) {
        if (fileName == null) {
            return null;
        }

        final String lower = fileName.toLowerCase();
        // Only the text after the last dot counts, so archive.tar.gz yields .gz and no match; a
        // name with no dot yields null.
        final int dot = lower.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }

        // ext keeps its leading dot, which every comparison below includes; DATA.CSV becomes .csv
        // and maps to text/csv.
        final String ext = lower.substring(dot);

        // Text file extensions
        if (ext.equals(".gc")) {
            return "text/plain";
        }
        if (ext.equals(".out")) {
            return "text/plain";
        }
        if (ext.equals(".txt") || ext.equals(".text")) {
            return "text/plain";
        }
        if (ext.equals(".csv")) {
            return "text/csv";
        }
        if (ext.equals(".html") || ext.equals(".htm")) {
            return "text/html";
        }
        if (ext.equals(".xml")) {
            return "text/xml";
        }
        if (ext.equals(".log")) {
            return "text/plain";
        }
        if (ext.equals(".md") || ext.equals(".markdown")) {
            return "text/markdown";
        }
        if (ext.equals(".json")) {
            return "application/json";
        }

        // Document extensions
        if (ext.equals(".pdf")) {
            return "application/pdf";
        }

        // Image extensions
        if (ext.equals(".jpg") || ext.equals(".jpeg")) {
            return "image/jpeg";
        }
        if (ext.equals(".png")) {
            return "image/png";
        }
        if (ext.equals(".gif")) {
            return "image/gif";
        }
        if (ext.equals(".webp")) {
            return "image/webp";
        }

        // Microsoft Word formats
        if (ext.equals(".doc")) {
            return "application/msword";
        }
        if (ext.equals(".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }

        // Unmapped extensions give null; callers then fall back to the part's content type or
        // reject the file.
        return null;
    }

    /**
     * Check if MIME type is accepted for Gemini file uploads.
     */
    private static boolean isGeminiSupportedMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }

        // Trimmed and lower-cased, so " Text/Plain " is accepted.
        final String lower = mimeType.toLowerCase().trim();

        // Text formats
        if (lower.startsWith("text/")) {
            return true; // text/plain, text/csv, text/html, text/xml, text/markdown, etc.
        }

        // JSON
        if (lower.equals("application/json")) {
            return true;
        }

        // PDF
        if (lower.equals("application/pdf")) {
            return true;
        }

        // XML formats
        if (lower.equals("application/xml") || lower.equals("text/xml")) {
            return true;
        }

        // Image formats
        if (lower.startsWith("image/jpeg") || lower.startsWith("image/jpg")) {
            // These prefix matches accept trailing parameters, e.g. image/jpeg;q=1, while png, gif
            // and webp must match exactly.
            return true;
        }
        if (lower.equals("image/png")) {
            return true;
        }
        if (lower.equals("image/gif")) {
            return true;
        }
        if (lower.equals("image/webp")) {
            return true;
        }

        // Microsoft Office formats
        if (lower.equals("application/msword")) {
            return true;
        }
        // A substring match, so any type containing openxmlformats-officedocument passes.
        if (lower.contains("openxmlformats-officedocument")) {
            return true; // docx, pptx, xlsx
        }

        // Everything else (archives, binaries, audio, video, ...) is rejected
        return false;
    }

    private static boolean isGcOrThreadDump(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Case-insensitive via Locale.ROOT: GC.LOG, app.log_1 and dump.thread-2 match, while
        // app.log.1 fails because ".1" is neither a listed extension nor a - or _ suffix.
        final String lower = fileName.toLowerCase(Locale.ROOT);
        // Treat .gc/.log/.txt/.out/.thread (optionally with a -/_ suffix) as dumps worth curating.
        return lower.matches(".*\\.(gc|log|txt|out|thread)([-_].*)?$");
    }

    private static void safeDelete(File file) {
        // Errors are swallowed because this runs in finally blocks, where a thrown exception would
        // replace the task's return value or original exception; the boolean result of delete is
        // not checked.
        try {
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception ignore) {
        }
    }

    // Minimal JSON field scraper: returns the first quoted value after the field name.
    private static String extractJsonField(String json, String fieldName) {
        // Finds the first occurrence of the field text anywhere in the body, then returns the
        // first quoted text after the next colon.
        final int i = json.indexOf(fieldName);
        if (i < 0) {
            return null;
        }
        final int colon = json.indexOf(':', i);
        if (colon < 0) {
            return null;
        }
        final int quote1 = json.indexOf('"', colon + 1);
        if (quote1 < 0) {
            return null;
        }
        final int quote2 = json.indexOf('"', quote1 + 1);
        if (quote2 < 0) {
            return null;
        }
        return json.substring(quote1 + 1, quote2);
    }

    private static String toJsonString(String s) {
        if (s == null) {
            return "null";
        }
        // Backslashes are escaped before quotes so the backslash added in front of each quote is
        // not doubled: a"b becomes "a\"b"; a null input gives the bare JSON literal null.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private JsonObject parseJsonResponse(final String body) {
        try {
            // getAsJsonObject also throws for arrays and primitives, so any body that is not a
            // JSON object becomes an IllegalStateException carrying the body.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (final Exception ex) {
            throw new IllegalStateException("Gemini response was not valid JSON: " + body, ex);
        }
    }

    public static String readJsonString(final JsonObject root, final String... path) {

        // Walks the path one key at a time: readJsonString(o, "fileData", "gcsUri") returns
        // o.fileData.gcsUri; a missing key, a non-object along the way, or a JSON null or object
        // at the end give null, and numbers or booleans come back as strings.
        if((root == null) || (path == null) || (path.length == 0)) {
            return null;
        }
        JsonElement current = root;

        for(final String key : path) {
            if((current == null) || !current.isJsonObject()) {
                return null;
            }

            final JsonObject obj = current.getAsJsonObject();

            if(!obj.has(key)) {
                return null;
            }

            current = obj.get(key);
        }
        return (current == null) || !current.isJsonPrimitive() ? null : current.getAsString();
    }

    private String fetchGcsUri(String fileId) {
        if(!StringUtil.isValid(fileId)) {
            return null;
        }

        // Accepts either a bare ID such as abc or a name such as files/abc; both yield the
        // resource files/abc.
        String resource = fileId.startsWith("files/") ? fileId : "files/" + fileId;
        String url = geminiBaseUrl() + "/v1beta/" + resource + "?key=" +
                             briveTix.getLlmApiKey();

        Request req = new Request.Builder().url(url).get().build();

        // Every failure, whether a bad status, a body that is not a JSON object or an I/O error,
        // is logged and turned into null, so callers never see an exception from this lookup.
        try(final Response resp = http.newCall(req).execute()) {
            if((!resp.isSuccessful()) || (resp.body() == null)) {
                logger.error("Unable to resolve gcsUri for {}: HTTP {} {}", resource, resp.code(), resp.message());
                return null;
            }

            JsonObject parsed = parseJsonResponse(resp.body().string());

            // Three locations are tried in order: top-level gcsUri, fileData.gcsUri, then uri; the
            // first value StringUtil.isValid accepts wins.
            String gcsUri = readJsonString(parsed, "gcsUri");
            if(!StringUtil.isValid(gcsUri)) {
                gcsUri = readJsonString(parsed, "fileData", "gcsUri");
            }

            if(!StringUtil.isValid(gcsUri)) {
                gcsUri = readJsonString(parsed, "uri");
            }

            return gcsUri;

        } catch(Exception ex) {
            logger.error("Failed to resolve gcsUri for {}: {}", resource, ExceptionUtil.getDetails(ex));
            return null;
        }
    }

    /**
     * The Gemini API's base URL: GOOGLE_GEMINI_BASE_URL, the variable the google-genai SDK reads
     * for it too, else the real host.
     */
    public static String geminiBaseUrl() {
        final String url = System.getenv("GOOGLE_GEMINI_BASE_URL");
        return StringUtil.isValid(url) ? url.trim().replaceAll("/+$", "") : "https://generativelanguage.googleapis.com";
    }

    private static JsonObject readJsonObject(JsonObject root, String... path) {
        // Same walk as readJsonString but it must end on an object; an empty path returns root
        // itself, whereas readJsonString returns null for one.
        if(root == null) {
            return null;
        }

        JsonElement current = root;

        for(String key:path) {
            if(!current.isJsonObject()) {
                return null;
            }

            JsonObject obj = current.getAsJsonObject();

            if(!obj.has(key)) {
                return null;
            }

            current = obj.get(key);
        }
        return (current == null) || !current.isJsonObject() ?  null : current.getAsJsonObject();
    }
}
