/*
 * Turns a previously parsed PDF, DOCX or XLSX file into PNG previews for an explicit list of PDF
 * pages or embedded images, without performing OCR. render resets the per-call state, checks the
 * request, re-parses the file, and refuses to go on unless the manifest hash matches the pinned
 * one. It then dispatches to pdf or office, and both feed decoded pixels through write. write
 * scales each image, encodes it as a size-capped PNG in the output directory, and appends a result
 * entry. Every file created is tracked, and all of them are deleted unless the whole call
 * succeeds. tick is called throughout to enforce cancellation and the time budget.
 */
package com.dalsarix.livingstream.knowledge.document;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalsarix.livingstream.knowledge.api.content.KnowledgeJson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;

/**
 * 将已生成处理清单的原文档按固定目标转换为校正预览; 不识别或伪造文字。
 */
public final class KnowledgeDocumentRasterizer {

    /**
     * Limits: at most 8 targets per call, and 2048 pixels on the longest side of each PNG. Each
     * PNG may be up to 16 MiB, and all PNGs written in one call may total up to 64 MiB. Source
     * images may have up to 100M pixels, and a rendered page or decoded image up to 16M pixels.
     */
    public static final String VERSION = "document-raster.v1";
    public static final int MAX_TARGETS = 8;
    public static final int MAX_SIDE = 2048;
    public static final int MAX_PNG_BYTES = 16 * 1024 * 1024;
    private static final long MAX_SOURCE_PIXELS = 100_000_000L;
    private static final long MAX_PAGE_PIXELS = 16_000_000L;
    private static final long MAX_BATCH_BYTES = 64L * 1024 * 1024;

    /**
     * Per-call state, reset at the start of render. The class is therefore only usable one call at
     * a time, which the synchronized render enforces.
     */
    private long deadline;
    private long totalBytes;
    private final List<Path> created = new ArrayList<>();
    private Path output;
    private ArrayNode results;
    private String format;

    /**
     * Aborts work when the current thread is interrupted or System.nanoTime has passed the
     * deadline set in render. It is checked without clearing the interrupt flag.
     */
    private void tick() {
        if (Thread.currentThread().isInterrupted())
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_CANCELLED", "原件预览已取消");
        if (System.nanoTime() > deadline)
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_PARSE_TIMEOUT", "原件预览超过预算");
    }

    /**
     * Rejects a node that is missing or not a JSON object, and rejects any field name outside the
     * allowed list. Absent fields pass here and are checked by the caller.
     */
    private static void fields(JsonNode node, String... allowed) {
        if (node == null || !node.isObject()) throw KnowledgeDocumentException.problem(
                "KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "预览需要闭合目标对象");
        Set<String> names = new HashSet<>(Arrays.asList(allowed));
        for (Iterator<String> it = node.fieldNames(); it.hasNext();)
            if (!names.contains(it.next()))
                throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "预览不接受路径或未登记参数");
    }

    public synchronized ObjectNode render(Path file, String format, JsonNode request, Path output,
                                          KnowledgeDocumentParser.Limits limits) {
        created.clear();
        totalBytes = 0;
        // budgetMs is converted from milliseconds to nanoseconds so it can be compared with
        // System.nanoTime in tick.
        deadline = System.nanoTime() + limits.budgetMs * 1_000_000L;
        this.output = output;
        this.format = format;
        results = JsonNodeFactory.instance.arrayNode();
        fields(request, "expectedManifestHash", "targets");
        // The hash must be exactly 64 lowercase hex characters, and there must be between 1 and
        // MAX_TARGETS targets.
        if (!request.path("expectedManifestHash").asText().matches("[a-f0-9]{64}")
                || !request.path("targets").isArray() || request.path("targets").size() < 1
                || request.path("targets").size() > MAX_TARGETS)
            throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "预览需要固定清单哈希及1至8个明确目标");
        if (!Arrays.asList("pdf", "docx", "xlsx").contains(format))
            throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_UNSUPPORTED", "仅PDF页和Office/PDF内嵌图片支持视觉预览");
        boolean complete = false;
        try {
            // NOFOLLOW_LINKS makes a symbolic link to a directory fail this check.
            if (!Files.isDirectory(output, LinkOption.NOFOLLOW_LINKS))
                throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "输出必须是宿主已创建的私有目录");
            // The directory must be empty, so every file in it after a successful call came from
            // this call.
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(output)) {
                if (entries.iterator().hasNext()) throw KnowledgeDocumentException.problem(
                        "KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "预览输出目录必须为空，不能覆盖既有文件");
            }
            // The file is parsed again with the same limits. If the manifest produced now hashes
            // differently from the pinned one, nothing is rendered.
            KnowledgeDocumentParser.Parsed parsed = new KnowledgeDocumentParser().parse(file, format, limits);
            tick();
            String manifestHash = KnowledgeJson.hash(KnowledgeJson.canonical(parsed.manifest));
            if (!manifestHash.equals(request.path("expectedManifestHash").asText()))
                throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_BINDING_CHANGED", "原件或处理版本与固定清单不同，请明确重新解析，未替换旧结果");
            Map<String, JsonNode> inventory = new LinkedHashMap<>();
            for (JsonNode item : parsed.manifest.path("imageInventory"))
                inventory.put(item.path("id").asText(), item);
            Map<String, JsonNode> wanted = new LinkedHashMap<>();
            List<Integer> pages = new ArrayList<>();
            Set<String> unique = new HashSet<>();
            for (JsonNode target : request.path("targets")) {
                fields(target, "kind", "page", "imageId", "imageSha256");
                String kind = target.path("kind").asText();
                if ("pdf_page".equals(kind)) {
                    // The page must be a JSON integer (a string or 3.0 fails isInt) within
                    // 1..pageCount, and only PDF files accept page targets.
                    if (!"pdf".equals(format) || target.has("imageId") || target.has("imageSha256")
                            || !target.path("page").isInt() || target.path("page").asInt() < 1
                            || target.path("page").asInt() > parsed.manifest.path("pageCount").asInt())
                        throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "PDF页目标不合法");
                    int page = target.path("page").asInt();
                    // Keys carry a kind prefix so a page and an image id never collide. The set
                    // size is later the exact number of results expected.
                    if (!unique.add("page:" + page))
                        throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "不能重复预览同一目标");
                    pages.add(page);
                } else if ("image".equals(kind)) {
                    String id = target.path("imageId").asText();
                    JsonNode item = inventory.get(id);
                    // An image target must name a manifest entry whose sha256 equals the given
                    // imageSha256, and it may not carry a page.
                    if (target.has("page") || item == null || !item.path("sha256").asText()
                            .equals(target.path("imageSha256").asText()) || !unique.add("image:" + id))
                        throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "图片ID或原字节哈希与固定清单不同");
                    wanted.put(id, item);
                } else throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "未知视觉目标类型");
            }
            // Pages are rendered in request order before any image. Output files are therefore
            // numbered in that order.
            if ("pdf".equals(format)) pdf(file, pages, wanted, limits);
            else office(file, wanted);
            tick();
            // Each write appends one result. If any requested image was never reached, or any was
            // emitted more than once, the counts differ and the call fails instead of returning
            // partial output.
            if (results.size() != unique.size())
                throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_BINDING_CHANGED", "未完整找到指定视觉目标，未返回部分成功");
            ObjectNode result = JsonNodeFactory.instance.objectNode()
                    .put("rasterVersion", VERSION).put("parserVersion", KnowledgeDocumentParser.VERSION)
                    .put("format", format).put("manifestHash", manifestHash).put("complete", true)
                    .put("ocrPerformed", false);
            result.set("images", results);
            complete = true;
            return result;
        } catch (KnowledgeDocumentException e) {
            throw e;
        } catch (Exception e) {
            throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_DECODE_FAILED",
                    "视觉原件解码失败：" + e.getClass().getSimpleName());
        } finally {
            // Runs on every exit path that did not reach complete = true. It removes all files
            // this call registered and ignores deletion errors.
            if (!complete) for (Path made : created) try { Files.deleteIfExists(made); } catch (IOException ignored) { }
        }
    }

    private void pdf(Path file, List<Integer> pages, final Map<String, JsonNode> wanted,
                     KnowledgeDocumentParser.Limits limits) throws IOException {
        try (PDDocument doc = Loader.loadPDF(file.toFile())) {
            // Encrypted documents and documents that deny content extraction are refused before
            // anything is rendered.
            if (doc.isEncrypted() || !doc.getCurrentAccessPermission().canExtractContent())
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_EXTRACTION_DENIED", "PDF不允许视觉提取");
            PDFRenderer renderer = new PDFRenderer(doc) {
                @Override
                protected PageDrawer createPageDrawer(PageDrawerParameters p) throws IOException {
                    return new PageDrawer(p) {
                        @Override
                        protected void processOperator(Operator op, List<COSBase> args) throws IOException {
                            // Checking per content-stream operator lets a single heavy page still
                            // honour the deadline and interruption.
                            tick();
                            super.processOperator(op, args);
                        }

                        @Override
                        protected void operatorException(Operator operator,
                                                         List<COSBase> operands, IOException error) throws IOException {
                            throw error; // 固定目标必须fail-closed，不吞掉渲染错误。
                        }
                    };
                }
            };
            // Lets PDFBox subsample embedded images that are larger than needed at the chosen
            // resolution.
            renderer.setSubsamplingAllowed(true);
            for (int page : pages) {
                tick();
                // Target pages are 1-based, while PDFBox page indexes start at 0.
                PDRectangle box = doc.getPage(page - 1).getCropBox();
                // Rendering at 144 DPI against PDF's 72 units per inch doubles each side. For
                // example, a 612x792 crop box becomes 1224x1584, about 1.94M pixels, which is
                // within the limit.
                double width = Math.ceil(box.getWidth() * 2), height = Math.ceil(box.getHeight() * 2);
                // Size is checked from the crop box before rendering, so an oversized page is
                // never allocated. For example, a 4000x4000 box gives 8000x8000 = 64M pixels and
                // is rejected.
                if (!Double.isFinite(width) || !Double.isFinite(height) || width < 1 || height < 1
                        || width > 8192 || height > 8192 || width * height > MAX_PAGE_PIXELS)
                    throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_PIXEL_LIMIT", "PDF页预览超过像素预算");
                BufferedImage image = renderer.renderImageWithDPI(page - 1, 144, ImageType.RGB);
                // The rendered size is passed as the source size, so downsampled only reflects the
                // reduction to MAX_SIDE done in write.
                write(image, JsonNodeFactory.instance.objectNode().put("kind", "pdf_page").put("page", page), null,
                        image.getWidth(), image.getHeight());
            }
            // The image walk over every page only happens when at least one image target was
            // requested.
            if (!wanted.isEmpty()) {
                KnowledgeDocumentImageInventory images = new KnowledgeDocumentImageInventory(limits.unpackedBytes,
                        this::tick, (item, image) -> {
                            JsonNode expected = wanted.get(item.path("id").asText());
                            // Images the inventory reports that were not requested are skipped.
                            if (expected == null) return;
                            // The reported entry is compared in canonical form with the pinned
                            // entry as a whole. Any difference, in location as well as in bytes,
                            // fails the call.
                            if (!KnowledgeJson.canonical(KnowledgeJson.parse(item.toString()))
                                    .equals(KnowledgeJson.canonical(expected)))
                                throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_BINDING_CHANGED",
                                        "PDF实际图片位置或字节与固定清单不同");
                            int sample = subsampling(image.getWidth(), image.getHeight());
                            // A null region decodes the whole image, with the same subsampling
                            // factor on both axes.
                            BufferedImage decoded = image.getImage(null, sample);
                            if (decoded == null) throw KnowledgeDocumentException.problem(
                                    "KNOWLEDGE_DOCUMENT_RASTER_DECODE_FAILED", "PDF图片解码器没有返回图像");
                            write(decoded, JsonNodeFactory.instance.objectNode().put("kind", "image")
                                            .put("imageId", item.path("id").asText()).put("imageSha256", item.path("sha256").asText()),
                                    expected, image.getWidth(), image.getHeight());
                        });
                // Every page is visited because requested images may sit on any page. Page numbers
                // are passed 1-based.
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    tick();
                    images.pdf(doc.getPage(i), i + 1);
                }
            }
        }
    }

    private void office(Path file, Map<String, JsonNode> wanted) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(file.toFile(), PackageAccess.READ)) {
            for (JsonNode item : wanted.values()) {
                tick();
                // The part is found by the partName recorded in the manifest locator. A malformed
                // name throws, and render reports that as a decode failure.
                PackagePart part = pkg.getPart(PackagingURIHelper.createPartName(
                        item.path("locator").path("partName").asText()));
                if (part == null || !part.getContentType().equals(item.path("locator").path("contentType").asText()))
                    throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_BINDING_CHANGED", "Office原资源不再匹配固定清单");
                try (InputStream raw = part.getInputStream(); ImageInputStream input = new MemoryCacheImageInputStream(raw)) {
                    // A reader is chosen by sniffing the stream's bytes, independently of the
                    // declared content type checked above.
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                    if (!readers.hasNext())
                        throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_UNSUPPORTED", "内嵌图片编码不受当前本机解码器支持，请保留原资源待人工核对");
                    ImageReader reader = readers.next();
                    try {
                        // Seek-forward-only and ignore-metadata are enabled, because only the
                        // first image's pixels are read.
                        reader.setInput(input, true, true);
                        // Dimensions come from the header, so subsampling can reject an oversized
                        // image before its pixels are decoded.
                        int width = reader.getWidth(0), height = reader.getHeight(0);
                        int sample = subsampling(width, height);
                        ImageReadParam params = reader.getDefaultReadParam();
                        params.setSourceSubsampling(sample, sample, 0, 0);
                        BufferedImage decoded = reader.read(0, params);
                        if (decoded == null) throw KnowledgeDocumentException.problem(
                                "KNOWLEDGE_DOCUMENT_RASTER_DECODE_FAILED", "Office图片没有可读取像素");
                        write(decoded, JsonNodeFactory.instance.objectNode().put("kind", "image")
                                .put("imageId", item.path("id").asText()).put("imageSha256", item.path("sha256").asText()),
                                item, width, height);
                    } finally {
                        reader.dispose();
                    }
                }
            }
        }
    }

    /**
     * Gives the smallest whole-number factor that brings the longest side to at most MAX_SIDE. For
     * example, 5000x3000 gives ceil(5000/2048) = 3, which decodes to about 1667x1000. Sources with
     * more than 100M pixels, or a zero side, are rejected.
     */
    private int subsampling(int width, int height) {
        tick();
        if (width < 1 || height < 1 || (long) width * height > MAX_SOURCE_PIXELS)
            throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_PIXEL_LIMIT", "原图片超过解码像素预算");
        return Math.max(1, (int) Math.ceil(Math.max(width, height) / (double) MAX_SIDE));
    }

    /**
     * original is the manifest entry for image targets and null for PDF pages. sourceWidth and
     * sourceHeight are the sizes before any subsampling.
     */
    private void write(BufferedImage input, ObjectNode target, JsonNode original, int sourceWidth, int sourceHeight) throws IOException {
        tick();
        int width = input.getWidth(), height = input.getHeight();
        if (width < 1 || height < 1 || (long) width * height > MAX_PAGE_PIXELS)
            throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_PIXEL_LIMIT", "解码后图像超出预算");
        // The scale never enlarges. For example, 3000x1000 gives 2048/3000 ≈ 0.683, which produces
        // 2048x683.
        double scale = Math.min(1, MAX_SIDE / (double) Math.max(width, height));
        int w = Math.max(1, (int) Math.round(width * scale)), h = Math.max(1, (int) Math.round(height * scale));
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        try {
            // The opaque white fill means transparent source pixels come out white in the RGB
            // result.
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, w, h);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(input, 0, 0, w, h, null);
        } finally {
            graphics.dispose();
            input.flush();
        }
        // Files are numbered raster-1.png, raster-2.png and so on, in the order results are
        // written.
        String name = "raster-" + (results.size() + 1) + ".png";
        Path destination = output.resolve(name);
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
            throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID", "预览目标文件已存在，未覆盖");
        // The path is registered before the file is opened, so the cleanup in render also removes
        // a partly written file.
        created.add(destination);
        try (OutputStream file = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW);
             OutputStream bounded = new FilterOutputStream(file) {
                 // Counts every byte passed to the file, so an encoder that keeps growing is
                 // stopped at MAX_PNG_BYTES.
                 private long written;

                 @Override
                 public void write(int value) throws IOException {
                     if (++written > MAX_PNG_BYTES)
                         throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_OUTPUT_LIMIT", "PNG超过16MiB，未返回截断图像");
                     out.write(value);
                 }

                 @Override
                 public void write(byte[] bytes, int off, int len) throws IOException {
                     // The count is raised before writing, so the chunk that would cross the limit
                     // never reaches the file.
                     written += len;
                     if (written > MAX_PNG_BYTES)
                         throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_OUTPUT_LIMIT", "PNG超过16MiB，未返回截断图像");
                     out.write(bytes, off, len);
                 }
             };
             ImageOutputStream imageOutput = new MemoryCacheImageOutputStream(bounded)) {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
            if (!writers.hasNext()) throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_UNSUPPORTED", "当前Java没有PNG编码器");
            ImageWriter writer = writers.next();
            try {
                writer.setOutput(imageOutput);
                writer.write(null, new IIOImage(rgb, null, null), writer.getDefaultWriteParam());
                // The memory-cached image stream holds encoded bytes until it is flushed into the
                // bounded stream.
                imageOutput.flush();
            } finally {
                writer.dispose();
            }
        } finally {
            rgb.flush();
        }
        tick();
        // The size is taken from disk after all streams are closed, so it matches the bytes that
        // are hashed below.
        long size = Files.size(destination);
        totalBytes += size;
        // totalBytes adds up every PNG written in this call, so this check applies to the whole
        // batch.
        if (totalBytes > MAX_BATCH_BYTES)
            throw KnowledgeDocumentException.problem("KNOWLEDGE_DOCUMENT_RASTER_OUTPUT_LIMIT", "本次预览图片超过64MiB");
        ObjectNode item = results.addObject().put("file", name).put("mimeType", "image/png")
                .put("width", w).put("height", h).put("byteSize", size).put("sha256", binaryHash(destination))
                .put("sourceWidth", sourceWidth).put("sourceHeight", sourceHeight)
                .put("downsampled", w < sourceWidth || h < sourceHeight);
        item.set("target", target);
        // A copy is stored so the result does not share its node with the parsed manifest.
        if (original != null) item.set("originalImage", original.deepCopy());
    }

    private String binaryHash(Path file) throws IOException {
        // The file is streamed in 8 KiB chunks, with tick checked between chunks.
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1;) {
                tick();
                digest.update(buffer, 0, n);
            }
            StringBuilder out = new StringBuilder();
            // Each byte becomes two lowercase hex digits, which gives a 64-character digest.
            for (byte b : digest.digest()) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
