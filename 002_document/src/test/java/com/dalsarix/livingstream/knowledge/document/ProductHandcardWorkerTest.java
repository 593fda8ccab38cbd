/*
 * Runs the handcard worker in a child JVM on pdf and pptx fixtures and checks its response JSON.
 * The response holds text units, each with an optional region, and image assets written to an
 * output directory. The handcard helper checks the expected exit code. For every asset it also
 * checks that the file's SHA-256 matches the hash in the response, so even a failing run must
 * leave a readable response file.
 */
package com.dalsarix.livingstream.knowledge.document;

import static com.dalsarix.livingstream.knowledge.document.DocumentFixtures.java;
import static com.dalsarix.livingstream.knowledge.document.DocumentFixtures.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductHandcardWorkerTest {
    @TempDir
    Path dir;

    /**
     * Arguments are source, format, output directory and response path. The output directory is
     * named after the source file, and createDirectory throws if it exists, so each source is used
     * once per test.
     */
    private JsonNode handcard(Path source, String format, int exit) throws Exception {
        Path out = Files.createDirectory(dir.resolve("out-" + source.getFileName()));
        Path response = dir.resolve(source.getFileName() + ".response.json");
        assertEquals(exit, java("ProductHandcardWorker", source.toString(), format, out.toString(), response.toString()).exit());
        JsonNode json = read(response);
        for (JsonNode asset : json.path("assets")) {
            byte[] data = Files.readAllBytes(out.resolve(asset.path("file").asText()));
            assertEquals(asset.path("sha256").asText(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)));
        }
        return json;
    }

    private static List<String> values(JsonNode items, String field) {
        List<String> values = new ArrayList<>();
        for (JsonNode item : items) values.add(item.path(field).asText());
        return values;
    }

    @Test
    void pdfHandcardGivesTextImagesAndRenderedBlankPage() throws Exception {
        JsonNode response = handcard(DocumentFixtures.pdf(dir.resolve("a.pdf"),
                DocumentFixtures.image(30, 20, BufferedImage.TYPE_INT_ARGB)), "pdf", 0);
        assertTrue(response.path("ok").asBoolean());
        assertEquals("Product sheet alpha", response.path("units").get(0).path("text").asText());
        assertEquals(72, response.path("units").get(0).path("region").path("x").asDouble(), 0.5);
        JsonNode assets = response.path("assets");
        // The JPEG keeps its own bytes and ends in .jpg; the soft-masked PNG is decoded and the
        // blank page 3 is rendered.
        assertEquals(List.of("embedded", "decoded", "decoded"), values(assets, "method"));
        assertTrue(assets.get(0).path("file").asText().endsWith(".jpg"));
        BufferedImage masked = ImageIO.read(dir.resolve("out-a.pdf").resolve(assets.get(1).path("file").asText()).toFile());
        assertTrue(masked.getColorModel().hasAlpha());
        // The fixture's pixel at (0,0) has alpha 0, so a zero top byte shows that the soft mask
        // was applied in the output.
        assertEquals(0, masked.getRGB(0, 0) >>> 24);
        assertEquals("pdf_page", assets.get(2).path("locator").path("kind").asText());
        assertEquals(3, assets.get(2).path("page").asInt());
    }

    @Test
    void pdfHandcardBandsImagesOverFourMillionPixels() throws Exception {
        // 1000 by 4100 is 4,100,000 pixels. The image is cut into bands 1600, 1600 and 900 rows
        // high, so no band exceeds 1.6 million pixels. The JPEG before the bands and the page
        // render after them have no pixel region and read as empty strings.
        JsonNode assets = handcard(DocumentFixtures.pdf(dir.resolve("big.pdf"),
                DocumentFixtures.image(1000, 4100, BufferedImage.TYPE_INT_ARGB)), "pdf", 0).path("assets");
        List<String> bands = new ArrayList<>();
        for (JsonNode asset : assets) bands.add(asset.path("locator").path("pixelRegion").path("height").asText());
        assertEquals(List.of("", "1600", "1600", "900", ""), bands);
    }

    @Test
    void pptxHandcardGivesShapesTablesAndPictures() throws Exception {
        JsonNode response = handcard(DocumentFixtures.pptx(dir.resolve("a.pptx")), "pptx", 0);
        JsonNode units = response.path("units");
        // The table comes out as one unit, with its cells joined by a tab.
        assertEquals(List.of("Plain box", "Grouped", "a\tb"), values(units, "text"));
        JsonNode region = units.get(1).path("region");
        // The grouped box's region is given in slide coordinates after the group's scale of 2, so
        // 10,10,20,10 becomes 120,120,40,20.
        assertEquals(List.of(120.0, 120.0, 40.0, 20.0), List.of(region.path("x").asDouble(), region.path("y").asDouble(),
                region.path("width").asDouble(), region.path("height").asDouble()));
        assertFalse(units.get(2).has("region"));
        // The PNG is kept as embedded, and the GIF is decoded and written as PNG, so both files
        // end in .png.
        assertEquals(List.of("embedded", "decoded"), values(response.path("assets"), "method"));
        assertTrue(values(response.path("assets"), "file").stream().allMatch(file -> file.endsWith(".png")));
    }

    @Test
    void unsafePackagesAndWrongArgumentsFail() throws Exception {
        Path pptx = DocumentFixtures.pptx(dir.resolve("a.pptx"));
        Path macro = DocumentFixtures.withEntry(pptx, dir.resolve("macro.pptx"), "ppt/vbaProject.bin", "x");
        // A macro entry fails the document with exit 1 and a document-failure code in the
        // response.
        assertEquals("PRODUCT_ANALYSIS_DOCUMENT_FAILED", handcard(macro, "pptx", 1).path("code").asText());
        Path doctype = DocumentFixtures.withEntry(pptx, dir.resolve("doctype.pptx"), "ppt/extra.xml", "<!doctype a><a/>");
        // The message is the exception's simple class name, a colon, and the exception's message;
        // a lowercase doctype is still caught.
        assertEquals("IOException: XML entities are forbidden", handcard(doctype, "pptx", 1).path("message").asText());
        // Two arguments are too few and give exit 2; no response is read.
        assertEquals(2, java("ProductHandcardWorker", pptx.toString(), "pptx").exit());
        Path crowded = dir.resolve("crowded.pptx");
        try (XMLSlideShow deck = new XMLSlideShow(); OutputStream out = Files.newOutputStream(crowded)) {
            XSLFSlide slide = deck.createSlide();
            // i runs from 0 to 10,000 inclusive, so 10,001 empty text boxes are created, which
            // trips the text limit.
            for (int i = 0; i <= 10_000; i++) slide.createTextBox();
            deck.write(out);
        }
        assertEquals("IllegalStateException: PRODUCT_ANALYSIS_TEXT_LIMIT", handcard(crowded, "pptx", 1).path("message").asText());
    }
}
