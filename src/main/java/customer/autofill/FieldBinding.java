/*
 * Runtime-visible field annotation that the reflective fillers read to rename a field's source
 * key, locate its parent node, or skip it.
 */
package customer.autofill;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * field数据绑定注解<p>
 * 对应属性的数据绑定关系
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldBinding {
	boolean skip() default false;//是否跳过
	String alias() default "";//别名：对应XML节点中的属性节点名
	String[] path() default {};//字段所处的路径，从根节点下一级，从上至下，依次逐级定位根节点
}
