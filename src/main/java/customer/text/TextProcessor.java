package customer.text;

public interface TextProcessor {
    
    /**
     * Process the given text.
     * 
     * @param text
     *            Original text
     * @return The processed text.
     */
    String process(String text);
}
