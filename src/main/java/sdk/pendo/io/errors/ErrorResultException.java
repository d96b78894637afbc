/*
 * Checked exception carrying a status position, element container detail and error data alongside
 * a message and cause, each returned unchanged by its getter.
 */
package sdk.pendo.io.errors;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.model.ElementContainer;
import sdk.pendo.io.model.ElementPosition;
import sdk.pendo.io.model.ErrorData;

@Instrumented
public class ErrorResultException extends Exception {
    private ElementPosition status;
    private ElementContainer detail;
    private ErrorData data;

    public ErrorResultException(ElementPosition status, ElementContainer detail, Exception exception, String message,
                                ErrorData data) {
        super(message, exception);
        this.status = status;
        this.detail = detail;
        this.data = data;
    }

    /**
     * The caller chooses C; the cast is unchecked, so a wrong subtype fails with
     * ClassCastException where the result is used.
     */
    public <C extends ErrorData> C getData() {
        return (C) data;
    }

    public ElementContainer getDetail() {
        return detail;
    }

    public ElementPosition getStatus() {
        return status;
    }
}
