/*
 * Checks the JSON helper used for parsing, canonical text and hashing. Parsing is strict about
 * duplicate keys, trailing tokens, blank input and nesting depth. Canonical output reorders keys
 * and rewrites numbers. The text helpers treat several Unicode space characters as blank. Each
 * rejection is checked by the exact message of the thrown contract exception.
 */
package com.dalsarix.livingstream.knowledge.api.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsarix.livingstream.knowledge.api.KnowledgeContractException;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class KnowledgeJsonTest {
    @Test
    void parsesCanonicalizesHashesAndTrims() {
        // Keys come out sorted and 1.0 becomes 1, so the hash is taken over the canonical text
        // rather than the input text.
        String canonical = KnowledgeJson.canonical(KnowledgeJson.parse("{ \"b\": [1.0, \"x\"], \"a\": true }"));
        assertEquals("{\"a\":true,\"b\":[1,\"x\"]}", canonical);
        assertEquals("654427f8ddece654ee0bf1dba626b0dfc326497be50eaef4e31006bdc495703e", KnowledgeJson.hash(canonical));
        // The ideographic space counts as blank but x does not; the BOM, no-break space, line
        // separator, space and tab together still give no text.
        assertTrue(KnowledgeJson.hasText("\u3000x"));
        assertFalse(KnowledgeJson.hasText("\ufeff\u00a0\u2028 \t"));
        // trim strips those same characters from both ends and keeps the inner ASCII space.
        assertEquals("x y", KnowledgeJson.trim("\ufeff\u3000x y\u00a0\n"));
    }

    @Test
    void parseRejectsDuplicateKeysTrailingTokensAndDeepNesting() {
        rejected("JSON格式或重复字段不合法", () -> KnowledgeJson.parse("{\"a\":1,\"a\":2}"));
        rejected("JSON格式或重复字段不合法", () -> KnowledgeJson.parse("{} []"));
        rejected("JSON格式或重复字段不合法", () -> KnowledgeJson.parse(" "));
        // 33 opening brackets is one level past the limit; 32 is accepted, as the next line shows.
        rejected("JSON嵌套超过32层", () -> KnowledgeJson.parse("[".repeat(33) + "]".repeat(33)));
        assertTrue(KnowledgeJson.parse("[".repeat(32) + "]".repeat(32)).isArray());
    }

    @Test
    void canonicalPutsIndexKeysFirstAndWritesShortestNumbers() {
        // Keys that read as array indexes, 2 and 10, come first in numeric order. 01 has a leading
        // zero, so it sorts with the other keys by code unit, where 0 comes before B and B before
        // a.
        assertEquals("{\"2\":0,\"10\":0,\"01\":0,\"B\":0,\"a\":0}",
                KnowledgeJson.canonical(KnowledgeJson.parse("{\"a\":0,\"10\":0,\"B\":0,\"01\":0,\"2\":0}")));
        // 1E2 becomes 100, trailing zeros are dropped, and 1e21 is written with an explicit plus
        // in its exponent.
        assertEquals("[100,0.5,1e+21,-1.5]", KnowledgeJson.canonical(KnowledgeJson.parse("[1E2,0.50,1e21,-1.50]")));
        // A 20-digit integer cannot round-trip through a double, so canonical rejects it rather
        // than rounding it.
        rejected("数值超出跨端无损JSON精度，请使用带单位的字符串表示",
                () -> KnowledgeJson.canonical(KnowledgeJson.parse("[12345678901234567891]")));
        // An unpaired surrogate is rejected as a string value here and, on the next check, as an
        // object key.
        rejected("JSON包含未配对Unicode代理字符",
                () -> KnowledgeJson.canonical(JsonNodeFactory.instance.textNode("a\ud800b")));
        rejected("JSON包含未配对Unicode代理字符",
                () -> KnowledgeJson.canonical(JsonNodeFactory.instance.objectNode().put("\udc00", 1)));
    }

    /**
     * Compares only the message text, so changing the wording of a rejection breaks these tests.
     */
    private static void rejected(String message, Executable call) {
        assertEquals(message, assertThrows(KnowledgeContractException.class, call).getMessage());
    }
}
