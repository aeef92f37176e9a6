/*
 * Holds one business entity's text fields, country and images, with shallow and
 * serialization-based deep copies. Image objects arrive in the entityImages array and are moved
 * into entityImageList on the first getEntityImageList call. The array is then nulled so repeat
 * calls do not duplicate entries. isSuccess and getErrorMsg always report success with an empty
 * message.
 */
package customer.catalog;

import customer.autofill.FieldBinding;
import customer.parse.DataParser.JsonResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Entity implements JsonResult, Serializable, Cloneable {
    /**
     * Public, so direct reads and writes bypass the merge-and-clear step in getEntityImageList.
     */
    @FieldBinding(alias = "entity_images")
    public EntityImage[] entityImages;
    /**
     * Starts as an empty list, so a non-null pending array is merged on the first
     * getEntityImageList call.
     */
    public ArrayList<EntityImage> entityImageList = new ArrayList<EntityImage>();
    public String entity_id, entity_account_id, entity_name, entity_desc, entity_address,
            entity_cellphone, entity_distance, entity_avg_stars;
    public String entity_twice_flag;
    private String entity_country;

    public String getEntity_country() {
        return entity_country;
    }

    public void setEntity_country(String entity_country) {
        this.entity_country = entity_country;
    }

    /**
     * Replaces the pending array without touching entityImageList. With list [x] and a new array
     * [y], the next getEntityImageList returns [x, y].
     */
    public void setEntityImages(EntityImage[] entityImages) {
        this.entityImages = entityImages;
    }

    /**
     * Adds every array element to the list in order and returns true. With a null list or array it
     * does nothing and returns false.
     */
    private boolean parseImageUrls(ArrayList<EntityImage> image_urls, EntityImage[] images){
        boolean success = false;
        if(image_urls != null && images != null) {
            Collections.addAll(image_urls, images);
            success = true;
        }
        return success;
    }

    public ArrayList<EntityImage> getEntityImageList() {
        // With entityImages [p, q] and an empty list, the call returns [p, q] and nulls the array;
        // calling again returns the same two items.
        if(parseImageUrls(entityImageList, entityImages)) {
            entityImages = null;
        }
        return entityImageList;
    }

    /**
     * Clearing the array stops an older pending array from being appended onto the replacement
     * list. If the new list is null, later merges are skipped and the getter returns null.
     */
    public void setEntityImageList(ArrayList<EntityImage> entityImageList) {
        entityImages = null;
        this.entityImageList = entityImageList;
    }

    public String getEntity_account_id() {
        return entity_account_id;
    }

    public void setEntity_account_id(String entity_account_id) {
        this.entity_account_id = entity_account_id;
    }

    public String getEntity_twice_flag() {
        return entity_twice_flag;
    }

    public void setEntity_twice_flag(String entity_twice_flag) {
        this.entity_twice_flag = entity_twice_flag;
    }

    public String getEntity_id() {
        return entity_id;
    }

    public void setEntity_id(String entity_id) {
        this.entity_id = entity_id;
    }

    public String getEntity_name() {
        return entity_name;
    }

    public void setEntity_name(String entity_name) {
        this.entity_name = entity_name;
    }

    public String getEntity_desc() {
        return entity_desc;
    }

    public void setEntity_desc(String entity_desc) {
        this.entity_desc = entity_desc;
    }

    public String getEntity_address() {
        return entity_address;
    }

    public void setEntity_address(String entity_address) {
        this.entity_address = entity_address;
    }

    public String getEntity_cellphone() {
        return entity_cellphone;
    }

    public void setEntity_cellphone(String entity_cellphone) {
        this.entity_cellphone = entity_cellphone;
    }

    public String getEntity_distance() {
        return entity_distance;
    }

    public void setEntity_distance(String entity_distance) {
        this.entity_distance = entity_distance;
    }

    public String getEntity_avg_stars() {
        return entity_avg_stars;
    }

    public void setEntity_avg_stars(String entity_avg_stars) {
        this.entity_avg_stars = entity_avg_stars;
    }

    /**
     * Shallow copy. Both copies share entityImageList. The array is merged into the list before
     * copying, so it is not appended twice to the shared list.
     */
    @Override
    public Entity clone() {
        Entity entity = null;
        getEntityImageList();
        try {
            entity = (Entity) super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen, this class is Cloneable
        }
        return entity;
    }

    /**
     * Serializes this object and reads it back, so the copy gets its own list and its own
     * EntityImage objects. Because parseError in EntityImage is transient, every copied image
     * reports success. Returns null if writing or reading throws.
     */
    public Entity deepClone() {
        Entity entity = null;
        try {
            //将对象写入到流中
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(this);
            //将对象从流中读取出来
            ByteArrayInputStream bis = new ByteArrayInputStream(bao.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            entity = (Entity) ois.readObject();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return entity;
    }

    /**
     * Fixed answer: an Entity never reports failure, and getErrorMsg returns an empty string.
     */
    @Override public boolean isSuccess() {
        return true;
    }

    @Override public String getErrorMsg() {
        return "";
    }
}
