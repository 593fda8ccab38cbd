package com.dalsarix.livingstream.knowledge.document;

/**
 * Unchecked rejection of a document, with an upper-case error code and a user-facing message.
 */
public class KnowledgeDocumentException extends RuntimeException {
    private final String code;

    private KnowledgeDocumentException(String code, String message) {
        super(message);
        this.code = code;
    }

    public static KnowledgeDocumentException problem(String code, String message) {
        return new KnowledgeDocumentException(code, message);
    }

    public String getCode() {
        return code;
    }
}
