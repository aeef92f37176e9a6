/*
 * Wraps a single product-details reply. The ProductInfo is bound under the alias "product", and
 * success is judged only from the status code, ignoring case.
 */
package customer.catalog;

import java.io.Serializable;

import customer.autofill.FieldBinding;
import customer.parse.DataParser;

public class ProductDetailsResponse implements DataParser.JsonResult, Serializable{

		private String code;
		private String error_message;
		
	    @FieldBinding(alias = "product")
	    private ProductInfo productDetailsInfo;
		@Override
		public boolean isSuccess() {
			// A null code counts as failure, so an empty reply is never treated as successful.
			return (code != null) && (code.equalsIgnoreCase("success"));
		}

		@Override
		public String getErrorMsg() {
			return error_message;
		}


		public ProductInfo getProductDetailsInfo() {
			return productDetailsInfo;
		}

		public void setProductDetailsInfo(ProductInfo productDetailsInfo) {
			this.productDetailsInfo = productDetailsInfo;
		}
		

}
