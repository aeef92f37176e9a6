/*
 * Fills an object's own declared fields from a DOM Element by reflection, resolving each field's
 * name and parent element as the JSON filler does but also honouring FieldBinding.skip. A field is
 * matched first against an attribute of the resolved element, then against a node found through
 * XmlUtil; simple values go through FieldValueParser, while arrays and other types are built and
 * filled recursively. Any exception silently drops that field and the loop continues.
 */
package customer.autofill;

import com.wn.wnbase.util.XmlUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlAutoFill {
	/**
	* 使用xml节点自动设置field值<p>
	* 设置规则<p>
	* @param obj	需设置内容的对象
	* @param node	从哪个节点开始解析
	* @category 根据字段所处的路径，逐级定位元素节点，再根据字段与元素节点名进行匹配
	* @category 注解alias用于在节点无法与字段对应时，标识两者的关系
	*/
	public static void fillFromXml(Object obj, Element node) {
        Class<?> cls = obj.getClass();
        for (Field field : cls.getDeclaredFields()) {
            try {
                String fieldName = field.getName();
                Element attrNode = null;
                String attrName = null;
                FieldBinding annotation = field.getAnnotation(FieldBinding.class);
                if (annotation != null) {
                    // Skipped fields are left untouched, before any lookup.
                    if(annotation.skip()){
                    	continue;
                    }
                	//从注解中获取别名与路径信息
                    String alias = annotation.alias();
                    String[] paths = annotation.path();
                    attrName = (alias!=null&&alias.length()>0)?alias:fieldName;
                    attrNode = node;
					for (int i = 0; i < paths.length; i++) {
						String path = paths[i];
						Node pathNode = XmlUtil.findChildNode(attrNode, "", path);
						if (pathNode != null) {
							attrNode = (Element) pathNode;
						} else {
							// A missing path step resets the search to the starting element, not
							// the last one found.
							attrNode = node;
							break;
						}
					}
                }else{//无注解则直接从顶层以字段名寻找
                	attrName = fieldName;
                	attrNode = node;
                }

                Node nd = XmlUtil.findNode(attrNode, attrName);
                // An attribute wins over a matching node: with attribute id="5" and a node also
                // named id, the field gets 5.
                if (attrNode.hasAttribute(attrName)) {
                	//内容可自动填充至基本类型或String类型属性
                    FieldValueParser.setFieldFromText(obj, field, attrNode.getAttribute(attrName));
                } else if (nd != null) {
                    Class<?> fieldType = field.getType();
                    // 判断字段是否为数组类型
                    if (fieldType.isArray()) {
                        Class<?> componetType = fieldType.getComponentType();
                        // getElementsByTagName collects every descendant with that name in
                        // document order, not just direct children, and that count sizes the
                        // array.
                        NodeList nodeList = attrNode.getElementsByTagName(attrName);
                        int arraySize = nodeList.getLength();
                        Object arrayInstance = Array.newInstance(componetType, arraySize);
                        for (int i = 0; i < arraySize; i++) {
                            if (FieldValueParser.isSimpleType(componetType)) {
                            	Array.set(arrayInstance, i, FieldValueParser.parseSimpleValue(componetType, XmlUtil.getElementText((Element) nodeList.item(i))));
                            } else {
                                // Each element class needs an accessible no-argument constructor;
                                // one failing element drops the whole array.
                                Object tempObject = componetType.newInstance();
                                fillFromXml(tempObject, (Element) nodeList.item(i));
                                Array.set(arrayInstance, i, tempObject);
                            }
                        }
                        field.setAccessible(true);
                        field.set(obj, arrayInstance); 
                    }else if(FieldValueParser.isSimpleType(fieldType)){
                    	FieldValueParser.setFieldFromText(obj, field, XmlUtil.getNodeText(nd));
                    }else {
                    	Object tempObject = fieldType.newInstance(); 
                    	fillFromXml(tempObject, (Element)nd);
                    	field.setAccessible(true);
                    	field.set(obj, tempObject); 
                    }
                }
            } catch (Exception e) {
                // Unlike the JSON filler, failures here are not logged.
                continue;
            }
        }
    }
}
