package customer.help;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

import java.io.Serializable;

public class HelpContent implements DataParser.JsonResult, Serializable, Cloneable{
    @FieldBinding(alias = "content_text")
    public String contentText;

    @FieldBinding(alias = "content_audio")
    public AudioContent[] contentAudios;

    public String[] images;

    /**
     * Helps bind their address to help_addr, and AnswerContent uses answer_addr with the same
     * HelpAddress type.
     */
    @FieldBinding(alias = "help_addr")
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
