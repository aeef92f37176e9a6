/*
 * Contract for stepping one unit forward or backward through content.
 */
package customer.cw;

/**
 * 备注：这里的Scrollable与android提供的ScrollView无关，是自定义的接口。
 */
public interface Scrollable {
	void scrollNext();
	
	void scrollPrevious();
}
