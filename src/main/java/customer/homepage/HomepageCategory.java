/*
 * Serializable bean for one homepage category: a name, a tag, images, an H5 link and the
 * is_suppert_h5 value kept as a string. It has no logic or validation, and every field starts
 * null.
 */
package customer.homepage;

import java.io.Serializable;

public class HomepageCategory implements Serializable {
    private String[] category_images;
    private String category_name;
    private String category_tag;
    private String category_h5_link;
    private String is_suppert_h5;

    public String getCategory_h5_link() {
        return category_h5_link;
    }

    public void setCategory_h5_link(String category_h5_link) {
        this.category_h5_link = category_h5_link;
    }

    public String getIs_suppert_h5() {
        return is_suppert_h5;
    }

    public void setIs_suppert_h5(String is_suppert_h5) {
        this.is_suppert_h5 = is_suppert_h5;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCategory_tag() {
        return category_tag;
    }

    public void setCategory_tag(String category_tag) {
        this.category_tag = category_tag;
    }

    /**
     * Returns the stored array itself, not a copy, so changing its elements changes this object.
     */
    public String[] getCategory_images() {
        return category_images;
    }

    public void setCategory_images(String[] category_images) {
        this.category_images = category_images;
    }
}
