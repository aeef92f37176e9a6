/*
 * Holds the details of one trade: mostly string fields, two int flags and a DeliveryInfo address,
 * each behind a getter and setter. The two copy methods differ in depth. clone shares the
 * DeliveryInfo object with the original, while deepClone copies it through Java serialization and
 * returns null when that copy fails.
 */
package customer.order2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import customer.model.DeliveryInfo;

public class TradeDetail implements Serializable,Cloneable {
	//订单编号
	private String trade_no;
	//业务编号
	private String trade_biz_no;
	//名称
	private String trade_comm_name;
	//描述	
	private String trade_comm_desc;
	//下单日期
	private String trade_purchase_date;
	//商户地址
	private String trade_entity_address;
	//商家电话
	private String trade_entity_cellphone;
	//商家名称
	private String trade_entity_name;
	//单价
	private String trade_price;
	
	/*服务时间*/
	/*开始时间*/
	private String trade_service_start_time;
	/*结束时间*/
	private String trade_service_end_time;
	/*是否上门*/
	private int trade_is_home_service;
	/*服务时间格式标志*/
	private int trade_service_time_flag;
	/*收货地址*/
	private DeliveryInfo trade_delivery_addr;
	
	public String getTrade_no() {
		return trade_no;
	}
	public void setTrade_no(String trade_no) {
		this.trade_no = trade_no;
	}
	public String getTrade_biz_no() {
		return trade_biz_no;
	}
	public void setTrade_biz_no(String trade_biz_no) {
		this.trade_biz_no = trade_biz_no;
	}
	public String getTrade_comm_name() {
		return trade_comm_name;
	}
	public void setTrade_comm_name(String trade_comm_name) {
		this.trade_comm_name = trade_comm_name;
	}
	public String getTrade_comm_desc() {
		return trade_comm_desc;
	}
	public void setTrade_comm_desc(String trade_comm_desc) {
		this.trade_comm_desc = trade_comm_desc;
	}
	public String getTrade_purchase_date() {
		return trade_purchase_date;
	}
	public void setTrade_purchase_date(String trade_purchase_date) {
		this.trade_purchase_date = trade_purchase_date;
	}
	public String getTrade_entity_address() {
		return trade_entity_address;
	}
	public void setTrade_entity_address(String trade_entity_address) {
		this.trade_entity_address = trade_entity_address;
	}
	public String getTrade_entity_cellphone() {
		return trade_entity_cellphone;
	}
	public void setTrade_entity_cellphone(String trade_entity_cellphone) {
		this.trade_entity_cellphone = trade_entity_cellphone;
	}
	public String getTrade_price() {
		return trade_price;
	}
	public void setTrade_price(String trade_price) {
		this.trade_price = trade_price;
	}	
	public String getTrade_entity_name() {
		return trade_entity_name;
	}
	public void setTrade_entity_name(String trade_entity_name) {
		this.trade_entity_name = trade_entity_name;
	}
	
	public String getTrade_service_start_time() {
		return trade_service_start_time;
	}
	public void setTrade_service_start_time(String trade_service_start_time) {
		this.trade_service_start_time = trade_service_start_time;
	}
	public String getTrade_service_end_time() {
		return trade_service_end_time;
	}
	public void setTrade_service_end_time(String trade_service_end_time) {
		this.trade_service_end_time = trade_service_end_time;
	}
	/**
	 * The int flags are returned as stored and default to 0; no range is checked here.
	 */
	public int getTrade_is_home_service() {
		return trade_is_home_service;
	}
	public void setTrade_is_home_service(int trade_is_home_service) {
		this.trade_is_home_service = trade_is_home_service;
	}
	public int getTrade_service_time_flag() {
		return trade_service_time_flag;
	}
	public void setTrade_service_time_flag(int trade_service_time_flag) {
		this.trade_service_time_flag = trade_service_time_flag;
	}
	/**
	 * Returns the stored DeliveryInfo itself, so changes made through it show in this detail and
	 * in any shallow clone.
	 */
	public DeliveryInfo getTrade_delivery_addr() {
		return trade_delivery_addr;
	}
	public void setTrade_delivery_addr(DeliveryInfo trade_delivery_addr) {
		this.trade_delivery_addr = trade_delivery_addr;
	}
	
	@Override
	public TradeDetail clone() {
		// Object.clone copies each field by reference. Strings cannot be changed, but
		// trade_delivery_addr ends up shared between the original and the copy.
		TradeDetail o = null;
		try {
			o = (TradeDetail) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		
		// The class implements Cloneable, so super.clone does not throw here and o is a copy
		// rather than null.
		return o;
	}
	
	public TradeDetail deepClone() {
		// Every field's type, DeliveryInfo included, must be Serializable. Otherwise writeObject
		// throws NotSerializableException, the catch swallows it and the method returns null, so
		// callers must check for null.
		TradeDetail o = null;
		try {
			// 将对象写入流中
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bao);
			oos.writeObject(this);
			// 将对象从流中取出
			ByteArrayInputStream bis = new ByteArrayInputStream(bao.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);
			// The read builds new objects for every field, so later edits to the copy's
			// DeliveryInfo leave the original untouched.
			o = (TradeDetail) ois.readObject();
			return o;
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
		
		// Reached only after an exception, when o is still null.
		return o;
	}
		
}
