package customer.imageassist;

/** Why an image failed to load: an alias of Universal Image Loader's FailReason. */
public class FailReason extends com.nostra13.universalimageloader.core.assist.FailReason {
    public FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
