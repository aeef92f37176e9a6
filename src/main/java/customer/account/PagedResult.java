/*
 * Describes one page of a server list (total count, items returned, whether more remain, and a max
 * ID) and offers two ways to copy it. clone copies the fields through Object.clone, and deepClone
 * round-trips the object through Java serialization in memory.
 */
package customer.account;

import customer.autofill.FieldBinding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PagedResult implements Serializable, Cloneable {
    private static final long serialVersionUID = 3886309696308857194L;
    /** 返回结果的总数目 */
    @FieldBinding(alias = "count")
    private int total;
    /** 服务器返回的信息条数 */
    private int returned;
    /** 服务器是否还有命令中没读出的条目 */
    @FieldBinding(alias = "has_next")
    private boolean hasNext;
    /** The Max_ID. */
    private int max_id;
    
    public int getTotal() {
        return total;
    }
    
    public void setTotal(int total) {
        this.total = total;
    }
    
    public int getReturned() {
        return returned;
    }
    
    public void setReturned(int returned) {
        this.returned = returned;
    }
    
    public boolean isHasNext() {
        return hasNext;
    }
    
    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
    
    public int getMax_id() {
        return max_id;
    }
    
    public void setMax_id(int max_id) {
        this.max_id = max_id;
    }
    
    @Override
    public PagedResult clone() {
        PagedResult o = null;
        try {
            // Every field is a primitive, so this shallow copy shares nothing with the original;
            // the catch never runs because the class implements Cloneable.
            o = (PagedResult) super.clone();
        } catch (CloneNotSupportedException e) {
            
        }
        return o;
    }
    
    public PagedResult deepClone() {
        PagedResult o = null;
        try {
            // Write the object out to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            // Any object-typed field added here must be Serializable, or writeObject throws and
            // deepClone returns null.
            out.writeObject(this);
            
            // Make an input stream from the byte array and read
            // a copy of the object back in.
            ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream in = new ObjectInputStream(bin);
            o = (PagedResult) in.readObject();
        } catch (IOException e) {
            
        } catch (ClassNotFoundException cnfe) {
            
        }
        
        // Returns null when serialization or class lookup failed, so callers must check the result
        // before use.
        return o;
    }
}
