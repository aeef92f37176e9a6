package customer.db;

/**
 * The non-zero values are distinct bits, so they can be OR-ed into a flags mask.
 */
public interface ModeConstants
{

    Integer DEFAULT = 0;
    Integer FORM = 1;
    Integer LINK = 2;
    Integer TEXT_KEY = 4;
    /** Modes a transaction starts with: the card form first, the login second. */
    Integer PRIMARY_MODE = FORM;
    Integer SECONDARY_MODE = LINK;
}
