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
     * Address2 type.
     */
    @FieldBinding(alias = "help_addr")
    public Address2 helpAddress;


    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public String getErrorMsg() {
        return "";
    }
}
