/*
 * Entry point of a separate parsing process. Either flag alone prints a capability JSON to
 * standard output and returns. Otherwise, four arguments select parse mode and seven arguments led
 * by the raster flag select raster mode. Both modes read limits from a config file, start a
 * deadline that halts the process, run the parser or rasterizer, and write one result JSON to a
 * new file. The process exits 0 when the result file is written, even if it reports ok as false.
 * It exits 2 on bad arguments, unexpected throwables or a failed write.
 */
package com.dalsarix.livingstream.knowledge.document;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalsarix.livingstream.knowledge.api.content.KnowledgeJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * 独立解析子进程入口。结果以 JSON 文件写出，失败时以非零退出码结束。
 */
public final class KnowledgeDocumentWorker {
    private KnowledgeDocumentWorker() {
    }

    public static void main(String[] args) {
        if (args.length == 1 && "--capabilities".equals(args[0])) {
            // Reports fixed protocol and parser facts plus the current JVM's maximum heap, version
            // and vendor.
            ObjectNode capabilities = KnowledgeJson.mapper().createObjectNode()
                    .put("protocolVersion", 1)
                    .put("parserVersion", KnowledgeDocumentParser.VERSION)
                    .put("requiresDatabase", false)
                    .put("servesHttp", false)
                    .put("ocrAvailable", false)
                    .put("maxHeapBytes", Runtime.getRuntime().maxMemory())
                    .put("javaVersion", System.getProperty("java.runtime.version"))
                    .put("javaVendor", System.getProperty("java.vendor"));
            capabilities.set("formats", KnowledgeJson.mapper().valueToTree(KnowledgeDocumentParser.FORMATS));
            System.out.println(capabilities);
            return;
        }
        if (args.length == 1 && "--raster-capabilities".equals(args[0])) {
            System.out.println(KnowledgeJson.mapper().createObjectNode()
                    .put("protocolVersion", 1)
                    .put("parserVersion", KnowledgeDocumentParser.VERSION)
                    .put("rasterVersion", KnowledgeDocumentRasterizer.VERSION)
                    .put("maxTargets", KnowledgeDocumentRasterizer.MAX_TARGETS)
                    .put("maxSide", KnowledgeDocumentRasterizer.MAX_SIDE)
                    .put("maxPngBytes", KnowledgeDocumentRasterizer.MAX_PNG_BYTES)
                    .put("ocrPerformed", false));
            return;
        }
        // Raster positions: 1 input, 2 passed through, 3 request JSON, 4 rasterizer path, 5 result
        // file, 6 config. Parse positions: 0 input, 1 passed through, 2 result file, 3 config. A
        // seven-argument call without the flag is rejected.
        boolean raster = args.length == 7 && "--raster".equals(args[0]);
        if (!raster && args.length != 4) {
            System.err.println("KNOWLEDGE_IMPORT_WORKER_ARGUMENTS");
            System.exit(2);
            return;
        }
        int exit = 0;
        ObjectNode result = KnowledgeJson.mapper().createObjectNode()
                .put("javaVersion", System.getProperty("java.runtime.version"))
                .put("javaVendor", System.getProperty("java.vendor"));
        try {
            // Missing config fields read as 0 through path and asInt or asLong, so an absent limit
            // becomes zero rather than an error.
            JsonNode config = KnowledgeJson.parse(new String(Files.readAllBytes(Paths.get(args[raster ? 6 : 3])), StandardCharsets.UTF_8));
            KnowledgeDocumentParser.Limits limits = new KnowledgeDocumentParser.Limits(
                    config.path("chars").asInt(),
                    config.path("blocks").asInt(),
                    config.path("pages").asInt(),
                    config.path("columns").asInt(),
                    config.path("zipEntries").asInt(),
                    config.path("bytes").asLong(),
                    config.path("unpackedBytes").asLong(),
                    config.path("budgetMs").asLong());
            // Waits the budget plus five seconds, then halts with code 124 without running
            // shutdown hooks or writing a result. For example, a budget of 30000 ms halts at 35 s.
            Thread deadline = new Thread(() -> {
                try {
                    Thread.sleep(limits.budgetMs + 5000L);
                    Runtime.getRuntime().halt(124);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, "document-worker-deadline");
            // As a daemon, it does not keep the JVM alive once main finishes.
            deadline.setDaemon(true);
            deadline.start();
            if (raster) {
                JsonNode request = KnowledgeJson.parse(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
                ObjectNode rendered = new KnowledgeDocumentRasterizer().render(
                        Paths.get(args[1]), args[2], request, Paths.get(args[4]), limits);
                result.put("ok", true);
                result.set("result", rendered);
            } else {
                KnowledgeDocumentParser.Parsed parsed = new KnowledgeDocumentParser().parse(Paths.get(args[0]), args[1], limits);
                result.put("ok", true).put("format", parsed.format).put("content", parsed.content).put("contentHash", parsed.contentHash);
                result.set("manifest", parsed.manifest);
            }
        } catch (KnowledgeDocumentException e) {
            // Known failures still exit 0, because the result file carries ok as false with the
            // code and message.
            result.put("ok", false).put("code", e.getCode()).put("message", e.getMessage());
        } catch (Throwable e) {
            // Catches errors such as running out of memory, but reports only the throwable's
            // simple class name.
            result.put("ok", false).put("code", "KNOWLEDGE_IMPORT_WORKER_FAILED").put("message", "解析子进程失败：" + e.getClass().getSimpleName());
            exit = 2;
        }
        try {
            // CREATE_NEW fails if the file already exists, which leads to exit code 2.
            Files.write(Paths.get(args[raster ? 5 : 2]), result.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
        } catch (Exception e) {
            System.err.println("KNOWLEDGE_IMPORT_WORKER_RESULT_FAILED");
            exit = 2;
        }
        // Exiting explicitly also ends the still-sleeping deadline thread.
        System.exit(exit);
    }
}
