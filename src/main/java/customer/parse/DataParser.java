/*
 * Turns a raw response string into a caller-supplied result object, choosing the method by which
 * marker interface the object implements. A StringResult parses the text itself. A JsonResult or
 * XmlResult is filled from a parsed JSON object or DOM root element.
 */
package customer.parse;

import com.wn.wnbase.util.StringUtils;

import org.json.JSONObject;
import org.w3c.dom.Document;

import customer.autofill.JsonAutoFill;
import customer.autofill.XmlAutoFill;
import customer.exception.AppDataException;
import customer.exception.AppException;

public class DataParser {

    public static <T extends ParseResult> T parseData(String data, T result) throws AppException, AppDataException {
        T parsedResult;
        // Data that StringUtils.isEmpty rejects ends in AppException. So does a null result, since
        // no instanceof check matches and dispatchParse returns null.
        if (!StringUtils.isEmpty(data) && ((parsedResult = dispatchParse(data, result)) != null)) return parsedResult;
        throw new AppException("There are no data available.");
    }

    private static <T extends ParseResult> T dispatchParse(String data, T result) throws AppException, AppDataException {
        Document document;
        JSONObject json;
        // StringResult is checked first, so an object implementing several markers is parsed as
        // text. An object implementing none is returned unchanged.
        if (result instanceof StringResult) ((StringResult) result).parse(data);
        else if (result instanceof JsonResult) {
            json = JsonUtils.toJsonObject(data);
            JsonAutoFill.fillFromJson(result, json);
        } else if (result instanceof XmlResult) {
            document = XmlUtils.toDocument(data);
            XmlAutoFill.fillFromXml(result, document.getDocumentElement());
        }
        return result;
    }

	/**
	 * 解析接口标记
	 */
	public interface ParseResult {
		boolean isSuccess();

		String getErrorMsg();
	}

    public interface JsonResult extends ParseResult { }
    public interface XmlResult extends ParseResult { }

    public interface StringResult extends ParseResult {
        void parse(String data) throws AppException, AppDataException;
    }

    /** The name the moments responses use for a StringResult. */
    public interface Result extends StringResult { }
}
