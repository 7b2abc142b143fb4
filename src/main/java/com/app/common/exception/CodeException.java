/*
 * Checked exception that carries a numeric code with its message. getMessage puts the code in
 * brackets before the text, and toString adds the stack trace one frame per line.
 */
package com.app.common.exception;

public class CodeException extends Exception {
    private static final long serialVersionUID = -10000000000000L;

    // 系统内部错误
    protected int code = 6003;
    // 内部错误消息
    protected String message = "UnKnown";

    public CodeException() {
    }

    /**
     * The field copy is needed because getMessage is overridden and no longer reads the superclass
     * message.
     */
    public CodeException(String message) {
        super(message);
        this.message = message;
    }

    public CodeException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    public int code() {
        return this.code;
    }

    /**
     * With the no-argument constructor the defaults give "[6003] UnKnown".
     */
    public String getMessage() {
        return "[" + this.code() + "] " + this.message;
    }

    public String toString() {
        StringBuffer msg = new StringBuffer("");
        // getLocalizedMessage defaults to getMessage, so the bracketed text appears twice in the
        // output.
        msg .append(getMessage())
            .append(" : \n    Exception by: { \n        by ")
            .append(getLocalizedMessage())
            .append("\n");

        StackTraceElement[] se = getStackTrace();
        for (int i = 0; i < se.length; i++) {
            msg .append("        at ")
                .append(se[i].toString())
                .append("\n");
        }
        msg.append("    }\n");
        return msg.toString();
    }

}
