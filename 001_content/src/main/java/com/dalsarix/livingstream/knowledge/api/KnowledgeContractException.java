package com.dalsarix.livingstream.knowledge.api;

/**
 * Unchecked rejection of a value that breaks the knowledge contract. The message is the
 * user-facing text it was given; the code and field name the rule and the input.
 */
public class KnowledgeContractException extends RuntimeException {
    public KnowledgeContractException(String code, String message, String field) {
        super(message);
    }
}
