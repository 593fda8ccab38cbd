/*
 * Runs as a standalone process that pulls text units and image assets out of one PDF or PPTX file
 * and writes a JSON response describing them. main checks the arguments, sets a deadline, starts a
 * watchdog and dispatches to pdf or pptx. Both paths feed unit and asset, directly or through
 * bitmap and decode, and these fill the shared units and assets arrays and the written map and
 * byte counter. Each asset file is written into the output directory under its content hash. tick
 * is called inside every long loop so the deadline and thread interruption stop the work. The
 * response goes to a separate path and reports either the collected results or a single failure.
 */
package com.dalsarix.livingstream.knowledge.document;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalsarix.livingstream.knowledge.api.content.KnowledgeJson;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdmodel.DefaultResourceCache;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextShape;

public final class ProductHandcardWorker {
    /**
     * Text records, each with page, text, method and an optional region, returned as "units" in
     * the response.
     */
    private final ArrayNode units = KnowledgeJson.mapper().createArrayNode();

    private final ArrayNode assets = KnowledgeJson.mapper().createArrayNode();

    /**
     * Maps a SHA-256 hex digest to the file name already written for that content.
     */
    private final Map<String, String> written = new HashMap<>();
    /**
     * Set by main before any extraction starts; asset resolves every file name against it.
     */
    private Path output;

    /**
     * Total size of distinct asset files written so far; duplicates are not counted again.
     */
    private long bytes;

    /**
     * A System.nanoTime value; main sets it 120 seconds after start.
     */
    private long deadline;

    /**
     * Running total of text length over all units.
     */
    private int textUnits;

    /**
     * Cooperative stop check. The IllegalStateException it throws propagates to main, which turns
     * it into a failed response.
     */
    private void tick() {
        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) {
            throw new IllegalStateException("PRODUCT_ANALYSIS_TIMEOUT");
        }
    }

    /**
     * Returns the 64-character lowercase hex form of the SHA-256 digest; used both for asset file
     * names and for sourceSha256.
     */
    private static String hash(byte[] bytes) throws Exception {
        byte[] raw = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder s = new StringBuilder();
        for (byte v : raw) {
            // The masked int keeps each byte as exactly two hex digits, so a byte of -1 becomes
            // "ff".
            s.append(String.format("%02x", v & 255));
        }
        return s.toString();
    }

    private void unit(int page, String text, String method, Rectangle2D box) {
        tick();
        textUnits += text.length();
        // Text is counted in UTF-16 chars across all units. Both limits count the new unit and are
        // checked before it is added, so at most 10,000 units are kept.
        if (textUnits > 2_000_000 || units.size() >= 10_000) {
            throw new IllegalStateException("PRODUCT_ANALYSIS_TEXT_LIMIT");
        }
        ObjectNode node = units.addObject().put("page", page).put("text", text).put("method", method);
        // PPTX table rows pass a null box, so they carry no region.
        if (box != null) {
            node.set("region", KnowledgeJson.mapper().createObjectNode()
                    .put("x", box.getX()).put("y", box.getY())
                    .put("width", box.getWidth()).put("height", box.getHeight()));
        }
    }

    /**
     * Stores one image asset entry. Content is deduplicated by digest. The 512 limit counts
     * entries, including ones that reuse an existing file, while the size limits apply only to
     * newly written content.
     */
    private void asset(int page, byte[] data, String extension, String method, JsonNode locator) throws Exception {
        tick();
        if (assets.size() >= 512) throw new IllegalStateException("PRODUCT_ANALYSIS_ASSET_LIMIT");
        String digest = hash(data);
        // Identical content is written once and shared between asset entries
        String file = written.get(digest);
        if (file == null) {
            bytes += data.length;
            // 128L << 20 is 134,217,728 bytes for all distinct files; 64 << 20 is 67,108,864 bytes
            // for one file.
            if (bytes > 128L << 20 || data.length > 64 << 20) {
                throw new IllegalStateException("PRODUCT_ANALYSIS_ASSET_LIMIT");
            }
            file = digest + extension;
            // CREATE_NEW makes the write fail instead of overwriting a file of the same name
            // already in the output directory.
            Files.write(output.resolve(file), data, StandardOpenOption.CREATE_NEW);
            written.put(digest, file);
        }
        // An entry is added on every call, so the same picture on two pages gives two entries that
        // name one file.
        ObjectNode node = assets.addObject().put("page", page).put("file", file)
                .put("sha256", digest).put("byteSize", data.length).put("method", method);
        if (locator != null) node.set("locator", locator);
    }

    /**
     * Re-encodes a decoded image as PNG and stores it with method "decoded". A null image, such as
     * ImageIO.read returns for a format it cannot read, fails the document.
     */
    private void bitmap(int page, BufferedImage image, JsonNode locator) throws Exception {
        if (image == null) throw new IOException("image decode failed");
        try {
            // The product is computed as a long so large dimensions cannot overflow int; 8000×5000
            // = 40,000,000 passes, 8001×5000 does not.
            if ((long) image.getWidth() * image.getHeight() > 40_000_000L) {
                throw new IllegalStateException("PRODUCT_ANALYSIS_PIXEL_LIMIT");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "png", out)) throw new IOException("PNG encoder unavailable");
            asset(page, out.toByteArray(), ".png", "decoded", locator);
        } finally {
            // Runs whether or not encoding succeeds, so image resources are released on failure
            // too.
            image.flush();
        }
    }

    /**
     * Decodes an image, or only the rows in region when whole is false, and applies any mask as
     * the alpha channel. Images that are not XObjects come back as the library decodes them. A
     * soft mask is used in preference to a stencil mask.
     */
    private BufferedImage decode(PDImage image, Rectangle region, boolean whole) throws IOException {
        if (!(image instanceof PDImageXObject color)) {
            return whole ? image.getImage() : image.getImage(region, 1);
        }
        BufferedImage rgb = color.getOpaqueImage(whole ? null : region, 1);
        PDImageXObject mask = color.getSoftMask();
        boolean soft = mask != null;
        if (mask == null) mask = color.getMask();
        if (mask == null) return rgb;
        try {
            long pixels = (long) mask.getWidth() * mask.getHeight();
            if (pixels > 160_000_000L) throw new IOException("transparency mask pixel limit");
            // Map the requested rows onto the mask, which may have a different resolution
            int y = (int) ((long) region.y * mask.getHeight() / image.getHeight());
            int end = (int) Math.ceil((double) (region.y + region.height)
                    * mask.getHeight() / image.getHeight());
            // Worked example: region rows 100..200 of a 1000-row image with a 500-row mask give y
            // = 50 and end = 100, so the area is 50 rows high; Math.max keeps at least one row.
            Rectangle area = new Rectangle(0, y, mask.getWidth(), Math.max(1, end - y));
            // Subsampling factor that keeps the decoded mask no larger than the colour image; a
            // 2000-wide mask area over a 1000-wide image gives sample 2.
            int sample = Math.max(1, (int) Math.ceil(Math.max(
                    (double) area.width / rgb.getWidth(), (double) area.height / rgb.getHeight())));
            BufferedImage alpha = mask.getOpaqueImage(whole ? null : area, sample);
            try {
                BufferedImage result = new BufferedImage(rgb.getWidth(), rgb.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                // Each output pixel takes its alpha from the nearest mask pixel by proportional
                // scaling, and Math.min keeps the index inside the mask. tick runs once per row.
                for (int row = 0; row < rgb.getHeight(); row++) {
                    tick();
                    int ay = Math.min(alpha.getHeight() - 1,
                            (int) ((long) row * alpha.getHeight() / rgb.getHeight()));
                    for (int col = 0; col < rgb.getWidth(); col++) {
                        int ax = Math.min(alpha.getWidth() - 1,
                                (int) ((long) col * alpha.getWidth() / rgb.getWidth()));
                        // Masking with 255 keeps the lowest byte of the ARGB value, the blue
                        // component.
                        int alphaValue = alpha.getRGB(ax, ay) & 255;
                        // A stencil mask marks opaque pixels with zero, so it is inverted
                        if (!soft) alphaValue = 255 - alphaValue;
                        // Alpha goes in the top 8 bits and the colour's RGB in the low 24; shifts
                        // and & bind tighter than |.
                        result.setRGB(col, row, alphaValue << 24 | rgb.getRGB(col, row) & 0xffffff);
                    }
                }
                return result;
            } finally {
                alpha.flush();
            }
        } finally {
            // The result is a separate image, so the colour source can be released once the copy
            // is done.
            rgb.flush();
        }
    }

    /**
     * Builds text units from the parser's blocks and image assets from the image inventory. Pages
     * the parser lists as empty and that yield no image are rendered whole as a fallback.
     */
    private void pdf(Path file) throws Exception {
        var limits = new KnowledgeDocumentParser.Limits(2_000_000, 10_000, 200, 1024, 4096,
                64L << 20, 128L << 20, 120_000);
        KnowledgeDocumentParser.Parsed parsed = new KnowledgeDocumentParser().parse(file, "pdf", limits);
        // Each block's text is cut out of parsed.content with UTF-16 offsets. Missing locator
        // fields read as 0 through Jackson's missing-node defaults.
        for (JsonNode block : parsed.manifest.path("blocks")) {
            JsonNode locator = block.path("locator");
            unit(locator.path("page").asInt(),
                    parsed.content.substring(block.path("startUtf16").asInt(), block.path("endUtf16").asInt()),
                    "native",
                    new Rectangle2D.Double(locator.path("x").asDouble(), locator.path("y").asDouble(),
                            locator.path("width").asDouble(), locator.path("height").asDouble()));
        }
        // Page numbers here are 1-based, matching the i + 1 used in the page loop.
        Set<Integer> empty = new HashSet<>();
        for (JsonNode page : parsed.manifest.path("emptyPages")) empty.add(page.asInt());
        // The scratch buffers use temporary files only, capped at 1 GiB, rather than heap memory.
        try (PDDocument doc = Loader.loadPDF(file.toFile(),
                () -> new ScratchFile(MemoryUsageSetting.setupTempFileOnly(1L << 30)))) {
            // Image objects are not cached to keep memory bounded
            doc.setResourceCache(new DefaultResourceCache() {
                @Override
                public void put(COSObject indirect, PDXObject value) { }
            });
            // Every image the inventory reports is handed to this callback with an item carrying a
            // locator and a sha256. Any failure inside, including the limit
            // IllegalStateExceptions, leaves the callback wrapped in an IOException.
            KnowledgeDocumentImageInventory inventory = new KnowledgeDocumentImageInventory(
                    128L << 20, this::tick, (item, image) -> {
                try {
                    if (image instanceof PDImageXObject x) {
                        Object filters = x.getCOSObject().getDictionaryObject(COSName.FILTER);
                        // Plain JPEG streams are copied as they are, without re-encoding
                        if (String.valueOf(filters).contains("DCTDecode") && !x.isStencil()
                                && x.getSoftMask() == null && x.getMask() == null
                                && x.getColorKeyMask() == null) {
                            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                            // The stop-filter list makes PDFBox decode up to, but not including,
                            // DCTDecode, so the stream yields the JPEG bytes themselves.
                            try (InputStream stream = x.createInputStream(List.of("DCTDecode"))) {
                                byte[] buffer = new byte[8192];
                                for (int count; (count = stream.read(buffer)) != -1;) {
                                    tick();
                                    // The 64 MiB cap is checked before each write, so the buffer
                                    // never grows past it.
                                    if (encoded.size() + count > 64 << 20) {
                                        throw new IOException("JPEG asset limit");
                                    }
                                    encoded.write(buffer, 0, count);
                                }
                            }
                            byte[] data = encoded.toByteArray();
                            // A JPEG file starts with the SOI marker FF D8.
                            if (data.length < 2 || (data[0] & 255) != 0xff || (data[1] & 255) != 0xd8) {
                                throw new IOException("JPEG stream header mismatch");
                            }
                            asset(item.path("locator").path("page").asInt(), data, ".jpg",
                                    "embedded", item.path("locator"));
                            return;
                        }
                    }
                    if ((long) image.getWidth() * image.getHeight() > 40_000_000L) {
                        throw new IOException("image pixel limit");
                    }
                    // Large images are split into horizontal bands
                    int bandHeight = Math.max(1, Math.min(1600,
                            4_000_000 / image.getWidth()));
                    // Images up to 4,000,000 pixels become one asset. Larger ones are cut into
                    // bands: a width of 1000 gives 4000 rows capped to 1600, and a width of 5000
                    // gives 800 rows. A 2000×2001 image becomes bands of 1600 and 401 rows.
                    boolean small = (long) image.getWidth() * image.getHeight() <= 4_000_000L;
                    // The whole image is decoded once, and each band is a sub-image of that
                    // result.
                    BufferedImage full = decode(image,
                            new Rectangle(0, 0, image.getWidth(), image.getHeight()), true);
                    try {
                        // The size check keeps every getSubimage call below inside the decoded
                        // raster.
                        if (full.getWidth() != image.getWidth()
                                || full.getHeight() != image.getHeight()) {
                            throw new IOException("decoded dimensions differ from original image");
                        }
                        for (int y = 0; y < image.getHeight();
                                y += small ? image.getHeight() : bandHeight) {
                            tick();
                            int w = image.getWidth();
                            int h = small ? image.getHeight() : Math.min(bandHeight,
                                    image.getHeight() - y);
                            // Each band gets its own copy so the inventory item's locator is not
                            // modified and bands don't share a pixelRegion.
                            ObjectNode locator = item.path("locator").deepCopy();
                            locator.put("imageSha256", item.path("sha256").asText())
                                    .put("sourceWidth", image.getWidth())
                                    .put("sourceHeight", image.getHeight())
                                    .set("pixelRegion", KnowledgeJson.mapper().createObjectNode()
                                            .put("x", 0).put("y", y).put("width", w)
                                            .put("height", h));
                            bitmap(item.path("locator").path("page").asInt(),
                                    full.getSubimage(0, y, w, h),
                                    locator);
                        }
                    } finally {
                        full.flush();
                    }
                } catch (Exception exception) {
                    throw new IOException(exception);
                }
            });
            // Comparing the asset count before and after shows whether the inventory produced any
            // image for this page.
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                tick();
                int before = assets.size();
                inventory.pdf(doc.getPage(i), i + 1);
                // Pages without text or images are rendered as a whole
                if (before == assets.size() && empty.contains(i + 1)) {
                    PDPage pdfPage = doc.getPage(i);
                    // 144 DPI is twice the 72 points per inch of PDF units, so the pixel count is
                    // about width × height × 4. An A4 page of 595×842 points gives about 2,004,000
                    // pixels, well under the 16,000,000 cap.
                    if (pdfPage.getCropBox().getWidth() * pdfPage.getCropBox().getHeight() * 4f
                            > 16_000_000f) {
                        throw new IOException("page pixel limit");
                    }
                    bitmap(i + 1, new PDFRenderer(doc).renderImageWithDPI(i, 144, ImageType.RGB),
                            KnowledgeJson.mapper().createObjectNode().put("kind", "pdf_page")
                                    .put("page", i + 1));
                }
            }
        }
    }

    /**
     * Scans the ZIP package once to check its entries, sizes and XML, then opens it with POI and
     * walks the shapes of each slide.
     */
    private void pptx(Path file) throws Exception {
        long expanded = 0;
        int entries = 0;
        Set<String> names = new HashSet<>();
        // Validate the package before handing it to POI
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                tick();
                // Rejects more than 4096 entries, duplicate names, names with "../", a leading
                // slash or a backslash, and macro, embedded-object and ActiveX parts, matched
                // case-insensitively.
                if (++entries > 4096 || !names.add(entry.getName()) || entry.getName().contains("../")
                        || entry.getName().startsWith("/") || entry.getName().contains("\\")
                        || entry.getName().matches("(?i).*(vbaproject|/embeddings/|activex).*")) {
                    throw new IOException("unsafe package");
                }
                // Only .xml and .rels entries are buffered for the entity check, up to 8 MiB each.
                boolean xml = entry.getName().endsWith(".xml") || entry.getName().endsWith(".rels");
                ByteArrayOutputStream markup = xml ? new ByteArrayOutputStream() : null;
                for (int n; (n = zip.read(buffer)) != -1;) {
                    // Counts decompressed bytes across all entries, so the 128 MiB cap applies to
                    // the expanded content rather than the compressed file size.
                    expanded += n;
                    if (expanded > 128L << 20) throw new IOException("package size limit");
                    if (xml) {
                        if (markup.size() + n > 8 << 20) throw new IOException("XML size limit");
                        markup.write(buffer, 0, n);
                    }
                }
                if (xml) {
                    // Upper-casing lets lowercase "<!doctype" or "<!entity" match as well.
                    String value = new String(markup.toByteArray(), StandardCharsets.UTF_8)
                            .toUpperCase(Locale.ROOT);
                    if (value.contains("<!DOCTYPE") || value.contains("<!ENTITY")) {
                        throw new IOException("XML entities are forbidden");
                    }
                }
            }
        }
        try (OPCPackage pkg = OPCPackage.open(file.toFile(), PackageAccess.READ);
             XMLSlideShow deck = new XMLSlideShow(pkg)) {
            if (deck.getSlides().size() > 200) throw new IOException("slide limit");
            int page = 0;
            // Slides are numbered from 1 in deck order; each walk starts at depth 0 with the
            // identity transform.
            for (XSLFSlide slide : deck.getSlides()) shapes(slide.getShapes(), ++page, 0, new AffineTransform());
        }
    }

    /**
     * Composes the parent transform with the group's rotation and flips about its centre, and with
     * the scale from its interior anchor to its outer anchor. With outer (100,100,200×100), inner
     * (0,0,400×200) and no rotation, child point (400,200) maps to (300,200).
     */
    private static AffineTransform groupTransform(XSLFGroupShape group, AffineTransform parent)
            throws IOException {
        Rectangle2D outer = group.getAnchor();
        Rectangle2D inner = group.getInteriorAnchor();
        // A zero interior extent would divide by zero in the scale step.
        if (inner.getWidth() <= 0 || inner.getHeight() <= 0) {
            throw new IOException("invalid group coordinate extent");
        }
        // Maps the group's child coordinates into the parent's space
        AffineTransform transform = new AffineTransform(parent);
        transform.translate(outer.getCenterX(), outer.getCenterY());
        transform.rotate(Math.toRadians(group.getRotation()));
        transform.scale(group.getFlipHorizontal() ? -1 : 1, group.getFlipVertical() ? -1 : 1);
        transform.translate(-outer.getWidth() / 2, -outer.getHeight() / 2);
        transform.scale(outer.getWidth() / inner.getWidth(),
                outer.getHeight() / inner.getHeight());
        transform.translate(-inner.getX(), -inner.getY());
        return transform;
    }

    /**
     * Walks shapes recursively. Groups pass on a composed transform, tables produce one unit per
     * row, text shapes and pictures are placed on the slide, and other shape types are skipped.
     * Depths 0 through 32 are allowed.
     */
    private void shapes(List<XSLFShape> shapes, int page, int depth, AffineTransform transform)
            throws Exception {
        if (depth > 32) throw new IOException("shape depth limit");
        for (XSLFShape shape : shapes) {
            tick();
            if (shape instanceof XSLFGroupShape group) {
                shapes(group.getShapes(), page, depth + 1, groupTransform(group, transform));
            } else if (shape instanceof XSLFTable table) {
                for (XSLFTableRow row : table.getRows()) {
                    // Cells in a row are joined with tabs into one unit with no region.
                    StringJoiner text = new StringJoiner("\t");
                    for (XSLFTableCell cell : row.getCells()) text.add(cell.getText());
                    unit(page, text.toString(), "table", null);
                }
            } else if (shape instanceof XSLFTextShape textShape) {
                // The anchor, given in the shape's group coordinates, is mapped into slide space;
                // the bounding box stays axis-aligned even inside rotated groups.
                unit(page, textShape.getText(), "native", transform.createTransformedShape(textShape.getAnchor()).getBounds2D());
            } else if (shape instanceof XSLFPictureShape pictureShape) {
                XSLFPictureData picture = pictureShape.getPictureData();
                // A picture whose data is not in the package fails the whole document.
                if (picture == null) throw new IOException("external picture not fetched");
                byte[] data = picture.getData();
                String ext = picture.getType().extension;
                Rectangle2D bounds = transform.createTransformedShape(pictureShape.getAnchor()).getBounds2D();
                var loc = KnowledgeJson.mapper().createObjectNode().put("kind", "slide_image")
                        .put("page", page).put("x", bounds.getX()).put("y", bounds.getY())
                        .put("width", bounds.getWidth()).put("height", bounds.getHeight());
                // PNG and JPEG bytes are stored unchanged; every other picture type is decoded by
                // ImageIO and re-encoded as PNG through bitmap.
                if (".png".equals(ext) || ".jpg".equals(ext) || ".jpeg".equals(ext)) {
                    asset(page, data, ext, "embedded", loc);
                } else {
                    bitmap(page, ImageIO.read(new ByteArrayInputStream(data)), loc);
                }
            }
        }
    }

    /**
     * Arguments are the source file, the format, the output directory and the response path. The
     * exit status is 0 on success, 1 if extraction failed, 2 for a wrong argument count or a
     * failed response write, and 124 from the watchdog.
     */
    public static void main(String[] args) {
        if (args.length != 4) System.exit(2);
        ObjectNode response = KnowledgeJson.mapper().createObjectNode();
        int exit = 0;
        try {
            ProductHandcardWorker worker = new ProductHandcardWorker();
            worker.output = Paths.get(args[2]);
            worker.deadline = System.nanoTime() + 120_000_000_000L;
            Path source = Paths.get(args[0]);
            // The source must be a regular file of at most 64 MiB and the output an existing
            // directory, neither reached through a symbolic link.
            if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(source) > 64 << 20
                    || !Files.isDirectory(worker.output, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("invalid source");
            }
            // Hard stop in case the cooperative deadline is never checked
            Thread watchdog = new Thread(() -> {
                try {
                    Thread.sleep(125_000);
                    // Fires 5 seconds after the 120-second deadline. halt skips the rest of main,
                    // so no response file is written.
                    Runtime.getRuntime().halt(124);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            });
            // Being a daemon, the watchdog does not keep the JVM alive on its own.
            watchdog.setDaemon(true);
            watchdog.start();
            if ("pdf".equals(args[1])) worker.pdf(source);
            else if ("pptx".equals(args[1])) worker.pptx(source);
            else throw new IOException("unsupported format");
            // The source is read again in full to hash it, after extraction has finished.
            response.put("ok", true).put("protocol", 1)
                    .put("sourceSha256", hash(Files.readAllBytes(source)))
                    .set("units", worker.units);
            response.set("assets", worker.assets);
        } catch (Throwable e) {
            e.printStackTrace(System.err);
            response.put("ok", false).put("code", "PRODUCT_ANALYSIS_DOCUMENT_FAILED")
                    .put("message", e.getClass().getSimpleName() + ": " + e.getMessage());
            exit = 1;
        }
        try {
            // CREATE_NEW makes this fail if the response file already exists, which yields exit
            // status 2.
            Files.write(Paths.get(args[3]),
                    response.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
        } catch (Exception e) {
            exit = 2;
        }
        System.exit(exit);
    }
}
