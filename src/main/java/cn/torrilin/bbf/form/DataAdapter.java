/*
 * Converts plain values built from integers, doubles, strings, lists and string-keyed maps to and
 * from a compact XML form using n, s, a and m elements, and to a text form. Each static entry
 * point creates a DataAdapterImpl. That dispatcher tries its four type-specific adapters in order
 * and uses the first one that does not throw its unsupported exception. Container adapters pass
 * each element back to the dispatcher, so nesting to any depth goes through the same chain.
 * Unsorted maps are printed in key order in the text form, so equal content gives the same text.
 */
package cn.torrilin.bbf.form;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jdom.Element;

public abstract  class DataAdapter {
	
	/**
	 * When called on a type adapter, the adapter argument is the dispatcher to use for nested
	 * values. When called on the dispatcher, it is an optional fallback tried after every built-in
	 * adapter refuses.
	 */
	protected abstract Element toXML(Object obj, DataAdapter adapter);
	protected abstract Object fromXML(Element elt, DataAdapter adapter);
	protected abstract void toString(Object obj, StringBuffer str, DataAdapter adapter);
	
	public static final Element toXML(Object obj){
		return new DataAdapterImpl().toXML(obj, null);
	}
	
	public static final void toString(Object obj, StringBuffer str){
		new DataAdapterImpl().toString(obj, str, null);
	}
	
	public static final Object fromXML(Element elt){
		return new DataAdapterImpl().fromXML(elt, null);
	}
	
	private static class NumberAdapter extends DataAdapter{
		private final DecimalFormat DOUBLE_FORMAT = new DecimalFormat("#.########");
		public static final String NODE_NUMBER = "n";
		
		@Override
		public void toString(Object obj, StringBuffer str,
				DataAdapter adapter) {
			if (obj instanceof Double){
				double d = (Double)obj;
				// Whole doubles are handled as integers: 3.0 prints as 3, while 2.5 stays 2.5. A
				// double such as 1e10 exceeds the int range, fails this test and prints as 1.0E10.
				if (d != (int)d){
					str.append(obj.toString());
					return ;
				}
				obj = (int)d;
			}
			if (obj instanceof Integer){
				str.append(obj.toString());
				return ;
			}
			// Throwing UnsupportedException tells the dispatcher to try the next adapter.
			throw new UnsupportedException(obj);
		}

		@Override
		public Element toXML(Object obj, DataAdapter adapter) {
			
			if (obj instanceof Double){
				double d = (Double)obj;
				if (d != (int)d){
					Element elt = new Element(NODE_NUMBER);
					elt.setText(obj.toString());
					return elt;
				}
				obj = (int)d;
			}
			if (obj instanceof Integer){
				Element elt = new Element(NODE_NUMBER);
				elt.setText(obj.toString());
				return elt;
			}
			throw new UnsupportedException(obj);
		}

		@Override
		protected Object fromXML(Element elt, DataAdapter adapter) {
			String tag = elt.getName();
			if (NODE_NUMBER.equals(tag)){
				String text = elt.getText();
				try{
					// Text without a dot becomes an Integer, so "42" gives 42. Text with a dot is
					// parsed by DOUBLE_FORMAT, so "2.5" gives the Double 2.5.
					if (text.indexOf('.') < 0)
						return Integer.parseInt(text);
					else
						return DOUBLE_FORMAT.parse(text).doubleValue();
				} catch (ParseException e) {
					// Text containing a dot that DOUBLE_FORMAT cannot parse fails here as an
					// unchecked exception.
					throw new RuntimeException("不合理的浮点节点。", e);
				}
			}
			// A different tag passes control to the next adapter.
			throw new UnsupportedTagException(tag);
		}
	}
	
	private static class StringAdapter extends DataAdapter{
		public static final String NODE_STRING = "s";

		@Override
		public void toString(Object obj, StringBuffer str,
				DataAdapter adapter) {
			if (!(obj instanceof String))
				throw new UnsupportedException(obj);
			// Appended as is, with no quoting or escaping.
			str.append(obj);
		}

		@Override
		public Element toXML(Object obj, DataAdapter adapter) {
			
			if (obj instanceof String){
				Element elt = new Element(NODE_STRING);
				elt.setText((String)obj);
				return elt;
			}
			throw new UnsupportedException(obj);
		}

		@Override
		protected Object fromXML(Element elt, DataAdapter adapter) {
			String tag = elt.getName();
			if (NODE_STRING.equals(tag)){
				return elt.getText();
			}
			throw new UnsupportedTagException(tag);
		}
	}
	
	private static class ArrayAdapter extends DataAdapter{
		
		public static final String NODE_ARRAY = "a";

		@Override
		public Element toXML(Object obj, DataAdapter adapter) {
			if (!(obj instanceof List<?>))
				throw new UnsupportedException(obj);
			Element elt = new Element(NODE_ARRAY);
			for(Object e: (List<?>)obj)
				elt.addContent(adapter.toXML(e, null));
			return elt;
		}

		@Override
		protected void toString(Object obj, StringBuffer str, DataAdapter adapter) {
			if (!(obj instanceof List<?>))
				throw new UnsupportedException(obj);
			str.append("[");
			for(Object e: (List<?>)obj){
				adapter.toString(e, str, null);
				str.append(",");
			}
			// Drops the trailing comma, so the text reads [1,2] rather than [1,2,]; an empty list
			// stays [].
			if (!((List<?>)obj).isEmpty())
				str.delete(str.length() -1, str.length());
			str.append("]");
		}

		@Override
		protected Object fromXML(Element elt, DataAdapter adapter) {
			String tag = elt.getName();
			if (NODE_ARRAY.equals(tag)){
				List<Object> list = new ArrayList<Object>();
				for(Object child: elt.getChildren()){
					// Text and other non-element children, such as whitespace, are skipped.
					if (!(child instanceof Element))
						continue;
					list.add(adapter.fromXML((Element)child, null));
				}
				return list;
			}
			throw new UnsupportedTagException(tag);
		}
		
	}
	
	private static class MapAdapter extends DataAdapter{
		
		public static final String NODE_MAP = "m";
		public static final String ATTR_KEY = "k";

		@Override
		public Element toXML(Object obj, DataAdapter adapter) {
			
			if (!(obj instanceof Map<?, ?>))
				throw new UnsupportedException(obj);
			Element elt = new Element(NODE_MAP);
			for(Map.Entry<String, Object> entry: ((Map<String, Object>)obj).entrySet()){
				// Each value becomes one child element with its key in attribute k, so the key
				// travels with the value.
				Element child = adapter.toXML(entry.getValue(), null);
				child.setAttribute(ATTR_KEY, entry.getKey());
				elt.addContent(child);
			}
			return elt;
		}

		@Override
		protected void toString(Object obj, StringBuffer str, DataAdapter adapter) {
			if (!(obj instanceof Map<?, ?>))
				throw new UnsupportedException(obj);
			Map<String, Object> map = (Map<String, Object>)obj;
			// Copies into a TreeMap unless the map is already sorted. For example, a map holding
			// b=1 and a=2 prints {a:2,b:1}.
			if (!(map instanceof SortedMap<?, ?>))
				map = new TreeMap<String, Object>(map);
			str.append("{");
			for(Map.Entry<String, Object> entry: map.entrySet()){
				str.append(entry.getKey());
				str.append(":");
				adapter.toString(entry.getValue(), str, null);
				str.append(",");
			}
			if (!map.isEmpty())
				str.delete(str.length() -1, str.length());
			str.append("}");
		}

		@Override
		protected Object fromXML(Element elt, DataAdapter adapter) {
			String tag = elt.getName();
			if (NODE_MAP.equals(tag)){
				// The result is a TreeMap, so a later child with the same key replaces the earlier
				// one.
				Map<String, Object> map = new TreeMap<String, Object>();
				for(Object child: elt.getChildren()){
					if (!(child instanceof Element))
						continue;
					map.put(((Element)child).getAttributeValue(ATTR_KEY), adapter.fromXML((Element)child, null));
				}
				return map;
			}
			throw new UnsupportedTagException(tag);
		}
		
	}
	
	/**
	 * Signals between adapters that a value is not of their type; the message includes the
	 * rejected value.
	 */
	private static class UnsupportedException extends RuntimeException {

		private static final long serialVersionUID = 4215318638821743776L;

		private Object obj;

		public UnsupportedException(Object obj) {
			this.obj = obj;
		}

		@Override
		public String getMessage() {
			return new StringBuilder("不支持该类型的值转XML。").append(String.valueOf(obj))
					.toString();
		}
	}

	/**
	 * Signals between adapters that an element's tag is not theirs; the message includes the tag.
	 */
	private static class UnsupportedTagException extends RuntimeException {

		private static final long serialVersionUID = -3407286508769070200L;

		private String tag;

		public UnsupportedTagException(String tag) {
			this.tag = tag;
		}

		@Override
		public String getMessage() {
			return new StringBuilder("不支持该TAG【").append(tag).append("】的XML。")
					.toString();
		}
	}
	
	private static class DataAdapterImpl extends DataAdapter {

		/**
		 * Order matters, because the first adapter that accepts a value wins.
		 */
		private DataAdapter[] adapters;

		public DataAdapterImpl() {
			adapters = new DataAdapter[] { 
					new NumberAdapter(),
					new MapAdapter(),
					new StringAdapter(),
					new ArrayAdapter()
					};
		}

		@Override
		public Element toXML(Object obj, DataAdapter adapter) {
			for (DataAdapter adpt : adapters) {
				try {
					// Only UnsupportedException is caught, so any other failure in an adapter that
					// accepts the type propagates.
					return adpt.toXML(obj, this);
				} catch (UnsupportedException e) {
				}
			}
			// Once every adapter has refused, the caller's fallback gets a turn and receives this
			// object as its dispatcher.
			if (adapter != null)
				return adapter.toXML(obj, this);
			throw new UnsupportedException(obj);
		}

		@Override
		public void toString(Object obj, StringBuffer str, DataAdapter adapter) {
			for (DataAdapter adpt : adapters) {
				try {
					adpt.toString(obj, str, this);
					return;
				} catch (UnsupportedException e) {
				}
			}
			if (adapter != null){
				adapter.toString(obj, str, this);
				return;
			}
			throw new UnsupportedException(obj);
		}
		@Override
		protected Object fromXML(Element elt, DataAdapter adapter) {
			// Here only UnsupportedTagException moves on to the next adapter, so errors such as a
			// bad number propagate.
			for (DataAdapter adpt : adapters) {
				try {
					return adpt.fromXML(elt, this);
				} catch (UnsupportedTagException e) {
				}
			}
			if (adapter != null)
				return adapter.fromXML(elt, this);
			throw new UnsupportedTagException(elt.getName());
		}

	}

}
