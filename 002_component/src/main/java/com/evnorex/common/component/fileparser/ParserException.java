/*
 * Checked exception, carrying only a message, for a row that cannot be parsed.
 */
package com.evnorex.common.component.fileparser;

/**
 * 行解析异常
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

}
