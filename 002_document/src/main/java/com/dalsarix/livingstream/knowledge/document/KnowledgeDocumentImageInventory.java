/*
 * Builds a JSON inventory of the images in Office package parts and in PDF pages. Each occurrence
 * records a SHA-256 of the image's raw bytes, its byte count, an encoding tag and a locator.
 * Office parts are hashed directly. PDF pages run through a graphics stream engine that hashes
 * each image object once and records a separate item with the transformation matrix for every
 * draw. All hashing shares one running byte total capped by maximumBytes, and the check callback
 * runs at each unit of work. An optional sink also receives each PDF item together with its image.
 */
package com.dalsarix.livingstream.knowledge.document;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.IdentityHashMap;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDInlineImage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;
import org.apache.poi.openxml4j.opc.PackagePart;

final class KnowledgeDocumentImageInventory {
    /**
     * Called only from PDF drawing, after the item is already appended, so an exception from the
     * sink stops the page with that item still counted.
     */
    interface ImageSink {
        void accept(ObjectNode summary, PDImage image) throws IOException;
    }

    /**
     * Runs before every buffer read, item, operator, form, group and annotation; any unchecked
     * exception it throws ends the current scan.
     */
    private final Runnable check;
    private final long maximumBytes;
    private final ImageSink sink;
    /**
     * Items are only ever appended, and each item's position fixes its id.
     */
    private final ArrayNode items = JsonNodeFactory.instance.arrayNode();
    // Digests of already seen PDF image objects, keyed by object identity
    private final IdentityHashMap<COSBase, Bytes> pdfBytes = new IdentityHashMap<>();
    /**
     * Counts every byte read by any digest call, including reads from a stream that later fails,
     * and is never reset, so all parts and pages of one inventory share one budget.
     */
    private long totalBytes;

    KnowledgeDocumentImageInventory(long maximumBytes, Runnable check) {
        // With no sink, PDF images are only inventoried.
        this(maximumBytes, check, null);
    }

    KnowledgeDocumentImageInventory(long maximumBytes, Runnable check, ImageSink sink) {
        this.maximumBytes = maximumBytes;
        this.check = check;
        this.sink = sink;
    }

    int size() {
        return items.size();
    }

    ArrayNode json() {
        // Returns a deep copy, so changes to the returned array do not reach the live inventory.
        return items.deepCopy();
    }

    /**
     * Reads in 8 KiB chunks and always closes the input. Both this image's size and the shared
     * total grow before the limit test and before hashing, so the chunk that crosses a limit is
     * rejected rather than hashed.
     */
    private Bytes digest(InputStream input) throws IOException {
        try (InputStream in = input) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size = 0;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                check.run();
                size += read;
                totalBytes += read;
                // 单张图片最多 128 MiB，且所有图片合计不超过 maximumBytes
                if (size > 134217728L || totalBytes > maximumBytes) {
                    throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_LIMIT", "图片原字节总量超过解析预算");
                }
                digest.update(buffer, 0, read);
            }
            // An empty resource is refused rather than listed with size zero.
            if (size < 1) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_INVALID", "图片资源为空，不能假装已核对");
            }
            StringBuilder sha = new StringBuilder();
            // Masking with 255 turns a signed byte such as -1 into 255, which formats as "ff"; the
            // 32 digest bytes give a 64-character lowercase hex string.
            for (byte b : digest.digest()) {
                sha.append(String.format("%02x", b & 255));
            }
            return new Bytes(sha.toString(), size);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private ObjectNode add(Bytes payload, String encoding, ObjectNode locator) {
        check.run();
        // Rejects the 4097th occurrence before appending, so a failed inventory never returns a
        // partial list.
        if (items.size() >= 4096) {
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_LIMIT", "图片出现次数超过4096，未返回部分清单");
        }
        // The id is built after addObject has already grown the array, so the first item gets
        // "image_1", not "image_0".
        ObjectNode item = items.addObject()
                .put("id", "image_" + items.size())
                .put("sha256", payload.sha)
                .put("byteSize", payload.size)
                .put("encoding", encoding);
        item.set("locator", locator);
        return item;
    }

    void office(PackagePart part) throws IOException {
        check.run();
        String name = part.getPartName().getName();
        String mime = part.getContentType();
        // Part names up to 1024 characters and content types up to 256 are accepted; a null
        // content type is refused before the part is read.
        if (name.length() > 1024
                || mime == null || mime.length() > 256) {
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_INVALID", "Office图片标识超出固定格式");
        }
        add(digest(part.getInputStream()), "office_part", JsonNodeFactory.instance.objectNode()
                .put("kind", "office_media")
                .put("partName", name)
                .put("contentType", mime));
    }

    /**
     * Uses one engine for the content stream and then each annotation's appearance, so occurrence
     * numbers run on across both. Returns true only if this page added at least one item.
     */
    boolean pdf(PDPage page, int pageNo) throws IOException {
        int before = size();
        ImageEngine engine = new ImageEngine(page, pageNo);
        engine.processPage(page);
        for (PDAnnotation annotation : page.getAnnotations()) {
            check.run();
            engine.showAnnotation(annotation);
        }
        return size() > before;
    }

    /**
     * One instance per page. Path callbacks only track the current point, which the base engine
     * reads through getCurrentPoint. Painting and clipping callbacks do nothing because only
     * images are recorded.
     */
    private final class ImageEngine extends PDFGraphicsStreamEngine {
        private final int page;
        private int occurrence;
        private int depth;
        private Point2D current = new Point2D.Float();

        ImageEngine(PDPage source, int page) {
            super(source);
            this.page = page;
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> args) throws IOException {
            check.run();
            super.processOperator(operator, args);
        }

        @Override
        protected void operatorException(Operator operator, List<COSBase> args, IOException error) throws IOException {
            throw error;
        }

        @Override
        public void showForm(PDFormXObject form) throws IOException {
            // Forms and transparency groups share one depth counter, raised before the test and
            // lowered in finally. Thirty-two levels of nesting pass, and the 33rd throws.
            if (++depth > 32) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_LIMIT", "PDF图形递归超过32层");
            }
            try {
                check.run();
                super.showForm(form);
            } finally {
                depth--;
            }
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup group) throws IOException {
            if (++depth > 32) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_LIMIT", "PDF透明图形递归超过32层");
            }
            try {
                check.run();
                super.showTransparencyGroup(group);
            } finally {
                depth--;
            }
        }

        @Override
        public void drawImage(PDImage image) throws IOException {
            check.run();
            int width = image.getWidth();
            int height = image.getHeight();
            int bits = image.getBitsPerComponent();
            // Width and height must each be 1 to 100000, and bits per component 1 to 32; anything
            // else fails the page.
            if (width < 1
                    || height < 1
                    || width > 100000
                    || height > 100000
                    || bits < 1
                    || bits > 32) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_INVALID", "PDF图片尺寸或位深不合法");
            }
            COSDictionary cosObject = image.getCOSObject();
            // Keyed by object identity, so an image object drawn many times is hashed and charged
            // to the budget once, but each draw still adds its own item.
            Bytes bytes = pdfBytes.get(cosObject);
            String encoding = image instanceof PDInlineImage ? "pdf_inline_data" : "pdf_raw_stream";
            if (bytes == null) {
                if (image instanceof PDInlineImage inline) {
                    bytes = digest(new ByteArrayInputStream(inline.getData()));
                } else if (cosObject instanceof COSStream stream) {
                    // Hashes the stored stream bytes before any filter decoding, not the decoded
                    // pixels.
                    bytes = digest(stream.createRawInputStream());
                } else {
                    throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_INVALID", "PDF图片不是受支持的原始流");
                }
                pdfBytes.put(cosObject, bytes);
            }
            Matrix m = getGraphicsState().getCurrentTransformationMatrix();
            // Order is a, b, c, d, e, f as in a PDF cm matrix, for example 100 0 0 50 72 700 for a
            // 100 by 50 image placed at (72, 700).
            float[] values = new float[]{m.getScaleX(), m.getShearY(), m.getShearX(), m.getScaleY(), m.getTranslateX(), m.getTranslateY()};
            ArrayNode matrix = JsonNodeFactory.instance.arrayNode();
            for (float value : values) {
                // A single non-finite value or one whose magnitude exceeds ten million rejects the
                // whole page.
                if (!Float.isFinite(value) || Math.abs(value) > 10_000_000f) {
                    throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_IMAGE_INVALID", "PDF图片位置超出定位预算");
                }
                matrix.add(value);
            }
            ObjectNode location = JsonNodeFactory.instance.objectNode()
                    .put("kind", "pdf_image")
                    .put("page", page)
                    .put("occurrence", ++occurrence)
                    .put("width", width)
                    .put("height", height)
                    .put("bitsPerComponent", bits)
                    .put("pageRotation", getPage().getRotation())
                    .put("coordinateUnit", "pdf_user_space");
            location.set("matrix", matrix);
            ObjectNode item = add(bytes, encoding, location);
            if (sink != null) {
                sink.accept(item, image);
            }
        }

        @Override
        public void appendRectangle(Point2D first, Point2D second, Point2D third, Point2D fourth) {
            // Only the first corner is kept as the current point.
            current = first;
        }

        @Override
        public void clip(int rule) {
        }

        @Override
        public void moveTo(float x, float y) {
            current = new Point2D.Float(x, y);
        }

        @Override
        public void lineTo(float x, float y) {
            current = new Point2D.Float(x, y);
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            current = new Point2D.Float(x3, y3);
        }

        @Override
        public Point2D getCurrentPoint() {
            return current;
        }

        public void closePath() {
        }

        public void endPath() {
        }

        public void strokePath() {
        }

        public void fillPath(int rule) {
        }

        public void fillAndStrokePath(int rule) {
        }

        public void shadingFill(COSName name) {
        }
    }

    private static final class Bytes {
        /**
         * Holds the hex digest and byte count; every occurrence of the same PDF object reuses one
         * instance.
         */
        final String sha;
        final long size;

        Bytes(String sha, long size) {
            this.sha = sha;
            this.size = size;
        }
    }
}
