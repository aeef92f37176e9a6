package customer.bu;

/** Why an image failed to load: an alias of Universal Image Loader's FailReason. */
public class b extends com.nostra13.universalimageloader.core.assist.FailReason {
    public b(com.nostra13.universalimageloader.core.assist.FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
