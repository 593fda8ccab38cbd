package com.dalsarix.livingstream.knowledge.api.content;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsarix.livingstream.knowledge.api.KnowledgeContractException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.erdtman.jcs.JsonCanonicalizer;

/** JSON解析、规范化和SHA-256。 */
public final class KnowledgeJson {
    private static final ObjectMapper JSON = new ObjectMapper()
        .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private KnowledgeJson() {}

    /** 匹配任一非空白字符（含Unicode空白与BOM）。 */
    private static final Pattern ACTUAL_TEXT = Pattern.compile("[^\\u0009-\\u000d\\u0020\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]");

    public static boolean hasText(String value) {
        return value != null && ACTUAL_TEXT.matcher(value).find();
    }

    public static String trim(String value) {
        Matcher matcher = ACTUAL_TEXT.matcher(value);
        if (!matcher.find()) {
            return "";
        }
        int start = matcher.start();
        int end = matcher.end();
        while (matcher.find()) {
            end = matcher.end();
        }
        return value.substring(start, end);
    }

    public static JsonNode parse(String text) {
        if (text == null || text.length() > 20_000_000) {
            throw invalid("JSON超过容量");
        }
        try {
            JsonParser parser = JSON.getFactory().createParser(text);
            try (parser) {
                int depth = 0;
                int tokens = 0;
                JsonToken token;
                while ((token = parser.nextToken()) != null) {
                    tokens++;
                    if (tokens > 400_000) {
                        throw invalid("JSON节点超过容量");
                    }
                    if (token.isStructStart()) {
                        depth++;
                        if (depth > 32) {
                            throw invalid("JSON嵌套超过32层");
                        }
                    }
                    if (token.isStructEnd()) {
                        depth--;
                    }
                }
                if (tokens == 0) {
                    throw invalid("JSON格式或重复字段不合法");
                }
            }
            return JSON.readTree(text);
        } catch (KnowledgeContractException ex) {
            throw ex;
        } catch (Exception ex) {
            throw invalid("JSON格式或重复字段不合法");
        }
    }

    public static String canonical(JsonNode value) {
        StringBuilder out = new StringBuilder();
        append(value, out, 0);
        return out.toString();
    }

    private static void append(JsonNode node, StringBuilder out, int depth) {
        if (depth > 32) {
            throw invalid("JSON嵌套超过32层");
        }
        if (node == null || node.isNull()) {
            out.append("null");
            return;
        }
        if (node.isObject()) {
            List<String> keys = new ArrayList<>();
            node.fieldNames().forEachRemaining(keys::add);
            keys.sort((left, right) -> {
                Long leftIndex = index(left);
                Long rightIndex = index(right);
                if (leftIndex != null && rightIndex != null) {
                    return leftIndex.compareTo(rightIndex);
                }
                if (leftIndex != null) {
                    return -1;
                }
                if (rightIndex != null) {
                    return 1;
                }
                return left.compareTo(right);
            });
            out.append('{');
            boolean first = true;
            for (String key : keys) {
                if (!first) out.append(',');
                first = false;
                out.append(quoted(key)).append(':');
                append(node.get(key), out, depth + 1);
            }
            out.append('}');
            return;
        }
        if (node.isArray()) {
            out.append('[');
            boolean first = true;
            for (JsonNode child : node) {
                if (!first) out.append(',');
                first = false;
                append(child, out, depth + 1);
            }
            out.append(']');
            return;
        }
        if (node.isTextual()) {
            out.append(quoted(node.asText()));
            return;
        }
        if (node.isBoolean()) {
            out.append(node.asText());
            return;
        }
        if (node.isNumber()) {
            try {
                String wrapped = new JsonCanonicalizer("[" + node.toString() + "]").getEncodedString();
                String number = wrapped.substring(1, wrapped.length() - 1);
                if (new BigDecimal(number).compareTo(node.decimalValue()) != 0) {
                    throw invalid("数值超出跨端无损JSON精度，请使用带单位的字符串表示");
                }
                out.append(number);
            } catch (KnowledgeContractException ex) {
                throw ex;
            } catch (Exception ex) {
                throw invalid("只接受有限JSON数值");
            }
            return;
        }
        throw invalid("不支持的JSON值");
    }

    private static Long index(String key) {
        try {
            long value = Long.parseLong(key);
            return (value >= 0 && value < 4_294_967_295L && Long.toString(value).equals(key)) ? value : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String quoted(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isHighSurrogate(ch)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(++i))) {
                    throw invalid("JSON包含未配对Unicode代理字符");
                }
            } else if (Character.isLowSurrogate(ch)) {
                throw invalid("JSON包含未配对Unicode代理字符");
            }
        }
        try {
            return JSON.writeValueAsString(text);
        } catch (Exception ex) {
            throw invalid("JSON字符串无法编码");
        }
    }

    public static String hash(String text) {
        try {
            StringBuilder value = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                value.append(String.format("%02x", b & 0xff));
            }
            return value.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static ObjectMapper mapper() {
        return JSON.copy();
    }

    private static KnowledgeContractException invalid(String text) {
        return new KnowledgeContractException("KNOWLEDGE_VALIDATION_FAILED", text, "json");
    }
}
