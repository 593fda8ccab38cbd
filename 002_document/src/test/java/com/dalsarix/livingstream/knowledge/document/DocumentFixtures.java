/*
 * Test helpers that build small pdf, docx, xlsx and pptx files with fixed contents, write and read
 * JSON files, and run a worker main class in a separate JVM. Each worker test builds a fixture in
 * a temporary directory and runs a worker on it through java. It then reads the result file or
 * standard output back through the strict JSON parser, so a duplicate key or extra output fails
 * the test. The fixtures never vary, and the tests assert exact positions, page numbers, sizes and
 * kinds that follow from them.
 */
package com.dalsarix.livingstream.knowledge.document;

import com.fasterxml.jackson.databind.JsonNode;
import com.dalsarix.livingstream.knowledge.api.content.KnowledgeJson;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/** Builds the test documents with PDFBox and POI, and starts the workers as a host does. */
final class DocumentFixtures {
    /**
     * These are the limits the worker reads from its config file. bytes is 64 MiB, unpackedBytes
     * is 128 MiB and budgetMs is two minutes, matching the Limits the worker test builds directly.
     */
    static final String CONFIG = "{\"chars\":2000000,\"blocks\":10000,\"pages\":500,\"columns\":1024,"
            + "\"zipEntries\":4096,\"bytes\":67108864,\"unpackedBytes\":134217728,\"budgetMs\":120000}";

    private DocumentFixtures() {
    }

    /** One child JVM on the test's class path; returns its exit code and standard output. */
    static Run java(String mainClass, String... args) throws Exception {
        // Uses the running JVM's own java binary and class path, so the child sees the same main
        // and test classes; mainClass is a simple name inside this package.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "com.dalsarix.livingstream.knowledge.document." + mainClass));
        command.addAll(List.of(args));
        // Standard error is discarded so that it cannot fill a pipe and stall the child.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Standard output is read to its end before waiting; waiting first could leave the child
        // blocked on a full output pipe. The read returns once the child closes its output.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The 200-second wait starts only after output has ended; on timeout the child is killed
        // and the test fails.
        if (!process.waitFor(200, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end");
        }
        return new Run(process.exitValue(), out);
    }

    /**
     * exit is the process exit code, and out is the whole of standard output decoded as UTF-8.
     */
    record Run(int exit, String out) {
        JsonNode json() {
            // Parses all of standard output as one JSON value, so any extra printed line makes
            // this throw.
            return KnowledgeJson.parse(out);
        }
    }

    /**
     * Writes the text as UTF-8 and returns the same path, so a call can be passed straight in as
     * an argument.
     */
    static Path write(Path file, String text) throws IOException {
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static JsonNode read(Path file) throws IOException {
        return KnowledgeJson.parse(Files.readString(file));
    }

    /** A copy of an Office package with one more entry. */
    static Path withEntry(Path source, Path target, String name, String text) throws IOException {
        // Each entry is copied under its name into a fresh ZipEntry, so only the bytes carry over
        // and sizes are recomputed on write. The extra entry is added last. A name already present
        // in the package makes ZipOutputStream throw on the duplicate.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(source));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(out);
            }
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return target;
    }

    static BufferedImage image(int width, int height, int type) {
        BufferedImage image = new BufferedImage(width, height, type);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // For each pixel, alpha is (7x + 3y) mod 256, red is x mod 256, green is y mod 256
                // and blue is 90; the shifts bind tighter than the ORs. At (0,0) alpha is 0, so
                // with an alpha image type the corner pixel is fully transparent, which the
                // handcard test checks. RGB image types drop the alpha byte.
                image.setRGB(x, y, (x * 7 + y * 3) % 256 << 24 | x % 256 << 16 | y % 256 << 8 | 90);
            }
        }
        return image;
    }

    static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes with the JDK's ImageIO writers; the fixtures use png and gif.
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Page 1 text, page 2 a JPEG and a PNG with a soft mask, page 3 blank. */
    static Path pdf(Path file, BufferedImage masked) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            // All three pages are added first; page 3 never gets a content stream, so it stays
            // blank.
            for (int i = 0; i < 3; i++) doc.addPage(new PDPage());
            // Page 1 holds only this Helvetica line, starting 72 points from the left, which is
            // the x the tests expect for its first block.
            try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(0))) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                content.newLineAtOffset(72, 700);
                content.showText("Product sheet alpha");
                content.endText();
            }
            try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(1))) {
                // The JPEG is drawn first on page 2. The worker test compares the first inventory
                // entry's hash with the raw bytes of the resource named Im1.
                content.drawImage(JPEGFactory.createFromImage(doc, image(40, 30, BufferedImage.TYPE_INT_RGB)), 72, 500, 80, 60);
                // LosslessFactory stores the alpha channel of the masked argument as a separate
                // soft-mask image.
                content.drawImage(LosslessFactory.createFromImage(doc, masked), 200, 500, 80, 60);
            }
            doc.save(file.toFile());
        }
        return file;
    }

    static Path docx(Path file) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            XWPFParagraph heading = doc.createParagraph();
            // Heading1 is the style the parser is expected to report as a heading block.
            heading.setStyle("Heading1");
            heading.createRun().setText("Overview");
            doc.createParagraph().createRun().setText("Body text");
            // A one-row, two-cell table, which the parser reports as one table_row block.
            XWPFTable table = doc.createTable(1, 2);
            table.getRow(0).getCell(0).setText("k");
            table.getRow(0).getCell(1).setText("v");
            // The header text comes after all body content in the parsed output.
            doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Top header");
            // The picture's paragraph has no text of its own. Its PNG becomes the package's first
            // media part, /word/media/image1.png, and its size of 12 by 10 points is converted to
            // EMU.
            doc.createParagraph().createRun().addPicture(new java.io.ByteArrayInputStream(
                    encode(image(12, 10, BufferedImage.TYPE_INT_RGB), "png")), Document.PICTURE_TYPE_PNG,
                    "p.png", Units.toEMU(12), Units.toEMU(10));
            // Adds a body-level content control through the underlying XML objects, holding one
            // paragraph with In control. The worker test expects it read as a paragraph.
            doc.getDocument().getBody().addNewSdt().addNewSdtContent().addNewP().addNewR().addNewT().setStringValue("In control");
            doc.write(out);
        }
        return file;
    }

    static Path xlsx(Path file) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = book.createSheet("Data");
            XSSFRow row = sheet.createRow(0);
            row.createCell(0).setCellValue(21);
            // A1 holds 21 and B1 holds the formula A1*2; the worker test reads A1's display text
            // and B1's formula.
            row.createCell(1).setCellFormula("A1*2");
            XSSFDrawing drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = book.getCreationHelper().createClientAnchor();
            // Column and row indexes are zero-based, so the picture is anchored at D4. resize then
            // sets the far corner of the anchor from the image's own size.
            anchor.setCol1(3);
            anchor.setRow1(3);
            drawing.createPicture(anchor, book.addPicture(encode(image(8, 8, BufferedImage.TYPE_INT_RGB), "png"),
                    Workbook.PICTURE_TYPE_PNG)).resize();
            // The second sheet, index 1, is hidden on the next line; the parser still reads it and
            // flags its block hidden.
            book.createSheet("Secret").createRow(0).createCell(0).setCellValue("hidden value");
            book.setSheetHidden(1, true);
            book.write(out);
        }
        return file;
    }

    static Path pptx(Path file) throws Exception {
        try (XMLSlideShow deck = new XMLSlideShow(); OutputStream out = Files.newOutputStream(file)) {
            XSLFSlide slide = deck.createSlide();
            XSLFTextBox box = slide.createTextBox();
            box.setText("Plain box");
            box.setAnchor(new Rectangle2D.Double(10, 20, 100, 30));
            // The group maps its 100 by 50 interior onto a 200 by 100 area at (100,100), a scale
            // of 2 each way. The inner box at (10,10), sized 20 by 10, therefore lands at
            // (120,120), sized 40 by 20, in slide coordinates.
            XSLFGroupShape group = slide.createGroup();
            group.setAnchor(new Rectangle2D.Double(100, 100, 200, 100));
            group.setInteriorAnchor(new Rectangle2D.Double(0, 0, 100, 50));
            XSLFTextBox inner = group.createTextBox();
            inner.setText("Grouped");
            inner.setAnchor(new Rectangle2D.Double(10, 10, 20, 10));
            // The table is given no anchor; the handcard test expects its unit to have no region.
            XSLFTable table = slide.createTable();
            XSLFTableRow row = table.addRow();
            row.addCell().setText("a");
            row.addCell().setText("b");
            // A PNG picture and then a GIF picture; the handcard test expects the PNG kept as
            // embedded and the GIF decoded, with both written as .png files.
            slide.createPicture(deck.addPicture(encode(image(6, 6, BufferedImage.TYPE_INT_RGB), "png"),
                    PictureData.PictureType.PNG)).setAnchor(new Rectangle2D.Double(0, 200, 60, 60));
            slide.createPicture(deck.addPicture(encode(image(5, 5, BufferedImage.TYPE_INT_RGB), "gif"),
                    PictureData.PictureType.GIF)).setAnchor(new Rectangle2D.Double(70, 200, 50, 50));
            deck.write(out);
        }
        return file;
    }
}
