/*
 * Wraps StringCipher.transform with a key that the constructor derives as the Base64 encoding of a
 * fixed literal, so the key is ready only after construction. encrypt returns the transform output
 * unchanged; decrypt transforms, then Base64-decodes the result into text.
 */
package customer.secure;

import customer.crypto.Base64Codec;
import customer.crypto.StringCipher;
import customer.crypto.TextUtils2;

public class SecureStore {
   private String key = "XwYp8WL8bm6S4wu6yEYmLGy4RRRdJDIhxCBdk3CiNZTwGoj1bScVZEeVp9vBiiIsgwDtqZHP8QLoFM6o6MRYjW8QqyrZBI654mqoUk5SOLDyzordzOU5QhYguEJh54q3K1KqMEXpdEQJJjs1Urqjm2s4jgPfCZ4hMuIjAMRrEQluA7FeoqWMJOwghcLcPVleQ8PLzAcaKidybmwhvNAxIyKRpbZlcDjNCcUvsJYvyzEA9VUIaHkIAJ62lpA3EE3H";

   public SecureStore() {
      // the working key is the Base64 form of the literal above
      this.key = Base64Codec.encode(this.key.getBytes(), 0);
   }

   public String encrypt(String input) {
      String result = StringCipher.transform(this.key, input);
      return result;
   }

   public String decrypt(String input) {
      String transformed = StringCipher.transform(this.key, input);
      // Returns null when the transformed text is empty or not valid Base64; decoding uses the
      // platform default charset via new String(byte[]).
      String result = null;
      if(!TextUtils2.isEmpty(transformed)) {
         try {
            byte[] decoded = Base64Codec.decode(transformed, 0);
            String text = new String(decoded);
            result = text;
         } catch (IllegalArgumentException e) {
            // not valid Base64; the result stays null
         }
      }

      return result;
   }
}
