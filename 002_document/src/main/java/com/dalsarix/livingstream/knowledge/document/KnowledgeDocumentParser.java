package com.dalsarix.livingstream.knowledge.document;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalsarix.livingstream.knowledge.api.content.KnowledgeJson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFEndnote;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** 安全解析Office Open XML、PDF和结构化文本，绝不执行文档代码或外部引用。*/
public class KnowledgeDocumentParser {
    public static final String VERSION = "document-parser.v1.4.pdfbox3.0.8.poi5.5.1.csv1.14.1";
    public static final Set<String> FORMATS = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList("pdf", "docx", "md", "txt", "csv", "xlsx", "json", "jsonl")));
    public static final int MAX_MANIFEST_BYTES = 12 * 1024 * 1024;

    public static class Limits {
        public final int chars;
        public final int blocks;
        public final int pages;
        public final int columns;
        public final int zipEntries;
        public final long bytes;
        public final long unpackedBytes;
        public final long budgetMs;

        public Limits() {
            this(2000000, 10000, 500, 1024, 4096, 64L << 20, 128L << 20, 120000);
        }

        public Limits(int chars, int blocks, int pages, int columns, int zipEntries,
                      long bytes, long unpackedBytes, long budgetMs) {
            if (chars < 1 || chars > 2000000 || blocks < 1 || blocks > 10000
                    || pages < 1 || pages > 500 || columns < 1 || columns > 1024
                    || zipEntries < 1 || zipEntries > 4096
                    || bytes < 1 || bytes > (128L << 20)
                    || unpackedBytes < 1 || unpackedBytes > (256L << 20)
                    || budgetMs < 1 || budgetMs > 300000) {
                throw new IllegalArgumentException("文档解析配额无效");
            }
            this.chars = chars; this.blocks = blocks; this.pages = pages; this.columns = columns;
            this.zipEntries = zipEntries; this.bytes = bytes; this.unpackedBytes = unpackedBytes;
            this.budgetMs = budgetMs;
        }
    }

    public static class Parsed {
        public final String content; public final String contentHash; public final String format;
        public final ObjectNode manifest;
        public Parsed(String content, String format, ObjectNode manifest) {
            this.content = content; this.contentHash = KnowledgeJson.hash(content);
            this.format = format; this.manifest = manifest;
        }
    }

    public Parsed parse(Path file, String format, Limits limits) {
        if (!FORMATS.contains(format)) {
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_FORMAT_UNSUPPORTED", "未登记的导入格式");
        }
        Collector c = new Collector(format, limits);
        try {
            c.tick();
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(file) < 1 || Files.size(file) > limits.bytes) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_SIZE_EXCEEDED", "原件为空、非普通文件或超出解析限额");
            }
            switch (format) {
                case "pdf": pdf(file, c); break;
                case "docx": preflightZip(file, c); docx(file, c); break;
                case "xlsx": preflightZip(file, c); xlsx(file, c); break;
                case "csv": csv(file, c); break;
                case "json": json(file, c); break;
                case "jsonl": jsonl(file, c); break;
                default: lines(file, c);
            }
            c.tick();
            if (!KnowledgeJson.hasText(c.text.toString()) && c.ocrPages.isEmpty() && c.emptyPages.isEmpty() && c.unparsedImages == 0) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_EMPTY", "未提取到可用正文；原件仍保留");
            }
            return c.finish();
        } catch (KnowledgeDocumentException fail) {
            throw fail;
        } catch (InvalidPasswordException fail) {
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ENCRYPTED", "加密PDF必须先由用户提供可读取副本");
        } catch (CharacterCodingException fail) {
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ENCODING_INVALID", "文本必须是有效UTF-8；请明确转码后重新导入");
        } catch (Exception fail) {
            if (Thread.currentThread().isInterrupted()) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_CANCELLED", "解析已取消");
            }
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_PARSE_FAILED", "文档解析失败：" + fail.getClass().getSimpleName());
        }
    }

    private static class Collector {
        final String format;
        final Limits limits;
        final long deadline;
        final StringBuilder text = new StringBuilder();
        final ArrayNode blocks = JsonNodeFactory.instance.arrayNode();
        final ArrayNode ocrPages = JsonNodeFactory.instance.arrayNode();
        final ArrayNode emptyPages = JsonNodeFactory.instance.arrayNode();
        final KnowledgeDocumentImageInventory images;
        int pageCount; int unparsedImages;
        Collector(String format, Limits limits) {
            this.format = format; this.limits = limits;
            this.deadline = System.nanoTime() + limits.budgetMs * 1_000_000;
            this.images = new KnowledgeDocumentImageInventory(limits.unpackedBytes, this::tick);
        }

        void tick() {
            if (Thread.currentThread().isInterrupted()) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_CANCELLED", "解析已取消");
            }
            if (System.nanoTime() > deadline) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_PARSE_TIMEOUT", "解析超过预算，保留原件供重试");
            }
        }

        void append(String value) {
            tick();
            if (value.indexOf('\u0000') >= 0) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ENCODING_INVALID", "正文包含空字符");
            }
            if ((long) text.length() + value.length() > limits.chars) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_TEXT_LIMIT", "解析正文超限，不截断后冒充完整结果");
            }
            text.append(value);
        }

        void add(String value, String kind, ObjectNode locator, String raw) {
            tick();
            if (blocks.size() >= limits.blocks) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_BLOCK_LIMIT", "文档段落或行数超限");
            }
            if (blocks.size() > 0) append("\n");
            int start = text.length(); append(value);
            ObjectNode block = blocks.addObject().put("id", "block_" + blocks.size())
                    .put("kind", kind).put("startUtf16", start).put("endUtf16", text.length());
            block.set("locator", locator);
            if (raw != null) block.put("rawRecordJson", raw);
        }

        Parsed finish() {
            boolean covered = emptyPages.isEmpty() && unparsedImages == 0;
            ObjectNode m = JsonNodeFactory.instance.objectNode()
                    .put("parserVersion", VERSION).put("format", format).put("offsetUnit", "utf16")
                    .put("parseTraversalComplete", true)
                    .put("readyForAdmission", covered).put("pageCount", pageCount)
                    .put("unparsedEmbeddedImages", unparsedImages)
                    .put("ocrPerformed", false)
                    .put("documentInstructionsAreData", true);
            m.put("imageInventoryVersion", 1);
            m.put("imageInventoryScope", format.equals("pdf") ? "drawn_pdf_occurrences"
                    : (format.equals("docx") || format.equals("xlsx") ? "office_package_parts" : "not_applicable"));
            m.set("imageInventory", images.json());
            m.set("blocks", blocks); m.set("ocrRequiredPages", ocrPages); m.set("emptyPages", emptyPages);
            m.put("textHash", KnowledgeJson.hash(text.toString()));
            manifestBudget(m);
            ObjectNode wire = (ObjectNode) KnowledgeJson.parse(
                    KnowledgeJson.canonical(KnowledgeJson.parse(m.toString())));
            manifestBudget(wire);
            return new Parsed(text.toString(), format, wire);
        }
    }

    public static void manifestBudget(JsonNode manifest) {
        if (manifest.toString().getBytes(StandardCharsets.UTF_8).length > MAX_MANIFEST_BYTES) {
            throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_MANIFEST_LIMIT", "定位清单超过12 MiB，未截断为成功产物");
        }
    }

    private static ObjectNode loc(String kind) { return JsonNodeFactory.instance.objectNode().put("kind", kind); }
    private static Reader reader(Path file) throws IOException {
        return new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT));
    }
    private static String readText(Path file, Collector c) throws IOException {
        StringBuilder out = new StringBuilder();
        try (Reader in = reader(file)) {
            char[] buf = new char[4096]; int n;
            while ((n = in.read(buf)) != -1) {
                c.tick();
                if ((long) out.length() + n > c.limits.chars) {
                    throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_TEXT_LIMIT", "文本原件超过字符限额");
                }
                out.append(buf, 0, n);
            }
        }
        String value = out.toString();
        return value.startsWith("\uFEFF") ? value.substring(1) : value;
    }

    private static void lines(Path file, Collector c) throws IOException {
        String value = readText(file, c).replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = value.split("\n", -1);
        char fence = 0; int fenceLength = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean markdown = c.format.equals("md");
            boolean heading = markdown && fence == 0 && line.matches("^#{1,6} .*");
            if (markdown) {
                Matcher fenceMatch = Pattern.compile("^ {0,3}(`{3,}|~{3,})(.*)$").matcher(line);
                if (fenceMatch.matches()) {
                    String marker = fenceMatch.group(1);
                    if (fence == 0) {
                        fence = marker.charAt(0); fenceLength = marker.length();
                    } else if (marker.charAt(0) == fence && marker.length() >= fenceLength
                            && fenceMatch.group(2).trim().isEmpty()) {
                        fence = 0;
                    }
                }
            }
            c.add(line, heading ? "heading" : "text_line", loc("line").put("line", i + 1), null);
        }
    }

    private static void csv(Path file, Collector c) throws IOException {
        String value = readText(file, c);
        try (CSVParser parser = CSVFormat.RFC4180.builder().setIgnoreEmptyLines(false).get().parse(new StringReader(value))) {
            for (CSVRecord row : parser) {
                c.tick();
                if (row.size() > c.limits.columns) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_COLUMN_LIMIT", "CSV列数超限");
                ArrayNode raw = JsonNodeFactory.instance.arrayNode();
                for (String cell : row) raw.add(cell);
                c.add(raw.toString(), "table_row", loc("csv_record").put("record", row.getRecordNumber())
                        .put("endingLine", parser.getCurrentLineNumber()), raw.toString());
            }
        }
    }

    private static void validateRawJson(String value) throws IOException {
        try (JsonParser parser = KnowledgeJson.mapper().getFactory().createParser(value)) {
            int depth = 0; int tokens = 0; int roots = 0; JsonToken token;
            while ((token = parser.nextToken()) != null) {
                if (++tokens > 400_000) {
                    throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ROW_INVALID", "JSON节点超过容量");
                }
                if (depth == 0) roots++;
                if (token.isStructStart() && ++depth > 32) {
                    throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ROW_INVALID", "JSON嵌套超过32层");
                }
                if (token.isStructEnd()) depth--;
                parser.finishToken();
            }
            if (roots != 1 || depth != 0) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ROW_INVALID", "需要唯一且完整的JSON值");
            }
        }
    }

    private static void json(Path file, Collector c) throws IOException {
        String value = readText(file, c);
        validateRawJson(value);
        try (JsonParser parser = KnowledgeJson.mapper().getFactory().createParser(value)) {
            if (parser.nextToken() == JsonToken.START_ARRAY) {
                int i = 0;
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    c.tick();
                    int start = (int) parser.getTokenLocation().getCharOffset();
                    parser.skipChildren(); parser.finishToken();
                    int end = (int) parser.getCurrentLocation().getCharOffset();
                    String raw = value.substring(start, end);
                    c.add(raw, "record", loc("json_pointer").put("pointer", "/" + i++), raw);
                }
            } else {
                c.add(value, "record", loc("json_pointer").put("pointer", ""), value);
            }
        }
    }

    private static void jsonl(Path file, Collector c) throws IOException {
        String[] lines = readText(file, c).split("\\r?\\n", -1);
        for (int i = 0; i < lines.length; i++) if (KnowledgeJson.hasText(lines[i])) {
            try {
                validateRawJson(lines[i]);
            } catch (Exception fail) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ROW_INVALID",
                        "JSONL第" + (i + 1) + "行不是合法且字段唯一的JSON");
            }
            c.add(lines[i], "record", loc("line").put("line", i + 1), lines[i]);
        }
    }

    private static void pdf(Path file, final Collector c) throws IOException {
        try (PDDocument doc = Loader.loadPDF(file.toFile())) {
            if (doc.isEncrypted()) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ENCRYPTED", "加密PDF不得自动解除限制");
            if (!doc.getCurrentAccessPermission().canExtractContent()) {
                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_EXTRACTION_DENIED", "PDF未许可提取正文");
            }
            c.pageCount = doc.getNumberOfPages();
            if (c.pageCount > c.limits.pages) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_PAGE_LIMIT", "PDF页数超限");
            for (int p = 0; p < c.pageCount; p++) {
                c.tick(); final int page = p + 1; int prior = c.text.length();
                final PDPage source = doc.getPage(p);
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override protected void writeString(String value, List<TextPosition> positions) throws IOException {
                        c.tick();
                        if (!KnowledgeJson.hasText(value)) return;
                        ObjectNode where = loc("pdf_page").put("page", page)
                                .put("rotation", source.getRotation());
                        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                        for (TextPosition t : positions) {
                            minX = Math.min(minX, t.getXDirAdj());
                            minY = Math.min(minY, t.getYDirAdj() - t.getHeightDir());
                            maxX = Math.max(maxX, t.getXDirAdj() + t.getWidthDirAdj());
                            maxY = Math.max(maxY, t.getYDirAdj());
                        }
                        if (!positions.isEmpty()) {
                            if (!Float.isFinite(minX) || !Float.isFinite(minY)
                                    || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
                                throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_PARSE_FAILED",
                                        "PDF文字坐标无效");
                            }
                            where.put("x", minX).put("y", minY)
                                    .put("width", maxX - minX).put("height", maxY - minY);
                        }
                        where.put("coordinateUnit", "pdf_point")
                                .put("coordinateOrigin", "top_left_text_direction_adjusted")
                                .put("textOrder", "position_sorted")
                                .put("tableStructureInferred", false);
                        c.add(value, "pdf_text", where, null);
                    }
                };
                stripper.setSortByPosition(true); stripper.setStartPage(page); stripper.setEndPage(page);
                stripper.writeText(doc, new Writer() { // 丢弃输出，只检查取消和超时
                    @Override public void write(char[] chars, int off, int len) { c.tick(); }
                    @Override public void flush() { }
                    @Override public void close() { }
                });
                if (c.text.length() == prior) c.emptyPages.add(page);
                if (c.images.pdf(source, page)) c.ocrPages.add(page);
                c.unparsedImages = c.images.size();
            }
        }
    }

    private static void officeImages(OPCPackage pkg, Collector c) throws Exception {
        List<PackagePart> parts = new ArrayList<>();
        for (PackagePart part : pkg.getParts()) {
            if (part.getContentType() != null
                    && part.getContentType().toLowerCase(Locale.ROOT).startsWith("image/")) {
                parts.add(part);
            }
        }
        parts.sort(Comparator.comparing(p -> p.getPartName().getName()));
        for (PackagePart part : parts) c.images.office(part);
        c.unparsedImages = c.images.size(); // Office正文不做OCR，媒体绝不静默计数为已解析。
    }

    private static void docx(Path file, Collector c) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(file.toFile(), PackageAccess.READ);
             XWPFDocument doc = new XWPFDocument(pkg)) {
            int paragraph = 0; int table = 0; int control = 0;
            for (IBodyElement element : doc.getBodyElements()) {
                c.tick();
                if (element instanceof XWPFParagraph) {
                    XWPFParagraph p = (XWPFParagraph) element;
                    String style = p.getStyle();
                    ObjectNode location = loc("docx_paragraph").put("paragraph", ++paragraph);
                    if (style != null) location.put("style", style);
                    c.add(p.getText(), style != null && style.toLowerCase(Locale.ROOT).contains("heading") ? "heading" : "paragraph", location, null);
                } else if (element instanceof XWPFTable) {
                    table++; int rowNo = 0;
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        if (row.getTableCells().size() > c.limits.columns) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_COLUMN_LIMIT", "DOCX表格列数超限");
                        ArrayNode raw = JsonNodeFactory.instance.arrayNode();
                        for (XWPFTableCell cell : row.getTableCells()) raw.add(cell.getTextRecursively());
                        c.add(raw.toString(), "table_row", loc("docx_table").put("table", table).put("row", ++rowNo), raw.toString());
                    }
                } else if (element instanceof XWPFSDT) {
                    c.add(((XWPFSDT) element).getContent().getText(), "paragraph", loc("docx_content_control").put("index", ++control), null);
                }
            }
            int index = 0; for (XWPFHeader header : doc.getHeaderList()) c.add(header.getText(), "header", loc("docx_header").put("index", ++index), null);
            index = 0; for (XWPFFooter footer : doc.getFooterList()) c.add(footer.getText(), "footer", loc("docx_footer").put("index", ++index), null);
            for (XWPFFootnote note : doc.getFootnotes()) for (XWPFParagraph p : note.getParagraphs()) c.add(p.getText(), "footnote", loc("docx_footnote").put("id", note.getId().toString()), null);
            for (XWPFEndnote note : doc.getEndnotes()) for (XWPFParagraph p : note.getParagraphs()) c.add(p.getText(), "endnote", loc("docx_endnote").put("id", note.getId().toString()), null);
            officeImages(pkg, c);
        }
    }

    private static void xlsx(Path file, Collector c) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(file.toFile(), PackageAccess.READ);
             XSSFWorkbook workbook = new XSSFWorkbook(pkg)) {
            if (workbook.getNumberOfSheets() > c.limits.pages) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_PAGE_LIMIT", "工作表数量超限");
            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            c.pageCount = workbook.getNumberOfSheets();
            officeImages(pkg, c);
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                for (Row row : sheet) {
                    c.tick();
                    if (row.getLastCellNum() > c.limits.columns) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_COLUMN_LIMIT", "XLSX列数超限");
                    ArrayNode cells = JsonNodeFactory.instance.arrayNode();
                    for (Cell cell : row) {
                        ObjectNode value = cells.addObject().put("address", cell.getAddress().formatAsString())
                                .put("type", cell.getCellType().name());
                        if (cell.getCellType() == CellType.FORMULA) {
                            value.put("formula", cell.getCellFormula()).put("evaluated", false);
                        } else {
                            value.put("display", formatter.formatCellValue(cell));
                            if (cell.getCellType() == CellType.NUMERIC) {
                                value.put("rawNumeric", ((XSSFCell) cell).getRawValue());
                            }
                        }
                    }
                    c.add(cells.toString(), "table_row", loc("xlsx_row").put("sheet", sheet.getSheetName())
                            .put("sheetIndex", i).put("row", row.getRowNum() + 1)
                            .put("hidden", workbook.isSheetHidden(i) || workbook.isSheetVeryHidden(i)), cells.toString());
                }
            }
        }
    }

    private static void preflightZip(Path file, Collector c) throws Exception {
        Set<String> names = new HashSet<>(); long total = 0; boolean primary = false;
        try (ZipFile zip = new ZipFile(file.toFile())) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement(); c.tick(); String name = entry.getName(); String lower = name.toLowerCase(Locale.ROOT);
                if (names.size() >= c.limits.zipEntries || !names.add(name)) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ARCHIVE_INVALID", "压缩条目过多或重名");
                if (name.startsWith("/") || name.contains("\\") || Arrays.asList(name.split("/")).contains("..")) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ARCHIVE_INVALID", "压缩条目路径不合法");
                if (lower.contains("vbaproject") || lower.contains("activex/") || lower.contains("embeddings/") || lower.endsWith(".exe") || lower.endsWith(".dll")) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ACTIVE_CONTENT", "不接受宏、活动组件或可执行嵌入附件");
                if (entry.isDirectory()) continue;
                long count = 0; try (InputStream input = zip.getInputStream(entry)) { byte[] buf = new byte[8192]; int n; while ((n = input.read(buf)) != -1) {
                    c.tick(); count += n; total += n;
                    if (total > c.limits.unpackedBytes || count > Math.max(1L << 20, entry.getCompressedSize() * 100)) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ARCHIVE_LIMIT", "解压字节数或压缩比超限");
                } }
                if (name.equals(c.format.equals("docx") ? "word/document.xml" : "xl/workbook.xml")) primary = true;
                if (lower.endsWith(".xml") || lower.endsWith(".rels")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        SAXParser parser = factory.newSAXParser();
                        parser.parse(in, new DefaultHandler() {
                            @Override public void startElement(String uri, String local, String qualified, Attributes attrs) {
                                c.tick();
                                String mode = attrs.getValue("TargetMode"), type = attrs.getValue("Type");
                                if ("External".equals(mode) && (type == null || !type.endsWith("/hyperlink"))) {
                                    throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_ACTIVE_CONTENT", "外部模板或链接对象不允许自动加载");
                                }
                            }
                        });
                    }
                }
            }
        }
        if (!primary) throw KnowledgeDocumentException.problem("KNOWLEDGE_IMPORT_FORMAT_MISMATCH", "文件内容与声明的Office格式不符");
    }

}
