/*
 * Failure kinds a RequestTask load reports to deliverError and onError.
 */
package customer.task;

/**
 * 请求事件类型
 */
public enum ErrorType {
    DATA_NOT_FOUND, CONNECTION_ERROR, DATA_PARSE_ERROR,
}
