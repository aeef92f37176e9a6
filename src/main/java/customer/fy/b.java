package customer.fy;

/** Shows images as circles: the project's {@link customer.applicant.view.CircleBitmapDisplayer} under its short name. */
public class b extends customer.applicant.view.CircleBitmapDisplayer {
    public b() {
        super();
    }
}
