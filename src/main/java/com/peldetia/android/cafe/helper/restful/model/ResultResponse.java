/*
 * Generic holder for the outcome of an API call: it pairs the raw connection data with the
 * converted result object of type T and a status code for the conversion step. All three values
 * are set independently through plain setters, so the class itself enforces no consistency between
 * them.
 */
package com.peldetia.android.cafe.helper.restful.model;

/**
 * API Call結果的類別，由結果產生
 */
public class ResultResponse<T> {
    private ConnectionResponse connectionResponse; // 連線資料
    private T contentObject;  // 結果
    private int processStatusCode; // 轉換接收結果的狀態碼

    public ConnectionResponse getConnectionResponse() {
        return connectionResponse;
    }

    public void setConnectionResponse(ConnectionResponse connectionResponse) {
        this.connectionResponse = connectionResponse;
    }

    public T getContentObject() {
        return contentObject;
    }

    public void setContentObject(T contentObject) {
        this.contentObject = contentObject;
    }

    public int getProcessStatusCode() {
        return this.processStatusCode;
    }

    public void setProcessStatusCode(int processStatusCode) {
        this.processStatusCode = processStatusCode;
    }
}
