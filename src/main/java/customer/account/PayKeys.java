/*
 * Holds payment key material as plain strings (an RSA private key, an RSA public key and an API
 * key), each with a getter and setter; each field stays null until its setter runs.
 */
package customer.account;

import java.io.Serializable;

/**
 * 存储与支付平台接入相关的一些秘钥与私钥等。
 */
public class PayKeys implements Serializable {
    /** 支付宝RSA私钥 */
    private String alipay_rsa_private;
    /** 支付宝RSA公钥 */
    private String alipay_rsa_public;
    /** 微信支付apiKey */
    private String wx_pay_api_key;
    
    public String getAlipay_rsa_private() {
        return alipay_rsa_private;
    }
    
    public void setAlipay_rsa_private(String alipay_rsa_private) {
        this.alipay_rsa_private = alipay_rsa_private;
    }
    
    public String getAlipay_rsa_public() {
        return alipay_rsa_public;
    }
    
    public void setAlipay_rsa_public(String alipay_rsa_public) {
        this.alipay_rsa_public = alipay_rsa_public;
    }
    
    public String getWx_pay_api_key() {
        return wx_pay_api_key;
    }
    
    public void setWx_pay_api_key(String wx_pay_api_key) {
        this.wx_pay_api_key = wx_pay_api_key;
    }
    
}
