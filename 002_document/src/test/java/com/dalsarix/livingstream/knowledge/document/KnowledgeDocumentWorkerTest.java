/*
 * Exercises the document worker end to end in a child JVM, and calls the parser and rasterizer
 * directly. The parse helper writes a config, runs the worker on a fixture, requires exit 0 and
 * reads the result file. Its manifest holds blocks with kind, locator and rawRecordJson fields,
 * plus page and image lists. Raster tests first parse a file to get its manifest, then build a
 * request bound to that manifest by its canonical hash and to images by their ids and hashes.
 * Direct calls are checked by error code, and a raster rejection must leave the output directory
 * empty.
 */
package com.dalsarix.livingstream.knowledge.document;

import static com.dalsarix.livingstream.knowledge.document.DocumentFixtures.CONFIG;
import static com.dalsarix.livingstream.knowledge.document.DocumentFixtures.java;
import static com.dalsarix.livingstream.knowledge.document.DocumentFixtures.read;
import static com.dalsarix.livingstream.knowledge.document.DocumentFixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsarix.livingstream.knowledge.api.content.KnowledgeJson;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class KnowledgeDocumentWorkerTest {
    @TempDir
    Path dir;

    /**
     * The result file is named after the input file, so each input needs its own name within a
     * test; config.json is rewritten on every call.
     */
    private JsonNode parse(Path file, String format) throws Exception {
        Path result = dir.resolve(file.getFileName() + ".result.json");
        assertEquals(0, java("KnowledgeDocumentWorker", file.toString(), format, result.toString(),
                write(dir.resolve("config.json"), CONFIG).toString()).exit());
        return read(result);
    }

    /**
     * Collects one field from every manifest block, in order and as text; a missing field gives an
     * empty string.
     */
    private static List<String> texts(JsonNode result, String field) {
        List<String> values = new ArrayList<>();
        for (JsonNode block : result.path("manifest").path("blocks")) values.add(block.path(field).asText());
        return values;
    }

    @Test
    void capabilitiesListTheEightFormats() throws Exception {
        DocumentFixtures.Run run = java("KnowledgeDocumentWorker", "--capabilities");
        assertEquals(0, run.exit());
        // Both the list of formats and its order are compared as exact JSON text.
        assertEquals("[\"pdf\",\"docx\",\"md\",\"txt\",\"csv\",\"xlsx\",\"json\",\"jsonl\"]", run.json().path("formats").toString());
        assertEquals(KnowledgeDocumentParser.VERSION, run.json().path("parserVersion").asText());
    }

    @Test
    void rasterCapabilitiesGiveTheLimits() throws Exception {
        // Only standard output is used here; the raster capabilities take no file arguments.
        JsonNode capabilities = java("KnowledgeDocumentWorker", "--raster-capabilities").json();
        assertEquals("document-raster.v1", capabilities.path("rasterVersion").asText());
        assertEquals(8, capabilities.path("maxTargets").asInt());
        assertEquals(2048, capabilities.path("maxSide").asInt());
    }

    @Test
    void markdownMarksHeadingsOutsideFences() throws Exception {
        // The BOM is dropped and CRLF becomes LF in content. The fence lines and the lines inside
        // them, including # code, are text_line blocks, so only the first and last lines are
        // headings.
        JsonNode result = parse(write(dir.resolve("a.md"), "\ufeff# Title\r\ntext\r\n```\n# code\n```\n## Next"), "md");
        assertEquals("# Title\ntext\n```\n# code\n```\n## Next", result.path("content").asText());
        assertEquals(List.of("heading", "text_line", "text_line", "text_line", "text_line", "heading"), texts(result, "kind"));
        // contentHash is the hash of the content text itself, with no canonical step.
        assertEquals(KnowledgeJson.hash(result.path("content").asText()), result.path("contentHash").asText());
    }

    @Test
    void csvGivesOneRowBlockPerRecord() throws Exception {
        // The quoted field keeps its comma, and every cell comes back as a string, so 12 becomes
        // "12".
        JsonNode result = parse(write(dir.resolve("a.csv"), "name,price\n\"Lamp, small\",12\n"), "csv");
        assertEquals(List.of("[\"name\",\"price\"]", "[\"Lamp, small\",\"12\"]"), texts(result, "rawRecordJson"));
        // Records are numbered from 1 with the header row as record 1, so the data row is record
        // 2.
        assertEquals(2, result.path("manifest").path("blocks").get(1).path("locator").path("record").asInt());
    }

    @Test
    void jsonAndJsonlGiveRecordsWithPointersAndLines() throws Exception {
        // A top-level array gives one block per element, each with a JSON pointer; the second
        // element's pointer is /1.
        JsonNode json = parse(write(dir.resolve("a.json"), "[{\"a\":1}, \"two\"]"), "json");
        assertEquals(List.of("{\"a\":1}", "\"two\""), texts(json, "rawRecordJson"));
        assertEquals("/1", json.path("manifest").path("blocks").get(1).path("locator").path("pointer").asText());
        JsonNode jsonl = parse(write(dir.resolve("a.jsonl"), "{\"a\":1}\n\n[2]\n"), "jsonl");
        assertEquals(3, jsonl.path("manifest").path("blocks").get(1).path("locator").path("line").asInt());
        JsonNode rejected = parse(write(dir.resolve("b.jsonl"), "{\"a\":1}\n{\"a\":1,\"a\":2}\n"), "jsonl");
        assertFalse(rejected.path("ok").asBoolean());
        assertEquals("KNOWLEDGE_IMPORT_ROW_INVALID", rejected.path("code").asText());
        assertEquals("JSONL第2行不是合法且字段唯一的JSON", rejected.path("message").asText());
    }

    @Test
    void pdfGivesPositionedTextEmptyPagesAndImageInventory() throws Exception {
        // The 30 by 20 ARGB image becomes the soft-masked PNG on page 2.
        Path pdf = DocumentFixtures.pdf(dir.resolve("a.pdf"), DocumentFixtures.image(30, 20, BufferedImage.TYPE_INT_ARGB));
        JsonNode result = parse(pdf, "pdf");
        JsonNode manifest = result.path("manifest");
        assertEquals("Product sheet alpha", result.path("content").asText());
        assertEquals(3, manifest.path("pageCount").asInt());
        JsonNode locator = manifest.path("blocks").get(0).path("locator");
        // x may differ by up to half a point from the 72 at which the fixture starts its text.
        assertEquals(72, locator.path("x").asDouble(), 0.5);
        // Page 2 has images but no text and page 3 has nothing, so both count as empty. Only page
        // 2, which holds images, needs OCR.
        assertEquals("[2,3]", manifest.path("emptyPages").toString());
        assertEquals("[2]", manifest.path("ocrRequiredPages").toString());
        JsonNode image = manifest.path("imageInventory").get(0);
        assertEquals(2, manifest.path("imageInventory").size());
        // The inventory hash is the SHA-256 of the image stream's raw bytes, read here still
        // encoded, with no filter applied.
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            COSStream stream = (COSStream) doc.getPage(1).getResources().getXObject(COSName.getPDFName("Im1")).getCOSObject();
            byte[] raw = stream.createRawInputStream().readAllBytes();
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw)), image.path("sha256").asText());
        }
    }

    @Test
    void docxGivesHeadingsTableRowsHeadersAndMedia() throws Exception {
        JsonNode result = parse(DocumentFixtures.docx(dir.resolve("a.docx")), "docx");
        // Six blocks appear in body order; the picture paragraph and the content control are each
        // a paragraph, and the header comes last.
        assertEquals(List.of("heading", "paragraph", "table_row", "paragraph", "paragraph", "header"), texts(result, "kind"));
        // The content control's text is followed directly by the header text, on separate lines.
        assertTrue(result.path("content").asText().contains("\nIn control\nTop header"));
        assertEquals("/word/media/image1.png", result.path("manifest").path("imageInventory").get(0).path("locator").path("partName").asText());
    }

    @Test
    void xlsxGivesCellsFormulasHiddenSheetsAndMedia() throws Exception {
        JsonNode result = parse(DocumentFixtures.xlsx(dir.resolve("a.xlsx")), "xlsx");
        // The first block is row 1 of Data. Its rawRecordJson is an array of cell objects, in
        // which A1 displays 21 and B1 keeps its formula text.
        JsonNode cells = KnowledgeJson.parse(texts(result, "rawRecordJson").get(0));
        assertEquals("21", cells.get(0).path("display").asText());
        assertEquals("A1*2", cells.get(1).path("formula").asText());
        // The second block comes from the hidden Secret sheet; it is still returned and is flagged
        // hidden in its locator.
        JsonNode hidden = result.path("manifest").path("blocks").get(1).path("locator");
        assertEquals("Secret", hidden.path("sheet").asText());
        assertTrue(hidden.path("hidden").asBoolean());
        assertEquals(1, result.path("manifest").path("imageInventory").size());
    }

    /**
     * Each format gets its own output directory named out-format. createDirectory throws if that
     * directory already exists, so this runs once per format in a test. Arguments go in the order
     * input, format, request, output directory, result and config.
     */
    private JsonNode raster(Path file, String format, String request) throws Exception {
        Path out = Files.createDirectory(dir.resolve("out-" + format));
        Path result = dir.resolve("raster-" + format + ".json");
        assertEquals(0, java("KnowledgeDocumentWorker", "--raster", file.toString(), format,
                write(dir.resolve("request.json"), request).toString(), out.toString(), result.toString(),
                write(dir.resolve("config.json"), CONFIG).toString()).exit());
        return read(result);
    }

    /**
     * Binds the request to the manifest through the hash of its canonical text, so any change to
     * the manifest changes the expected hash.
     */
    private static String request(JsonNode manifest, String targets) {
        return "{\"expectedManifestHash\":\"" + KnowledgeJson.hash(KnowledgeJson.canonical(manifest)) + "\",\"targets\":" + targets + "}";
    }

    /**
     * An image target names the inventory entry by its id and its content hash, both copied from
     * the manifest.
     */
    private static String imageTarget(JsonNode manifest, int index) {
        JsonNode image = manifest.path("imageInventory").get(index);
        return "{\"kind\":\"image\",\"imageId\":\"" + image.path("id").asText() + "\",\"imageSha256\":\"" + image.path("sha256").asText() + "\"}";
    }

    @Test
    void rasterWritesPdfPageAndImagePreviews() throws Exception {
        Path pdf = DocumentFixtures.pdf(dir.resolve("a.pdf"), DocumentFixtures.image(30, 20, BufferedImage.TYPE_INT_ARGB));
        JsonNode manifest = parse(pdf, "pdf").path("manifest");
        // Two targets: the blank page 3 and the second inventory image, which is the soft-masked
        // PNG.
        JsonNode result = raster(pdf, "pdf", request(manifest, "[{\"kind\":\"pdf_page\",\"page\":3}," + imageTarget(manifest, 1) + "]"));
        assertTrue(result.path("ok").asBoolean(), result.toString());
        JsonNode images = result.path("result").path("images");
        // Page 3 is rendered 1224 pixels wide, twice the 612-point width of a default PDFBox page.
        assertEquals(1224, ImageIO.read(dir.resolve("out-pdf").resolve(images.get(0).path("file").asText()).toFile()).getWidth());
        // Output files are numbered by target position from 1, so the image is raster-2.png, kept
        // at its own width of 30 pixels.
        assertEquals(30, ImageIO.read(dir.resolve("out-pdf/raster-2.png").toFile()).getWidth());
        // Inventory ids count from 1, so the entry at index 1 is image_2.
        assertEquals("image_2", images.get(1).path("target").path("imageId").asText());
    }

    @Test
    void rasterWritesOfficeImagePreviews() throws Exception {
        for (Path file : List.of(DocumentFixtures.docx(dir.resolve("a.docx")), DocumentFixtures.xlsx(dir.resolve("a.xlsx")))) {
            // The last four characters of the path, docx or xlsx, double as the format name.
            String format = file.toString().substring(file.toString().length() - 4);
            JsonNode manifest = parse(file, format).path("manifest");
            JsonNode result = raster(file, format, request(manifest, "[" + imageTarget(manifest, 0) + "]"));
            assertEquals(1, result.path("result").path("images").size(), result.toString());
            assertTrue(Files.exists(dir.resolve("out-" + format + "/raster-1.png")));
        }
    }

    @Test
    void wrongArgumentsOrBrokenConfigExitWithTwo() throws Exception {
        // Three arguments are too few, which gives exit 2; the relative result path is not
        // checked.
        assertEquals(2, java("KnowledgeDocumentWorker", "a.txt", "txt", "result.json").exit());
        Path result = dir.resolve("result.json");
        // A config with only chars is rejected. The exit is still 2, but the result file is
        // written with a worker-failure code.
        assertEquals(2, java("KnowledgeDocumentWorker", write(dir.resolve("a.txt"), "x").toString(), "txt",
                result.toString(), write(dir.resolve("config.json"), "{\"chars\":1}").toString()).exit());
        assertEquals("KNOWLEDGE_IMPORT_WORKER_FAILED", read(result).path("code").asText());
    }

    /**
     * Arguments are chars, blocks, pages, columns, zip entries, bytes, unpacked bytes and budget
     * in ms, matching CONFIG; 64L << 20 is 67108864 and 128L << 20 is 134217728.
     */
    private static KnowledgeDocumentParser.Limits limits(int blocks, int columns) {
        return new KnowledgeDocumentParser.Limits(2000000, blocks, 500, columns, 4096, 64L << 20, 128L << 20, 120000);
    }

    private static void rejected(String code, Executable call) {
        assertEquals(code, assertThrows(KnowledgeDocumentException.class, call).getCode());
    }

    @Test
    void parserRejectsDocumentsWithTheirCodes() throws Exception {
        KnowledgeDocumentParser parser = new KnowledgeDocumentParser();
        KnowledgeDocumentParser.Limits limits = limits(10000, 1024);
        Path empty = Files.createFile(dir.resolve("empty.txt"));
        // A zero-byte file fails the size check. With format doc the same file fails on format
        // instead, so the format is checked first.
        rejected("KNOWLEDGE_IMPORT_SIZE_EXCEEDED", () -> parser.parse(empty, "txt", limits));
        rejected("KNOWLEDGE_IMPORT_FORMAT_UNSUPPORTED", () -> parser.parse(empty, "doc", limits));
        // A lone 0xe9 byte is not valid UTF-8, so the file is rejected rather than decoded as
        // another charset.
        Path latin = Files.write(dir.resolve("latin.txt"), new byte[] {'c', 'a', 'f', (byte) 0xe9});
        rejected("KNOWLEDGE_IMPORT_ENCODING_INVALID", () -> parser.parse(latin, "txt", limits));
        // Ideographic spaces and blank lines leave no text, which has its own EMPTY code.
        Path blank = write(dir.resolve("blank.txt"), "\u3000\n \n");
        rejected("KNOWLEDGE_IMPORT_EMPTY", () -> parser.parse(blank, "txt", limits));
        Path lines = write(dir.resolve("lines.txt"), "a\nb\nc");
        // Three lines need three blocks, against a limit of two.
        rejected("KNOWLEDGE_IMPORT_BLOCK_LIMIT", () -> parser.parse(lines, "txt", limits(2, 1024)));
        Path wide = write(dir.resolve("wide.csv"), "a,b\nc,d,e\n");
        // The header has two cells, but the second record has three, which exceeds the column
        // limit of two.
        rejected("KNOWLEDGE_IMPORT_COLUMN_LIMIT", () -> parser.parse(wide, "csv", limits(10000, 2)));
    }

    @Test
    void officePreflightRejectsUnsafePackages() throws Exception {
        KnowledgeDocumentParser parser = new KnowledgeDocumentParser();
        KnowledgeDocumentParser.Limits limits = limits(10000, 1024);
        Path docx = DocumentFixtures.docx(dir.resolve("a.docx"));
        // A vbaProject.bin entry alone is enough for rejection, whatever its content.
        Path macro = DocumentFixtures.withEntry(docx, dir.resolve("macro.docx"), "word/vbaProject.bin", "x");
        rejected("KNOWLEDGE_IMPORT_ACTIVE_CONTENT", () -> parser.parse(macro, "docx", limits));
        // A settings relationship of type attachedTemplate with an external target mode is also
        // treated as active content.
        Path template = DocumentFixtures.withEntry(docx, dir.resolve("template.docx"), "word/_rels/settings.xml.rels",
                "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"r1\""
                + " Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/attachedTemplate\""
                + " Target=\"http://localhost/t.dotm\" TargetMode=\"External\"/></Relationships>");
        rejected("KNOWLEDGE_IMPORT_ACTIVE_CONTENT", () -> parser.parse(template, "docx", limits));
        // An extra XML part with a DOCTYPE and an internal entity fails parsing rather than having
        // the entity expanded.
        Path entity = DocumentFixtures.withEntry(docx, dir.resolve("entity.docx"), "word/extra.xml", "<!DOCTYPE a [<!ENTITY b \"c\">]><a>&b;</a>");
        rejected("KNOWLEDGE_IMPORT_PARSE_FAILED", () -> parser.parse(entity, "docx", limits));
        // A valid docx given as xlsx fails because the package does not match the format.
        rejected("KNOWLEDGE_IMPORT_FORMAT_MISMATCH", () -> parser.parse(docx, "xlsx", limits));
    }

    @Test
    void markdownFenceClosesOnlyWithItsOwnMarkerAndLength() throws Exception {
        // The fence opens with four backticks. Three backticks and four tildes do not close it, so
        // both # in lines are text, and the second four-backtick line closes it. After that, seven
        // # signs, or # with no space after it, are not headings; only # out is.
        Path md = write(dir.resolve("fence.md"), "````\n```\n# in\n~~~~\n# in\n````\n####### no\n#tag\n# out");
        KnowledgeDocumentParser.Parsed parsed = new KnowledgeDocumentParser().parse(md, "md", limits(10000, 1024));
        List<String> kinds = new ArrayList<>();
        for (JsonNode block : parsed.manifest.path("blocks")) kinds.add(block.path("kind").asText());
        assertEquals(List.of("text_line", "text_line", "text_line", "text_line", "text_line", "text_line", "text_line", "text_line", "heading"), kinds);
        // Plain text never yields headings, even for a line that starts with #.
        Path txt = write(dir.resolve("a.txt"), "# plain");
        assertEquals("text_line", new KnowledgeDocumentParser().parse(txt, "txt", limits(10000, 1024)).manifest.path("blocks").get(0).path("kind").asText());
    }

    @Test
    void rasterBindingCheckRejectsChangesAndWritesNothing() throws Exception {
        Path docx = DocumentFixtures.docx(dir.resolve("a.docx"));
        JsonNode manifest = new KnowledgeDocumentParser().parse(docx, "docx", limits(10000, 1024)).manifest;
        Path out = Files.createDirectory(dir.resolve("out"));
        String target = imageTarget(manifest, 0);
        // Each of the three requests fails one check. The first replaces the manifest hash with a
        // fixed 64-character string. The second changes the first digit of the image hash to an
        // underscore. The third asks for a pdf_page target in a docx.
        List<String> requests = List.of(
                "{\"expectedManifestHash\":\"" + "0".repeat(64) + "\",\"targets\":[" + target + "]}",
                request(manifest, "[" + target.replaceFirst("\"imageSha256\":\"[0-9a-f]", "\"imageSha256\":\"_") + "]"),
                request(manifest, "[{\"kind\":\"pdf_page\",\"page\":1}]"));
        List<String> codes = new ArrayList<>();
        for (String request : requests) {
            codes.add(assertThrows(KnowledgeDocumentException.class, () -> new KnowledgeDocumentRasterizer().render(
                    docx, "docx", KnowledgeJson.parse(request), out, limits(10000, 1024))).getCode());
            // After every rejection the output directory must still be empty, so the binding and
            // target checks all run before any file is written.
            try (var files = Files.list(out)) {
                assertEquals(0, files.count());
            }
        }
        // A wrong manifest hash has its own code, while a bad image hash and a target that does
        // not fit the format share the target code.
        assertEquals(List.of("KNOWLEDGE_DOCUMENT_RASTER_BINDING_CHANGED", "KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID",
                "KNOWLEDGE_DOCUMENT_RASTER_TARGET_INVALID"), codes);
    }
}
