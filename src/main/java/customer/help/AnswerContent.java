package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

public class AnswerContent implements DataParser.JsonResult, Serializable, Cloneable {
    @FieldBinding(alias = "content_text")
    public String contentText;

    @FieldBinding(alias = "content_audio")
    public AudioContent[] contentAudios;

    public String[] images;
    /**
     * Answers use the answer_addr key, and HelpContent binds the same HelpAddress type to help_addr.
     */
    @FieldBinding(alias = "answer_addr")
    public HelpAddress helpAddress;
    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
